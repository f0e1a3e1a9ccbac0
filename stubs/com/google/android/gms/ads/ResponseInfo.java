package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads' ResponseInfo (the ad SDK needs Google's servers): the ad unit
 * that answered and the adapter that filled it (null when nothing did); no mediation extras.
 */
public class ResponseInfo {
    private final String adUnitId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    public ResponseInfo(String adUnitId, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.adUnitId = adUnitId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return new Bundle();
    }

    @Override
    public String toString() {
        return "{adUnitId: " + adUnitId + ", loadedAdapter: " + loadedAdapterResponseInfo + "}";
    }
}
