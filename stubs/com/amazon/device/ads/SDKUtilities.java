package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's SDKUtilities (the SDK needs Amazon's servers): the price point of a
 * bid, an encoded string made from its size and a bucket of its slot id.
 */
public class SDKUtilities {

    public static String getPricePoint(DTBAdResponse response) {
        DTBAdSize size = response.sizes[0];
        return size.width + "x" + size.height + "p" + Math.floorMod(size.slotUUID.hashCode(), 100);
    }
}
