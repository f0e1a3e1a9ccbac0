package com.usercentrics.sdk.services.tcf.interfaces;

/**
 * Part of the stand-in for the SDK's TCF data: what its purposes and vendors share, an id, a name
 * and two consents (null when not given).
 */
class TCFEntry {
    private final int id;
    private final String name;
    private final Boolean consent;
    private final Boolean legitimateInterestConsent;

    TCFEntry(int id, String name, Boolean consent, Boolean legitimateInterestConsent) {
        this.id = id;
        this.name = name;
        this.consent = consent;
        this.legitimateInterestConsent = legitimateInterestConsent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getConsent() {
        return consent;
    }

    public Boolean getLegitimateInterestConsent() {
        return legitimateInterestConsent;
    }
}
