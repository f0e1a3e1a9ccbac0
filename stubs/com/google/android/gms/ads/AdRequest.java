package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' AdRequest (the ad SDK needs Google's servers): keeps the request
 * agent, the network extras and the ad string of a bid.
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String requestAgent;
    private final Map<Class<?>, Bundle> networkExtras;
    private final String adString;

    private AdRequest(Builder builder) {
        requestAgent = builder.requestAgent;
        networkExtras = builder.networkExtras;
        adString = builder.adString;
    }

    public String getRequestAgent() {
        return requestAgent;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public String getAdString() {
        return adString;
    }

    public static class Builder {
        private String requestAgent = "";
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private String adString = "";

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
