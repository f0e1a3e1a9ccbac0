package com.usercentrics.sdk;

/**
 * Stand-in for the SDK's kinds of answer to the banner.
 */
public enum UsercentricsUserInteraction {
    ACCEPT_ALL,
    DENY_ALL,
    NO_INTERACTION
}
