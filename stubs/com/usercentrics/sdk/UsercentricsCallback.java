package com.usercentrics.sdk;

/**
 * Stand-in for the SDK's callback type: one value in; the caller's lambdas return null.
 */
public interface UsercentricsCallback<T> {
    Object invoke(T value);
}
