/*
 * Runs an in-house Google bidding flow on top of the Google Mobile Ads SDK. generateRequestTiming
 * and checkVideoBidIsExist ask the SDK for a QueryInfo for one ad format, and each success becomes
 * a JSON point appended to the shared static points array with a per-type index.
 * startRequestRedSever posts those points with user and device data to the configured URL, then
 * clears the points and their indices and advances the request counters. parseRedServerResponse
 * turns each returned bid into a GoogleBidAd and files it in the price-sorted queue of the banner,
 * interstitial or video bid adapter. Request and response statistics are passed to native code on
 * the GL thread.
 */
package com.facebook.appevents.a.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.a.AdJniHelper;
import com.facebook.appevents.a.AdUtils;
import com.facebook.appevents.a.TestAdManager;
import com.facebook.appevents.a.adapter.AdPlatformAdapter;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterBannerAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterInterstitialAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterVideoAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.GBidRequestIdentifierGenerator;
import com.facebook.appevents.a.cfg.AdShowType;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.belvalix.returned.NetworkUtils;
import com.cyvebex.all.RedData;
import com.cyvebex.tool.MD5;
import com.cyvebex.tool.Tool;

import common.platform;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdAdapterAdmob extends AdPlatformAdapter {
  /**
   * Set only by the four-argument init; while it is empty startRequestRedSever drops the pending
   * points and sends nothing.
   */
  private static String _url = "";

  /**
   * Each counter is the next point index for its type, so it equals the number of points of that
   * type generated since the last clearPointIdx.
   */
  static int _bannerPointIdx;
  static int _interPointIdx;
  static int _videoPointIdx;

  /**
   * requestIdx is read from the Tool key RedGoogleBidRequestIdx in the static block and written
   * back on each request, while sessionRequestIdx starts at zero.
   */
  static int sessionRequestIdx;
  static int requestIdx;

  /**
   * Pending points for the next request; replaced with an empty array after a request is issued
   * and on the no-network, no-URL and JSON-error exits.
   */
  static JSONArray points = new JSONArray();
  static String bannerId = "";
  static String interId = "";
  static String videoId = "";

  /**
   * Each per-type bid queue keeps at most this many ads, the highest priced ones.
   */
  static final int maxQueueSize = 3;
  public static final String AUCTION_PRICE = "${AUCTION_PRICE}";
  public static final String AUCTION_LOSS = "${AUCTION_LOSS}";
  public static final String AUCTION_MIN_TO_WIN = "${AUCTION_MIN_TO_WIN}";

  /**
   * A single AdRequest, built in the static block, is shared by every QueryInfo generation.
   */
  public static Bundle extras = new Bundle();
  public static AdRequest adRequest;

  private boolean isInitialized = false;

  static {
    extras.putString("query_info_type", "requester_type_2");
    adRequest =
        new AdRequest.Builder()
            .setRequestAgent("gbid_for_inhouse")
            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
            .build();

    requestIdx = Tool.getIntForKey("RedGoogleBidRequestIdx");
  }

  @Override
  public void init(Activity a, int adPlatform, String idList) {
    super.init(a, adPlatform, idList);
    MobileAds.initialize(
        a,
        initializationStatus -> {
          Tool.log_v("", "AdMob Initialization : Complete");
          // Set from the SDK completion callback, which can arrive after init has returned.
          isInitialized = true;
        });
    Tool.log_v("", "init_adPlatform:" + adPlatform + ",idList:" + idList);
  }

  @Override
  public void init(Activity a, int adPlatform, String idList, String url) {
    // Runs the three-argument init first, then stores the URL that startRequestRedSever posts to.
    this.init(a, adPlatform, idList);
    _url = url;
  }

  public static void setBannerId(String id) {
    bannerId = id;
  }

  public static void setInterId(String id) {
    interId = id;
  }

  public static void setVideoId(String id) {
    videoId = id;
  }

  public static void startRequestRedSever(String homePage) {
    // Guards run in order: no network or no URL discards pending points, while an empty points
    // array just returns.
    if (!platform.isNetworkAvailable()) {
      points = new JSONArray();
      Tool.log_v("", "AdMob 网络未连接!请求Red Server失败");
      return;
    }

    if (_url.length() == 0) {
      points = new JSONArray();
      Tool.log_e("", "AdMob 没有Url!");
      return;
    }

    if (points.length() == 0) {
      Tool.log_v("", "AdMob 没有RequestTiming!请求Red Server失败");
      return;
    }

    try {
      JSONObject homePageJson = new JSONObject(homePage);

      homePageJson.put("user_id", RedData.getRandomUUID());
      homePageJson.put("user_reg_timestamp", platform.getIntForKey("BulldogFirstLaunchSec"));

      // Whole seconds, floored: 12345678 ms becomes 12345.
      double time = System.currentTimeMillis();
      time = time / 1000.0;
      time = Math.floor(time);

      long timestamp = (long) time;
      homePageJson.put("timestamp", timestamp);

      // The digest covers "r" + UUID + "e" + timestamp + "d", tying the random user id to this
      // request's second.
      homePageJson.put(
          "validation",
          MD5.md5("r" + RedData.getRandomUUID() + "e" + timestamp + "d"));

      JSONObject device = new JSONObject();
      device.put("ua", System.getProperty("http.agent"));
      homePageJson.put("device", device);

      homePageJson.put("request_index", requestIdx);

      // The stored value is the index sent with this request; the increment only happens after the
      // post is issued.
      Tool.putIntForKey("RedGoogleBidRequestIdx", requestIdx);
      homePageJson.put("points", points);

      NetworkUtils.postRequest(
          _url,
          homePageJson,
          new NetworkUtils.OnRequestCompletedListener() {
            @Override
            public void onRequestSuccess(String response) {
              Tool.log_e("", "AdMob onRequestSuccess");

              double time = System.currentTimeMillis();
              time = time / 1000.0;
              time = Math.floor(time);

              // Whole seconds between the request timestamp and this callback, using the timestamp
              // captured from the enclosing method.
              int responseTime = (int) (time - timestamp);
              AdAdapterAdmob.parseRedServerResponse(response, responseTime);
            }

            @Override
            public void onRequestFailed(String errorMessage) {
              Tool.log_e("", "AdMob onRequestFailed : " + errorMessage);

              double time = System.currentTimeMillis();
              time = time / 1000.0;
              time = Math.floor(time);

              int responseTime = (int) (time - timestamp);
              int errorCode;
              try {
                // A failure message that is not a number is reported as code -1.
                errorCode = Integer.parseInt(errorMessage);

              } catch (NumberFormatException e) {
                errorCode = -1;
                System.err.println("Invalid errorMessage. Cannot convert to int.");
              }

              AdAdapterAdmob.sendResponseEvent(errorCode, responseTime, 0);
            }
          });
      // The counters hold the next index, so one less is the last index used, or -1 if none: two
      // banner points leave _bannerPointIdx at 2 and report 1.
      AdAdapterAdmob.sendRequestEvent(
          requestIdx, sessionRequestIdx, _bannerPointIdx - 1, _interPointIdx - 1, _videoPointIdx - 1);

      // Counters advance and point state resets only after the post is issued, so the next batch
      // starts again at index 0 for each type.
      requestIdx++;
      sessionRequestIdx++;
      clearPointIdx();
      points = new JSONArray();

      Tool.log_e("", "AdMob 开始请求Red Server : ");

    } catch (JSONException e) {
      // A JSON error discards the pending points without sending and leaves every counter
      // unchanged.
      points = new JSONArray();
      Tool.log_e("", "RequestRedSever failed");
    }
  }

  private static void parseRedServerResponse(String response, int time) {
    try {
      JSONObject jsonObject = new JSONObject(response);
      // A missing results array or a malformed entry ends the loop; bids already queued stay, and
      // the response is reported with count -1.
      JSONArray results = jsonObject.getJSONArray("results");

      for (int i = 0; i < results.length(); i++) {
        JSONObject result = results.getJSONObject(i);
        AdAdapterAdmob.GoogleBidAd ad = new GoogleBidAd();
        ad.adString = result.getString("bid_adm");
        ad.winUrl = result.getString("bid_nurl");
        ad.lostUrl = result.getString("bid_lurl");
        ad.price = (float) result.getDouble("bid_price");

        // ad_type uses the server's type codes, mapped with getByGbType; Unknown results are
        // dropped by addGoogleBid.
        AdShowType showType = AdShowType.getByGbType(result.getInt("ad_type"));
        addGoogleBid(showType, ad);
      }

      AdAdapterAdmob.sendResponseEvent(200, time, results.length());

    } catch (JSONException e) {
      Tool.log_e("", "AdMob parseRedServerResponse : " + e.getMessage());
      AdAdapterAdmob.sendResponseEvent(200, time, -1);
    }
  }

  private static void addGoogleBid(AdShowType showType, GoogleBidAd ad) {
    if (showType == AdShowType.Unknown) {
      Tool.log_e("", "AdMob addGoogleBid : Unknown AdShowType");
      return;
    }

    Tool.log_v("", " AdMob 请求Google Bid成功! AdShowType: " + showType.getName() + "\n" + "Ad Price: " + ad.price);

    LinkedList<GoogleBidAd> queue;

    if (showType == AdShowType.BANNER) {
      queue = AdAdapterBannerAdmobBid.bidQueue;
    } else if (showType == AdShowType.INTERSTITIAL) {
      queue = AdAdapterInterstitialAdmobBid.bidQueue;
    } else {
      queue = AdAdapterVideoAdmobBid.bidQueue;
    }

    queue.add(ad);
    // Sorting is by descending price, so removeLast drops the cheapest: prices 5, 3, 2 plus a new
    // 4 become 5, 4, 3.
    Collections.sort(queue);

    if (queue.size() > maxQueueSize) {
      queue.removeLast();
    }
  }

  /**
   * 当激励视频没有可用的竞价广告且本轮尚未生成视频 point 时, 开始生成视频的 QueryInfo
   */
  public static void checkVideoBidIsExist(int requestId) {
    // Runs only when no video bid is queued and no video point has been made since the last
    // request, so at most one such point is added per batch.
    if (AdAdapterVideoAdmobBid.bidQueue.size() == 0 && _videoPointIdx == 0) {
      Tool.log_v("", "Video当前没有可用广告, 开始生成QueryInfo...");
      generateRequestTiming(AdShowType.VIDEO.getType(), requestId);
    }
  }

  /**
   * 广告 id 有效时, 为对应类型生成 QueryInfo.
   *
   * @param typeValue 广告类型的整数值, 参考 {@link AdShowType}
   * @param timing    请求时机, 为 -1 时不生成
   */
  public static void generateRequestTiming(int typeValue, int timing) {
    AdShowType showType = AdShowType.getByInteger(typeValue);

    // Generation stops when the type has no id set, the type is Unknown, or timing is -1.
    if (getAdId(showType).isEmpty()) {
      return;
    }

    if (showType == AdShowType.Unknown || timing == -1) {
      return;
    }

    Tool.log_v("", String.format(Locale.ENGLISH, "AdMob 收到Request Timing: %s %d, 开始生成QueryInfo...", showType.getName(), timing));
    generateQueryInfo(showType, timing);
  }

  /**
   * 通过谷歌 SDK 生成 QueryInfo, 成功后加入待发送的 points.
   *
   * @param showType 必须在外面保证广告的 id 有效
   * @param timing   请求时机
   */
  private static void generateQueryInfo(AdShowType showType, int timing) {
    AdFormat format;

    if (showType == AdShowType.BANNER) {
      format = AdFormat.BANNER;
    } else if (showType == AdShowType.INTERSTITIAL) {
      format = AdFormat.INTERSTITIAL;
    } else if (showType == AdShowType.VIDEO) {
      format = AdFormat.REWARDED;
    } else {
      Tool.log_e("", "AdMob GenerateQueryInfo : Unknown AdShowType!!!!");
      return;
    }

    // Asynchronous: the point is appended later from the success callback, and a failure only
    // logs. AdUtils.activity must be set before this runs.
    QueryInfo.generate(
        AdUtils.activity,
        format,
        adRequest,
        new QueryInfoGenerationCallback() {
          @Override
          public void onSuccess(QueryInfo queryInfo) {
            addPoints(showType, timing, queryInfo);
          }

          @Override
          public void onFailure(String error) {
            Tool.log_e("", "AdMob Query Info failed : " + error);
          }
        });
  }

  private static void addPoints(AdShowType showType, int timing, QueryInfo queryInfo) {
    Tool.log_v(
        "",
        String.format(
            Locale.ENGLISH, "AdMob 生成QueryInfo成功! Request Timing: %s %d", showType.getName(), timing));

    try {
      JSONObject point = new JSONObject();

      int index = getPointIdx(showType);
      point.put("points_index", index);
      // Index 0 is the first point of its type in the current batch; it is marked reusable and
      // passed to the identifier generator as such.
      point.put("isReuseInPool", index == 0);
      point.put(
          "id", GBidRequestIdentifierGenerator.generateIdentifier(showType, index == 0));
      point.put("ad_type", showType.getGbType());

      JSONObject ext = new JSONObject();
      ext.put("gdem_signals", queryInfo.getQuery());
      point.put("ext", ext);

      JSONArray imps = new JSONArray();
      JSONObject imp = new JSONObject();

      // Only banners carry a size, a fixed 320x50; other formats send the imp with its tagid
      // alone.
      if (showType == AdShowType.BANNER) {
        JSONObject banner = new JSONObject();
        banner.put("w", 320);
        banner.put("h", 50);
        imp.put("banner", banner);
      }
      imp.put("tagid", getAdId(showType));
      imps.put(imp);
      point.put("imp", imps);

      // 1 marks a test request when TestAdManager.isTestAdmob is set, otherwise 0.
      point.put("test", TestAdManager.isTestAdmob ? 1 : 0);

      double time = System.currentTimeMillis();
      time = time / 1000.0;
      time = Math.floor(time);

      point.put("timestamp_gen", (long) time);
      point.put("timing", timing);

      points.put(point);

      Tool.log_v("", " AdMob 当前Points: " + points.length());

    } catch (JSONException e) {
      Tool.log_e("", "AdMob addPoints : " + e.getMessage());
    }
  }

  private static int getPointIdx(AdShowType type) {
    // The post-increment returns the current count and then advances it; any type other than the
    // three formats yields -1.
    int index = -1;
    switch (type) {
      case BANNER:
        index = _bannerPointIdx++;
        break;

      case INTERSTITIAL:
        index = _interPointIdx++;
        break;

      case VIDEO:
        index = _videoPointIdx++;
        break;
    }

    return index;
  }

  private static void clearPointIdx() {
    _videoPointIdx = 0;
    _interPointIdx = 0;
    _bannerPointIdx = 0;
  }

  /**
   * 查询广告的 ID
   *
   * @param showType 广告的类型, 可以是
   *                 <li>{@link AdShowType#BANNER}
   *                 <li>{@link AdShowType#INTERSTITIAL}
   *                 <li>{@link AdShowType#VIDEO}
   * @return 广告的 ID
   */
  private static String getAdId(AdShowType showType) {
    String adId = "";
    switch (showType) {
      case BANNER:
        adId = bannerId;
        break;

      case INTERSTITIAL:
        adId = interId;
        break;

      case VIDEO:
        adId = videoId;
        break;
    }

    return adId;
  }

  public static void sendRequestEvent(final int requestIdx,
                                      final int sessionRequestIdx,
                                      final int bannerPointIdx,
                                      final int interPointIdx,
                                      final int videoPointIdx) {
    // The native callback is posted to the GL thread instead of running on the caller's thread.
    Cocos2dxHelper.runOnGLThread(
        new Runnable() {
          @Override
          public void run() {
            AdJniHelper.nativeOnGoogleBidRequest(requestIdx,
                    sessionRequestIdx,
                    bannerPointIdx,
                    interPointIdx,
                    videoPointIdx);
          }
        });
  }

  public static void sendResponseEvent(final int responseCode, final int elapsedTime, final int resultCount) {
    Cocos2dxHelper.runOnGLThread(
        new Runnable() {
          @Override
          public void run() {
            AdJniHelper.nativeOnGoogleBidResponse(responseCode,
                    elapsedTime,
                    resultCount);
          }
        });
  }

  public static class GoogleBidAd implements Comparable<GoogleBidAd> {
    public float price;
    public String winUrl;
    public String lostUrl;
    public String adString;

    @Override
    public int compareTo(GoogleBidAd o) {
      // Arguments are reversed so higher prices sort first, which addGoogleBid relies on when
      // trimming.
      return Float.compare(o.price, this.price);
    }

    @Override
    public String toString() {
      return String.format(Locale.ENGLISH,
              "Price: %f\n"
                      + "winUrl: %s\n"
                      + "lostUrl: %s\n"
                      + "adString: %s",
              price,
              winUrl,
              lostUrl,
              adString);
    }
  }
}
