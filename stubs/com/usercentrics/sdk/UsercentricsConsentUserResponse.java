package com.usercentrics.sdk;

import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.List;

/**
 * Stand-in for the SDK's answer from the banner: the interaction, the vendors' consents after it,
 * and the id of the consent record.
 */
public class UsercentricsConsentUserResponse {
    private final UsercentricsUserInteraction userInteraction;
    private final List<TCFVendor> consents;
    private final String controllerId;

    UsercentricsConsentUserResponse(UsercentricsUserInteraction userInteraction, List<TCFVendor> consents, String controllerId) {
        this.userInteraction = userInteraction;
        this.consents = consents;
        this.controllerId = controllerId;
    }

    public UsercentricsUserInteraction getUserInteraction() {
        return userInteraction;
    }

    public UsercentricsUserInteraction component1() {
        return userInteraction;
    }

    public List<TCFVendor> component2() {
        return consents;
    }

    public String component3() {
        return controllerId;
    }
}
