package com.amazon.device.ads;

import android.os.Bundle;

/**
 * Stand-in for Amazon APS's DTBAdResponse (the SDK needs Amazon's servers): the bid for the sizes
 * asked for; its rendering bundle holds the first size's slot id and size.
 */
public class DTBAdResponse {
    final DTBAdSize[] sizes;

    DTBAdResponse(DTBAdSize[] sizes) {
        this.sizes = sizes;
    }

    public Bundle getRenderingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("slotUUID", sizes[0].slotUUID);
        bundle.putInt("width", sizes[0].width);
        bundle.putInt("height", sizes[0].height);
        return bundle;
    }
}
