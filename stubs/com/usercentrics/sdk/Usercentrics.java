package com.usercentrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.usercentrics.sdk.services.tcf.interfaces.TCFData;

import java.util.UUID;

/**
 * Stand-in for the Usercentrics SDK, whose rulesets and consent records live on Usercentrics'
 * servers: initialize keeps the options, and the person's choice in the first layer (see
 * UsercentricsBanner) is kept per ruleset in the app's SharedPreferences. Consent must be
 * collected while the ruleset has no choice yet; the TCF data follows that choice. Callbacks come
 * later on the main looper.
 */
public class Usercentrics {
    private static final Usercentrics INSTANCE = new Usercentrics();
    private static final String CONTROLLER_ID = "#controllerId";
    private static Context context;
    private static UsercentricsOptions options;

    public static void initialize(Context _context, UsercentricsOptions _options) {
        context = _context.getApplicationContext();
        options = _options;
    }

    public static void isReady(UsercentricsCallback<UsercentricsReadyStatus> onSuccess, UsercentricsCallback<UsercentricsError> onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (options == null || options.ruleSetId == null || options.ruleSetId.isEmpty()) {
                onFailure.invoke(new UsercentricsError("Usercentrics is not initialized with a ruleset id"));
            } else {
                onSuccess.invoke(new UsercentricsReadyStatus(choice() == null));
            }
        });
    }

    public static Usercentrics getInstance() {
        return INSTANCE;
    }

    public void getTCFData(UsercentricsCallback<TCFData> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(new TCFData(options.ruleSetId, choice())));
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("usercentrics_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * The ruleset's choice: true after accept all, false after deny all, null before either.
     */
    static Boolean choice() {
        return prefs().contains(options.ruleSetId) ? prefs().getBoolean(options.ruleSetId, false) : null;
    }

    /**
     * The id of this install's consent record, made once and kept.
     */
    static String controllerId() {
        if (!prefs().contains(CONTROLLER_ID)) {
            prefs().edit().putString(CONTROLLER_ID, UUID.randomUUID().toString()).apply();
        }
        return prefs().getString(CONTROLLER_ID, "");
    }

    static void saveChoice(boolean consent) {
        prefs().edit().putBoolean(options.ruleSetId, consent).apply();
    }
}
