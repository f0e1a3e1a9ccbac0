package com.facebook.appevents.a.cfg;

/**
 * The ad sources, as the game numbers them in its analytics.
 */
public enum AdType {
    Admob_Bid_Interstitial(1),
    Admob_Bid_Video(2);

    private final int type;

    AdType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
