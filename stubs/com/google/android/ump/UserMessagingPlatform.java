package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform, whose consent forms come from Google's servers:
 * the form is a plain Dialog whose two buttons give or refuse consent. The decision is kept in the
 * app's SharedPreferences, so the form is required only until the person has decided.
 */
public class UserMessagingPlatform {
    private static final String PREFS = "ump_stand_in";
    private static final String CONSENT = "consent";

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(CONSENT)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        } else {
            showPrivacyOptionsForm(activity, listener);
        }
    }

    /**
     * Shows the choice; a button keeps the decision, and closing the form in any way calls back.
     */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("We ask for your consent to use your data for personalised ads.")
                .setPositiveButton("Consent", (d, which) -> prefs.edit().putBoolean(CONSENT, true).apply())
                .setNegativeButton("Do not consent", (d, which) -> prefs.edit().putBoolean(CONSENT, false).apply())
                .create();
        dialog.setOnDismissListener(d -> listener.onConsentFormDismissed(null));
        dialog.show();
    }
}
