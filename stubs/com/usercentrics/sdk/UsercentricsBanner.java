package com.usercentrics.sdk;

import android.app.AlertDialog;
import android.content.Context;

import com.usercentrics.sdk.services.tcf.interfaces.TCFData;

/**
 * Stand-in for the SDK's banner, which draws Usercentrics' layers: the first layer is a plain
 * Dialog with the buttons accept all and deny all. A button keeps the choice for the ruleset;
 * closing the dialog any other way answers NO_INTERACTION. The style settings are not drawn.
 */
public class UsercentricsBanner {
    private final Context context;

    public UsercentricsBanner(Context context, BannerSettings settings) {
        this.context = context;
    }

    public void showFirstLayer(UsercentricsCallback<UsercentricsConsentUserResponse> callback) {
        UsercentricsUserInteraction[] interaction = {UsercentricsUserInteraction.NO_INTERACTION};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage("We and our partners use your data for ads and analytics.")
                .setPositiveButton("Accept all", (d, which) -> interaction[0] = UsercentricsUserInteraction.ACCEPT_ALL)
                .setNegativeButton("Deny all", (d, which) -> interaction[0] = UsercentricsUserInteraction.DENY_ALL)
                .create();
        dialog.setOnDismissListener(d -> {
            if (interaction[0] != UsercentricsUserInteraction.NO_INTERACTION) {
                Usercentrics.saveChoice(interaction[0] == UsercentricsUserInteraction.ACCEPT_ALL);
            }
            callback.invoke(new UsercentricsConsentUserResponse(interaction[0],
                    TCFData.vendors(Usercentrics.choice()), Usercentrics.controllerId()));
        });
        dialog.show();
    }
}
