import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import bidserver.BidServer;
import com.cyvebex.application.MyApplication;
import com.facebook.appevents.a.AdUtils;
import com.facebook.appevents.a.adapter.AdAdapter;
import com.facebook.appevents.a.adapter.admob.AdAdapterAdmob;
import com.facebook.appevents.a.adapter.admob.AdAdapterAppOpenAdmob;
import com.facebook.appevents.a.adapter.admob.AdAdapterInterstitialAdmob;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterBannerAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterInterstitialAdmobBid;
import com.facebook.appevents.a.adapter.admob.bidding.AdAdapterVideoAdmobBid;
import com.facebook.appevents.a.bidding.IAdBidding;
import nativeside.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class GameExample {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person taps the full-screen ad, or closes it. */
    private static void tapAd() {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /** The game asks a bid unit's price, preloads the unit and shows it once loaded. */
    private static void loadAndShow(AdAdapter unit) {
        if (unit instanceof IAdBidding) {
            ((IAdBidding) unit).bidQueryPrice();
        }
        unit.preload();
        idle();
        unit.show();
        idle();
    }

    private static void closeAd() {
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    @Test
    public void admob() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdUtils.activity = activity;
        BidServer server = new BidServer();
        server.price(1, 0.6f);
        server.price(3, 1.4f, 0.9f);
        server.price(4, 2.2f);
        System.out.println("== AdMob init, bid signals and the bid round");
        new AdAdapterAdmob().init(activity, 0, "", server.url());
        AdAdapterBannerAdmobBid banner = new AdAdapterBannerAdmobBid();
        banner.init(activity, "admob_banner", "banner-unit", 1);
        AdAdapterInterstitialAdmobBid inter = new AdAdapterInterstitialAdmobBid();
        inter.init(activity, "admob_inter_bid", "inter-unit", 2);
        AdAdapterVideoAdmobBid video = new AdAdapterVideoAdmobBid();
        video.init(activity, "admob_video_bid", "video-unit", 3);
        AdAdapterAdmob.generateRequestTiming(1, 1);
        AdAdapterAdmob.generateRequestTiming(2, 1);
        AdAdapterAdmob.generateRequestTiming(2, 2);
        AdAdapterAdmob.checkVideoBidIsExist(3);
        idle();
        AdAdapterAdmob.startRequestRedSever("{\"app_version\":\"1.0\"}");
        while (NativeSide.callsOf("nativeOnGoogleBidResponse").isEmpty()) {
            Thread.sleep(20);
        }
        System.out.println("banner bids: " + AdAdapterBannerAdmobBid.bidQuery.stream().map(bid -> bid.price).collect(Collectors.toList()));
        System.out.println("interstitial bids: " + AdAdapterInterstitialAdmobBid.bidQuery.stream().map(bid -> bid.price).collect(Collectors.toList()));
        System.out.println("video bids: " + AdAdapterVideoAdmobBid.bidQuery.stream().map(bid -> bid.price).collect(Collectors.toList()));
        System.out.println("== Bid banner: price, preload, show, a tap, win");
        loadAndShow(banner);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup slot = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        slot.getChildAt(0).performClick();
        banner.notifyWin(0.5f);
        System.out.println("== Bid interstitial: price, preload, show, a tap, close, loss");
        loadAndShow(inter);
        tapAd();
        closeAd();
        inter.notifyLoss(1.5f);
        System.out.println("== Bid rewarded video: watched to the end, then closed");
        loadAndShow(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        closeAd();
        video.notifyWin(2.0f);
        System.out.println("== Interstitial: an empty ad id, then a real one shown and closed");
        AdAdapterInterstitialAdmob plain = new AdAdapterInterstitialAdmob();
        plain.init(activity, "admob_inter", "", 4);
        plain.preload();
        idle();
        plain.init(activity, "admob_inter", "inter-unit", 4);
        loadAndShow(plain);
        closeAd();
        System.out.println("== App-open ad: preload, show, close");
        AdAdapterAppOpenAdmob open = new AdAdapterAppOpenAdmob();
        open.init(activity, "admob_open", "open-unit", 5);
        loadAndShow(open);
        closeAd();
        while (server.requests.size() < 4) {
            Thread.sleep(20);
        }
        System.out.println("== The bid server got " + server.requests.size() + " requests: the round, two wins and a loss");
        server.stop();
    }
}
