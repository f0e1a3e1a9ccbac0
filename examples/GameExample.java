import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.cyvebex.application.MyApplication;
import com.cyvebex.gdpr.GoogleUMPAdapter;
import com.cyvebex.gdpr.UsercentricsAdapter;
import com.facebook.appevents.a.AdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's part: it builds its activity, asks for consent and lets a person answer each form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class GameExample {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person reads the latest dialog and presses one of its buttons. */
    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("person presses \"" + dialog.getButton(button).getText() + "\"");
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void consent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdUtils.activity = activity;

        System.out.println("--- Google UMP: the consent form at start");
        GoogleUMPAdapter ump = new GoogleUMPAdapter(activity);
        ump.autoShowBanner(() -> System.out.println("game: UMP auto flow ended"));
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("--- Google UMP: at the next start the form is not needed");
        ump.autoShowBanner(() -> System.out.println("game: UMP auto flow ended"));
        idle();
        System.out.println("--- Google UMP: the player opens the privacy options");
        ump.manualShowBanner(() -> System.out.println("game: UMP privacy options closed"));
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);

        System.out.println("--- Usercentrics: A/B ruleset, the first layer at level 1");
        UsercentricsAdapter usercentrics = UsercentricsAdapter.getInstance();
        usercentrics.init(activity);
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        System.out.println("person closes the banner without a choice");
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println("--- Usercentrics: consent was given, the auto banner stays away");
        usercentrics.autoShowBanner(() -> System.out.println("game: Usercentrics auto banner ended"), 1);
        idle();
        System.out.println("--- Usercentrics: the player opens the settings");
        usercentrics.manualShowBanner(() -> System.out.println("game: Usercentrics manual banner ended"));
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);
    }
}
