package com.usercentrics.sdk;

/**
 * Stand-in for the SDK's error when it is not ready.
 */
public class UsercentricsError extends Exception {

    UsercentricsError(String message) {
        super(message);
    }
}
