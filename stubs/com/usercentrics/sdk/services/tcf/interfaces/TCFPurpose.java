package com.usercentrics.sdk.services.tcf.interfaces;

/**
 * Stand-in for the SDK's TCF purpose: id, name and its two consents (null when not given).
 */
public class TCFPurpose extends TCFEntry {

    TCFPurpose(int id, String name, Boolean consent, Boolean legitimateInterestConsent) {
        super(id, name, consent, legitimateInterestConsent);
    }
}
