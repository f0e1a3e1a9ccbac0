package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdapterResponseInfo (the ad SDK needs Google's servers): here
 * every ad comes from the AdMob network itself, as the ad unit's one instance.
 */
public class AdapterResponseInfo {
    private final String adUnitId;

    public AdapterResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdSourceName() {
        return "AdMob Network";
    }

    public String getAdSourceId() {
        return "admob";
    }

    public String getAdSourceInstanceName() {
        return "AdMob " + adUnitId;
    }

    public String getAdSourceInstanceId() {
        return adUnitId;
    }

    @Override
    public String toString() {
        return getAdSourceName();
    }
}
