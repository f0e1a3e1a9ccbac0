package com.usercentrics.sdk;

/**
 * Stand-in for the SDK's ready status: whether consent must still be collected.
 */
public class UsercentricsReadyStatus {
    private final boolean shouldCollectConsent;

    UsercentricsReadyStatus(boolean shouldCollectConsent) {
        this.shouldCollectConsent = shouldCollectConsent;
    }

    public boolean getShouldCollectConsent() {
        return shouldCollectConsent;
    }
}
