package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdNetworkInfo (the SDK needs Amazon's servers): the network that
 * AdRegistration is told about.
 */
public class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
