package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdNetwork (the SDK needs Amazon's servers): the mediating network.
 */
public enum DTBAdNetwork {
    OTHER
}
