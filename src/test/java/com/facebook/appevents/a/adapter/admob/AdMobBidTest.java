/*
 * Tests the static bid round of AdAdapterAdmob. generateRequestTiming adds one JSON point per
 * known ad type to AdAdapterAdmob.points, and startRequestRedSever POSTs those points to the URL
 * given to init. The reply then fills the bidQueue of the banner, interstitial or video bid unit.
 * BidServer is a local HTTP server whose replies each test scripts. The POST and its reply happen
 * off the main thread, so awaitResponse polls the NativeSide log. setUp resets every static index,
 * point array and queue, because static state outlives a single test.
 */
package com.facebook.appevents.a.adapter.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import bidserver.BidServer;

import com.cyvebex.all.RedData;
import com.cyvebex.tool.MD5;
import com.cyvebex.tool.Tool;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterBannerAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterInterstitialAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterVideoAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.GBidRequestIdentifierGenerator;
import com.facebook.appevents.a.cfg.AdShowType;

import nativeside.NativeSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobBidTest {
    BidServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        NativeSide.calls.clear();
        AdAdapterAdmob.points = new JSONArray();
        // Point indexes and request counters are static, so they are set back to zero for
        // assertions such as points_index 0 and request_index 0.
        AdAdapterAdmob._bannerPointIdx = AdAdapterAdmob._interPointIdx = AdAdapterAdmob._videoPointIdx = 0;
        AdAdapterAdmob.requestIdx = AdAdapterAdmob.sessionRequestIdx = 0;
        AdAdapterBannerAdmobBid.bidQueue.clear();
        AdAdapterInterstitialAdmobBid.bidQueue.clear();
        AdAdapterVideoAdmobBid.bidQueue.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new BidServer();
        // The last argument is the bid URL that later rounds POST to;
        // nothingIsSentWithoutPointsUrlOrNetwork re-inits with "" to turn it off.
        new AdAdapterAdmob().init(activity, 0, "", server.url());
        // Registers each bid unit's ad id and index. A type whose unit has no ad id gets no point,
        // as the first test shows by re-initing the interstitial with "".
        new AdAdapterBannerAdmobBid().init(activity, "banner", "banner-unit", 1);
        new AdAdapterInterstitialAdmobBid().init(activity, "inter", "inter-unit", 2);
        new AdAdapterVideoAdmobBid().init(activity, "video", "video-unit", 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void makePoints(int... types) {
        for (int type : types) {
            AdAdapterAdmob.generateRequestTiming(type, 5);
        }
        // Points are added through the main looper, so the looper is idled before points is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String awaitResponse() throws InterruptedException {
        // Waits up to 250 × 20 ms, that is 5 s, for the background round to report a response.
        for (int i = 0; i < 250 && NativeSide.callsOf("nativeOnGoogleBidResponse").isEmpty(); i++) {
            Thread.sleep(20);
        }
        List<String> responses = NativeSide.callsOf("nativeOnGoogleBidResponse");
        // Replaces the second number with "t" so results can be compared exactly; for example
        // "nativeOnGoogleBidResponse(200, 1234, 2)" becomes "nativeOnGoogleBidResponse(200, t,
        // 2)". The first group also accepts the -1 status.
        return responses.get(responses.size() - 1).replaceAll("\\(([-0-9]+), [0-9]+, ", "($1, t, ");
    }

    @Test
    public void pointsAreMadeForKnownTypesWithAnAdIdAndTiming() throws Exception {
        new AdAdapterInterstitialAdmobBid().init(activity, "inter", "", 2);
        // Type 7 is not a known type and timing -1 is rejected, so neither call adds a point.
        AdAdapterAdmob.generateRequestTiming(7, 5);
        AdAdapterAdmob.generateRequestTiming(1, -1);
        makePoints(1, 2);
        // The first call adds a video point with timing 8; the second call leaves the count at
        // two.
        AdAdapterAdmob.checkVideoBidIsExist(8);
        shadowOf(Looper.getMainLooper()).idle();
        AdAdapterAdmob.checkVideoBidIsExist(9);
        shadowOf(Looper.getMainLooper()).idle();

        // The two points are the banner from makePoints and the video point. The interstitial has
        // no ad id, so type 2 adds nothing.
        assertEquals(2, AdAdapterAdmob.points.length());
        JSONObject banner = AdAdapterAdmob.points.getJSONObject(0);
        assertEquals(0, banner.getInt("points_index"));
        assertTrue(banner.getBoolean("isReuseInPool"));
        // A banner point is reused from the pool, so its id is the pool identifier for BANNER and
        // not a per-request id.
        assertEquals(GBidRequestIdentifierGenerator.getPoolIdentifier(AdShowType.BANNER), banner.getString("id"));
        assertEquals(1, banner.getInt("ad_type"));
        assertTrue(banner.getJSONObject("ext").getString("gdem_signals").startsWith("BANNER;gbid_for_inhouse;"));
        JSONObject imp = banner.getJSONArray("imp").getJSONObject(0);
        assertEquals("banner-unit", imp.getString("tagid"));
        assertEquals("{\"w\":320,\"h\":50}", imp.getJSONObject("banner").toString());
        assertEquals(0, banner.getInt("test"));
        assertEquals(5, banner.getInt("timing"));
        assertEquals(8, AdAdapterAdmob.points.getJSONObject(1).getInt("timing"));
    }

    @Test
    public void roundPostsPointsToTheUrlOfInitAndFillsTheQueues() throws Exception {
        // Scripts the prices BidServer returns for each ad type; the assertions below show that 3
        // lands in the interstitial queue, not the video queue.
        server.price(1, 0.5f);
        server.price(3, 1.25f);
        makePoints(1, 2);
        // The argument is a JSON object, and its fields are carried into the POST body next to the
        // adapter's own fields.
        AdAdapterAdmob.startRequestRedSever("{\"app\":\"game\"}");

        // The request event is logged before the POST, so it can be checked without waiting.
        assertEquals("[nativeOnGoogleBidRequest(0, 0, 0, 0, -1)]", NativeSide.callsOf("nativeOnGoogleBidRequest").toString());
        assertEquals("nativeOnGoogleBidResponse(200, t, 2)", awaitResponse());
        // BidServer records each request as "METHOD path body", so the fixed prefix is cut off to
        // leave the JSON body.
        JSONObject body = new JSONObject(server.requests.get(0).substring("POST /bid ".length()));
        String uuid = RedData.getRandomUUID();
        assertEquals("game", body.getString("app"));
        assertEquals(uuid, body.getString("user_id"));
        // validation is the MD5 of "r", the UUID, "e", the body's timestamp and "d", joined in
        // that order.
        assertEquals(MD5.md5("r" + uuid + "e" + body.getLong("timestamp") + "d"), body.getString("validation"));
        assertEquals(0, body.getInt("request_index"));
        assertEquals(2, body.getJSONArray("points").length());
        // After a round, requestIdx moves to 1 while the stored RedGoogleBidRequestIdx stays 0.
        // points is emptied so the same points are not sent again.
        assertEquals(0, Tool.getIntForKey("RedGoogleBidRequestIdx"));
        assertEquals(1, AdAdapterAdmob.requestIdx);
        assertEquals(0, AdAdapterAdmob.points.length());

        AdAdapterAdmob.GoogleBidAd bid = AdAdapterBannerAdmobBid.bidQueue.get(0);
        assertEquals(0.5f, bid.price, 0);
        // Each bid's adString is "adm-" followed by the id of the point it answers.
        assertEquals("adm-" + body.getJSONArray("points").getJSONObject(0).getString("id"), bid.adString);
        assertEquals(1.25f, AdAdapterInterstitialAdmobBid.bidQueue.get(0).price, 0);
        assertTrue(AdAdapterVideoAdmobBid.bidQueue.isEmpty());
    }

    @Test
    public void queuesKeepTheThreeHighestBidsAndSkipUnknownTypes() throws Exception {
        // Four video bids at 1, 4, 2 and 3 come back. The queue keeps them sorted from high to low
        // and drops the lowest, which leaves 4, 3 and 2.
        server.price(4, 1f, 4f, 2f, 3f);
        makePoints(3, 3, 3, 3);
        AdAdapterAdmob.startRequestRedSever("{}");
        assertEquals("nativeOnGoogleBidResponse(200, t, 4)", awaitResponse());

        NativeSide.calls.clear();
        makePoints(3);
        // answerNext overrides only the next reply. Its one result has ad_type 2, which is counted
        // in the response (1) but lands in no queue, so the interstitial queue stays empty.
        server.answerNext(200, "{\"results\":[{\"ad_type\":2,\"bid_price\":9,\"bid_adm\":\"a\",\"bid_nurl\":\"w\",\"bid_lurl\":\"l\"}]}");
        AdAdapterAdmob.startRequestRedSever("{}");
        assertEquals("nativeOnGoogleBidResponse(200, t, 1)", awaitResponse());

        StringBuilder prices = new StringBuilder();
        for (AdAdapterAdmob.GoogleBidAd bid : AdAdapterVideoAdmobBid.bidQueue) {
            prices.append(bid.price).append(' ');
        }
        assertEquals("4.0 3.0 2.0 ", prices.toString());
        assertTrue(AdAdapterInterstitialAdmobBid.bidQueue.isEmpty());
    }

    @Test
    public void failedRepliesReportTheirStatusOrMinusOne() throws Exception {
        // Each case is {status, body, expected event}. A 500 reports its status with count 0, a
        // 200 with a body that is not JSON reports count -1, and an empty status stops the server,
        // so the connection fails and status -1 is reported.
        String[][] cases = {{"500", "", "nativeOnGoogleBidResponse(500, t, 0)"},
                {"200", "not json", "nativeOnGoogleBidResponse(200, t, -1)"},
                {"", "", "nativeOnGoogleBidResponse(-1, t, 0)"}};
        for (String[] c : cases) {
            NativeSide.calls.clear();
            if (c[0].isEmpty()) {
                // The server stays stopped after this, which is why the no-server case comes last.
                server.stop();
            } else {
                server.answerNext(Integer.parseInt(c[0]), c[1]);
            }
            makePoints(1);
            AdAdapterAdmob.startRequestRedSever("{}");
            assertEquals(c[2], awaitResponse());
        }
    }

    @Test
    public void nothingIsSentWithoutPointsUrlOrNetwork() throws Exception {
        // With no points, nothing is sent.
        AdAdapterAdmob.startRequestRedSever("{}");

        makePoints(1);
        // An empty URL still empties points but sends no request.
        new AdAdapterAdmob().init(activity, 0, "", "");
        AdAdapterAdmob.startRequestRedSever("{}");
        assertEquals(0, AdAdapterAdmob.points.length());

        new AdAdapterAdmob().init(activity, 0, "", server.url());
        makePoints(1);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the points are also dropped without a request.
        shadowOf(manager).setActiveNetworkInfo(null);
        AdAdapterAdmob.startRequestRedSever("{}");
        assertEquals(0, AdAdapterAdmob.points.length());

        // Gives any background request time to arrive before asserting that none did.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        assertTrue(NativeSide.callsOf("nativeOnGoogleBidRequest").isEmpty());
    }
}
