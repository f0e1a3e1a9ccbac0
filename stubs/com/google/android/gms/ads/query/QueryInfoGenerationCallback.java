package com.google.android.gms.ads.query;

/**
 * Stand-in for Google Mobile Ads' QueryInfoGenerationCallback (the ad SDK needs Google's servers).
 */
public abstract class QueryInfoGenerationCallback {
    public abstract void onSuccess(QueryInfo queryInfo);

    public abstract void onFailure(String error);
}
