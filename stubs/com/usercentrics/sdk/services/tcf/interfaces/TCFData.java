package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the SDK's TCF data, which Usercentrics builds from the IAB's vendor list: a small
 * fixed list of purposes and vendors of the stand-in's own, whose consents follow the person's
 * choice (null before any), and a TC string of the ruleset id and one digit per purpose.
 */
public class TCFData {
    private final String tcString;
    private final List<TCFPurpose> purposes;
    private final List<TCFVendor> vendors;

    public TCFData(String ruleSetId, Boolean consent) {
        purposes = Arrays.asList(
                new TCFPurpose(1, "Store and/or access information on a device", consent, consent),
                new TCFPurpose(2, "Use limited data to select advertising", consent, consent),
                new TCFPurpose(7, "Measure advertising performance", consent, consent));
        vendors = vendors(consent);
        StringBuilder bits = new StringBuilder(ruleSetId).append('.');
        for (TCFPurpose purpose : purposes) {
            bits.append(consent == null ? '-' : consent ? '1' : '0');
        }
        tcString = bits.toString();
    }

    public static List<TCFVendor> vendors(Boolean consent) {
        return Arrays.asList(
                new TCFVendor(1, "Ad network", consent, consent),
                new TCFVendor(2, "Analytics", consent, consent));
    }

    public String getTcString() {
        return tcString;
    }

    public List<TCFPurpose> getPurposes() {
        return purposes;
    }

    public List<TCFVendor> getVendors() {
        return vendors;
    }
}
