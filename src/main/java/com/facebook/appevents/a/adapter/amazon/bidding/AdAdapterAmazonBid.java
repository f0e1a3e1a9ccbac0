/*
 * Initializes the Amazon ad SDK for one platform slot: after the base init it registers platParams
 * as the app key with the activity, turns on geolocation and marks the ad network as OTHER.
 */
package com.facebook.appevents.a.adapter.amazon.bidding;

import android.app.Activity;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.facebook.appevents.a.adapter.AdPlatformAdapter;
import com.cyvebex.tool.Tool;

public class AdAdapterAmazonBid extends AdPlatformAdapter {

    @Override
    public void init(Activity activity, int index, String platParams) {
        super.init(activity, index, platParams);

        try {
            // An exception from any of these calls is caught and only logged, so this block never
            // propagates it; the bid adapters check AdRegistration.isInitialized() before each
            // price query instead.
            AdRegistration.getInstance(platParams, activity);
            AdRegistration.useGeoLocation(true);
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.OTHER));
            Tool.log_v("Amazon", "SDK initial succeed.");
        } catch (Exception ex) {
            Tool.log_e("Amazon", "SDK initial fail. Please check appId");
        }
    }
}
