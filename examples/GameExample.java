import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.cyvebex.application.MyApplication;
import com.facebook.appevents.a.AdUtils;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterAmazonBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterBannerAmazonBid;
import com.facebook.appevents.a.adapter.amazon.bidding.AdAdapterInterstitialAmazonBid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's part: it creates the adapters, calls their jobs and closes what the ads show, as a
 * person would. The native side prints each callback that it gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class GameExample {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void amazon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdUtils.activity = activity;

        AdAdapterBannerAmazonBid banner = new AdAdapterBannerAmazonBid();
        banner.init(activity, "amazon-banner-slot", "amazon-banner", 11);
        AdAdapterInterstitialAmazonBid interstitial = new AdAdapterInterstitialAmazonBid();
        interstitial.init(activity, "amazon-interstitial-slot", "amazon-interstitial", 12);

        System.out.println("game: Amazon banner price before the SDK starts");
        banner.bidQueryPrice();

        System.out.println("game: start the Amazon SDK with the app id");
        new AdAdapterAmazonBid().init(activity, 0, "amazon-app-id");

        System.out.println("game: banner price, preload and show");
        banner.bidQueryPrice();
        idle();
        banner.preload();
        idle();
        banner.show();
        banner.showBanner();

        System.out.println("game: interstitial price, preload and show");
        interstitial.bidQueryPrice();
        idle();
        interstitial.preload();
        idle();
        interstitial.show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("person: taps the interstitial, then closes it");
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();

        System.out.println("game: hide and destroy the banner");
        banner.hideBanner();
        banner.onDestroy();
    }
}
