/*
 * Robolectric runs these bodies in place of IAPUtils' native methods; each records its name and
 * arguments through NativeSide.record for tests to read.
 */
package nativeside;

import com.belvalix.iap.IAPUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side of IAPUtils: a Robolectric shadow that records each call.
 */
@Implements(IAPUtils.class)
public class ShadowIAPUtils {

    @Implementation
    protected static void nativeOnRestoreProduct(String json, String signature) {
        NativeSide.record("nativeOnRestoreProduct", json, signature);
    }

    @Implementation
    protected static void nativeOnNewTrans(String json) {
        NativeSide.record("nativeOnNewTrans", json);
    }

    @Implementation
    protected static void nativeOnFailed(String json, int code) {
        NativeSide.record("nativeOnFailed", json, code);
    }

    @Implementation
    protected static void nativeOnPurchased(String json, String signature) {
        NativeSide.record("nativeOnPurchased", json, signature);
    }

    @Implementation
    protected static void nativeOnGetPurchasesHistory(String json) {
        NativeSide.record("nativeOnGetPurchasesHistory", json);
    }

    @Implementation
    protected static void nativeOnAlterTrans(String json) {
        NativeSide.record("nativeOnAlterTrans", json);
    }

    @Implementation
    protected static void nativeOnSetSubscribe(String sku, boolean on) {
        NativeSide.record("nativeOnSetSubscribe", sku, on);
    }
}
