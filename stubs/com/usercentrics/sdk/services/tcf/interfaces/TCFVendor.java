package com.usercentrics.sdk.services.tcf.interfaces;

/**
 * Stand-in for the SDK's TCF vendor: id, name and its two consents (null when not given).
 */
public class TCFVendor extends TCFEntry {

    TCFVendor(int id, String name, Boolean consent, Boolean legitimateInterestConsent) {
        super(id, name, consent, legitimateInterestConsent);
    }
}
