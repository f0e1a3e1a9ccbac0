package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError (the ad SDK needs Google's servers): an AdError with
 * the response that failed.
 */
public class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, ResponseInfo responseInfo) {
        super(code, message);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
