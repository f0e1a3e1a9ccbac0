/*
 * Lets a holder of callbacks of type T add and remove them.
 */
package com.belvalix.iap.billing;

public interface CallbackProvider<T> {
    void addCallback(T callback);

    void removeCallback(T callback);
}
