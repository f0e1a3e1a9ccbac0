/*
 * Wraps the User Messaging Platform consent flow for one Activity. The constructor fetches the
 * ConsentInformation for that Activity and builds request parameters that mark the user as not
 * under the age of consent. Both show methods first refresh consent info with those parameters.
 * autoShowBanner then loads and shows the consent form only if one is required, while
 * manualShowBanner opens the privacy options form. On every success or error path the optional
 * runnable is called once, so the caller continues whatever the outcome.
 */
package com.cyvebex.gdpr;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleUMPAdapter {

    private Activity mActivity = null;

    private ConsentInformation consentInformation = null;
    private ConsentRequestParameters params = null;

    public GoogleUMPAdapter(Activity _activity){
        mActivity = _activity;
        consentInformation = UserMessagingPlatform.getConsentInformation(_activity);
        params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
    }

    public void autoShowBanner(Runnable _runnable) {
        // The form step runs only inside the success callback, so it always sees freshly updated
        // consent info; an update failure skips the form entirely.
        consentInformation.requestConsentInfoUpdate(mActivity, params, () ->
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        mActivity,
                        loadAndShowError -> {
                            // A null error means the flow finished without failure, including the
                            // case where no form was needed.
                            if (loadAndShowError != null) {
                                Log.w("GDPR",
                                        String.format("Consent gathering failed %s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                            }

                            // The runnable runs after logging, whether or not the form failed, so
                            // callers are never left waiting.
                            if ( _runnable != null ) {
                                _runnable.run();
                            }

                        }
                ), requestConsentError -> {
                    Log.w("GDPR",
                            String.format("Request Consent Error %s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                    if ( _runnable != null ) {
                        _runnable.run();
                    }
        });
    }

    public void manualShowBanner(Runnable _runnable) {

        // Unlike autoShowBanner, this path does not check whether a form is required and always
        // asks for the privacy options form.
        consentInformation.requestConsentInfoUpdate(mActivity, params, () ->

                UserMessagingPlatform.showPrivacyOptionsForm(
                        mActivity,
                        formError -> {
                            if (formError != null) {
                                Log.w("GDPR",
                                        String.format("Request Consent Error %s: %s", formError.getErrorCode(), formError.getMessage()));
                            } else {
                                Log.i("GDPR","Consent gathering success.");
                            }

                            if ( _runnable != null ) {
                                _runnable.run();
                            }
                        }
                ), requestConsentError -> {
            Log.w("GDPR",
                    String.format("Request Consent Error %s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
            if ( _runnable != null ) {
                _runnable.run();
            }
        });
    }
}
