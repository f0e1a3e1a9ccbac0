package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdSize (the SDK needs Amazon's servers): a slot id and its size in
 * dp.
 */
public class DTBAdSize {
    final int width;
    final int height;
    final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    /**
     * A full-screen slot.
     */
    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(320, 480, slotUUID);
        }
    }
}
