package com.usercentrics.sdk.models.common;

/**
 * Stand-in for the SDK's logger levels; the stand-in logs nothing of its own.
 */
public enum UsercentricsLoggerLevel {
    DEBUG
}
