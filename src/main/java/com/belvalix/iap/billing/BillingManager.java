/*
 * Wraps the Play Billing client so that the rest of the app can load product details, start
 * purchases and receive purchase results through static IAPUtils calls. Product ids go out through
 * querySkuDetailsAndPurchases and querySkuDetailsAsync, land in localProductDetailsMap through
 * storeSkuDetailsLocally, and the owned purchases of each type are then queried and passed to
 * handlePurchasesHistory. New purchases arrive in onPurchasesUpdated, are collected in
 * myPurchasesResultList by processPurchases and sent out through runNativeOnPurchased; a later
 * onSignatureVerified(sku) consumes or acknowledges the matching collected purchases. Most client
 * requests go through executeServiceRequest, which connects first when the client is not ready,
 * and every successful setup calls IAPUtils.querySkuDetailsAndPurchases. myBillingClient can be
 * rebuilt by initiatePurchaseFlow(Activity, String), so every method reads the field at the moment
 * it runs.
 */
package com.belvalix.iap.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belvalix.iap.IAPUtils;
import com.cyvebex.tool.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Period;

/**
 * Serves as the client's PurchasesUpdatedListener, so every purchase result from a launched flow
 * comes back through onPurchasesUpdated on this instance, including results for a client rebuilt
 * later, since each rebuild also registers this.
 */
public class BillingManager implements PurchasesUpdatedListener, CallbackProvider<BillingCallback> {
    private static final String TAG = "Billing";
    private static final String SKU_STICK_1001 = "billiards_pooking_release_stick_1001";
    private static final String SKU_STICK_1002 = "billiards_pooking_release_stick_1002";
    private static final String SKU_STICK_1003 = "billiards_pooking_release_stick_1003";
    private final Context context;
    /**
     * Purchases waiting to be finished, appended by handlePurchase without de-duplication, read by
     * onSignatureVerified and storePurchaseResultsLocally, and emptied each time a
     * queryPurchasesAsync(String) request actually runs.
     */
    private final List<Purchase> myPurchasesResultList = new ArrayList<>();
    /**
     * Entries are only added, removed and counted here; removing the last one ends the billing
     * connection through onDestroy.
     */
    private final List<BillingCallback> billingCallbacks = new ArrayList<>();
    // Available product list
    private final Map<String, ProductDetails> localProductDetailsMap = new HashMap<>();
    /**
     * Created on first use; tokens are never removed, so each purchase token is sent to
     * consumeAsync at most once for the life of this manager, even when that consume fails.
     */
    private Set<String> tokensToBeConsumed;
    /**
     * Not final because initiatePurchaseFlow(Activity, String) ends and rebuilds the client when
     * it is not ready.
     */
    private BillingClient myBillingClient;

    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener,
     * but starts no connection; that first happens in addCallback, a connect method or the first
     * executeServiceRequest.
     */
    public BillingManager(Context context) {
        this.context = context;
        Tool.log_v(TAG, "Creating Billing client.");
        myBillingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    @Override
    public void addCallback(final BillingCallback callback) {
        billingCallbacks.add(callback);
        connectToPlayBillingService();
    }

    @Override
    public void removeCallback(final BillingCallback callback) {
        billingCallbacks.remove(callback);

        // Ends the connection but keeps the client object, so a later request reconnects that same
        // client through executeServiceRequest.
        if(billingCallbacks.size() == 0) {
            onDestroy();
        }
    }

    /**
     * Used to connect to billing service right from start
     */
    public void connectToPlayBillingService() {
        Tool.log_v(TAG, "connectToPlayBillingService");
        if(!myBillingClient.isReady()) {
            startServiceConnection(() -> {
                Tool.log_v(TAG, "Setup successful. Querying inventory.");
            });
        } else {
            Tool.log_v(TAG, "myBillingClient.isReady.");
        }
    }

    /**
     * Differs from connectToPlayBillingService only in restoring in-app purchase history after a
     * successful setup; if the client is already ready, no history is restored by this call.
     */
    public void firstConnectToPlayBillingService(){
        Tool.log_v(TAG, "connectToPlayBillingService");
        if(!myBillingClient.isReady()) {
            startServiceConnection(() -> {
                Tool.log_v(TAG, "Setup successful. Querying inventory.");
                restoreAccountHistoryProduct();
            });
        } else {
            Tool.log_v(TAG, "myBillingClient.isReady.");
        }
    }

    /**
     * Forwards each in-app history record's original JSON and signature to
     * IAPUtils.runNativeOnRestoreProduct; a non-OK response or null list is dropped without any
     * notice to the caller.
     */
    private void restoreAccountHistoryProduct() {
        Tool.log_v(TAG, "准备恢复历史商品...");
        executeServiceRequest(() -> myBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchasesHistoryList != null) {
                            Tool.log_v(TAG, "要恢复的个数：" + purchasesHistoryList.size());
                            for (PurchaseHistoryRecord purchaseHistoryRecord : purchasesHistoryList) {
                                // Process the result.
                                Tool.log_v(TAG, "要恢复的sku：" + purchaseHistoryRecord.getPurchaseToken());
                                IAPUtils.runNativeOnRestoreProduct(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature());
                            }
                        }
                    }
                }));
    }

    /**
     * Runs the in-app query and then the subscription query; each one empties
     * myPurchasesResultList when its request actually runs.
     */
    public void queryPurchasesAsync() {
        queryPurchasesAsync(BillingClient.ProductType.INAPP);
        queryPurchasesAsync(BillingClient.ProductType.SUBS);
    }

    /**
     * Any type other than INAPP is treated as SUBS, and that branch runs only when the synchronous
     * subscriptions feature check succeeds on the now-ready client.
     */
    private void queryPurchasesAsync(String skuType) {
        executeServiceRequest(() -> {
            myPurchasesResultList.clear();
            List<String> skus = new ArrayList<>();
            if (skuType.equals(BillingClient.ProductType.INAPP)) {
                myBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // The response code is not checked and purchases is used as
                                // non-null; every returned purchase goes to
                                // handlePurchasesHistory, which decides between re-verification
                                // and restore.
                                Tool.log_v(TAG, "Local Query Purchase List Size: " + purchases.size());
                                for (Purchase purchase : purchases) {
                                    handlePurchasesHistory(purchase);
                                }
                            }
                        });
            } else {
                if (areSubscriptionsSupported()) {
                    myBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                    Tool.log_v(TAG, "Local Query Purchase List Size: " + purchases.size());
                                    for (Purchase purchase : purchases) {
                                        handlePurchasesHistory(purchase);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Expected after outside verification of a product id: scans every collected purchase and, for
     * each listed product equal to sku, consumes it when IAPUtils reports a consumable type and
     * acknowledges it otherwise. Entries stay in the list, so a repeated call acknowledges again,
     * while repeated consumes are stopped by tokensToBeConsumed; two collected purchases that both
     * list the same product id are both handled.
     */
    public void onSignatureVerified(String sku) {
        for (Purchase purchase : myPurchasesResultList) {
            Tool.log_v(TAG, "onSignatureVerified: " + purchase.getProducts() + " productId :" + sku);
            for (String purchaseSku : purchase.getProducts()) {
                if (purchaseSku.equals(sku)) {
                    Tool.log_v(TAG, "onSignatureVerified 1: " + purchaseSku + " productId :" + sku);
                    if (IAPUtils.getProductType(sku) == IAPUtils.ProductType.Consumables) {
                        handleConsumablePurchasesAsync(purchase);
                    } else {
                        // Non-consumable purchases are acknowledged instead of consumed
                        acknowledgeNonConsumablePurchasesAsync(purchase);
                    }
                }
            }
        }
    }

    /**
     * The request is built and sent inside executeServiceRequest so it waits for a connection; the
     * outcome is only logged and a failed acknowledge is not retried here.
     */
    private void acknowledgeNonConsumablePurchasesAsync(Purchase purchase) {
        executeServiceRequest(() -> {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            myBillingClient.acknowledgePurchase(params, billingResult -> {
                if(billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    Tool.log_v(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());

                }else {
                    Tool.log_v(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
                }
            });
        });
    }

    /**
     * Appends without checking for the same token, so a purchase seen both in onPurchasesUpdated
     * and in a later owned-purchases query appears twice.
     */
    private void handlePurchase(Purchase purchase) {
        myPurchasesResultList.add(purchase);
    }

    /**
     * Builds one transaction JSON per product of every purchase passed in and sends it to
     * IAPUtils.runNativeOnNewTrans; products with no cached details produce an empty string and
     * are only logged.
     */
    private void storePurchaseResultsLocally(List<Purchase> purchases){
        for (Purchase purchase : purchases) {
            Tool.log_v(TAG, "NewTranstid:" + purchase.getOrderId() + ";pid" + purchase.getProducts() + ";time:" + purchase.getPurchaseTime());

            for(String sku : purchase.getProducts()) {
                String jsonData = getTransInfo(purchase, sku);
                if(!jsonData.isEmpty()) {
                    IAPUtils.runNativeOnNewTrans(jsonData);
                }else {
                    Tool.log_v(TAG, "新增本地订单失败！");
                }
            }
        }
    }

    /**
     * Returns the transaction JSON for one product of a purchase, or an empty string when the
     * product has no cached details or JSON building throws; callers test isEmpty to tell these
     * apart. Example: purchaseTime 1000000 for a subscription whose first offer opens with a free
     * P7D phase gives expiresDate 1000000 + 604800000 = 605800000; for in-app products the period
     * is 0, so expiresDate equals purchaseTime.
     */
    private String getTransInfo(Purchase purchase, String sku)
    {
        ProductDetails productDetails = localProductDetailsMap.get(sku);

        if (productDetails == null) {
            return "";
        }

        try
        {
            long purchaseTime = purchase.getPurchaseTime();

            long expiresDate = purchaseTime + getSubscriptionPeriod(productDetails);

            JSONObject originalJSON = new JSONObject();
            originalJSON.put("orderId", purchase.getOrderId());
            originalJSON.put("sku", sku);
            // Purchase and expiry times are stored as decimal strings rather than JSON numbers,
            // and the intro and trial flags are always 0.
            originalJSON.put("purchaseTime", "" + purchase.getPurchaseTime());
            originalJSON.put("isAutoRenewing", purchase.isAutoRenewing());
            originalJSON.put("expiresDate", "" + expiresDate);
            originalJSON.put("isIntroPeriod", 0);
            originalJSON.put("isTrialPeriod", 0);

            return originalJSON.toString();
        }
        catch(JSONException e)
        {
            Tool.log_v(TAG, "getTransInfo() Error:" + e);
        }

        return "";
    }

    /**
     * Consumes a purchase at most once per token: the first call creates the set and falls
     * through, and later calls return early when the token is already recorded.
     */
    private void handleConsumablePurchasesAsync(Purchase purchase) {
        if(tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if(tokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            Tool.log_v(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }

        // The token is recorded before the consume request is sent, so a failed or never-sent
        // request still blocks later attempts for that token.
        tokensToBeConsumed.add(purchase.getPurchaseToken());

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (billingResult, purchaseToken) -> {
            if(billingResult.getResponseCode() == BillingResponseCode.OK) {
                Tool.log_v(TAG, "onConsumeResponse, Purchase Token: " + purchaseToken + " json :" + purchase.getOriginalJson());
            }
            else {
                Tool.log_v(TAG, "onConsumeResponse: " + billingResult.getDebugMessage());
            }
        };

        // Runs immediately when connected, otherwise after a successful reconnect; if setup fails
        // the consume is dropped while its token stays recorded.
        executeServiceRequest(() -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            myBillingClient.consumeAsync(consumeParams, onConsumeListener);
        });
    }

    /**
     * Logs a message for each response code; only two codes act further: ITEM_ALREADY_OWNED
     * re-queries owned purchases and SERVICE_DISCONNECTED asks for a new connection. It is also
     * called with OK after each successful setup.
     */
    private void logErrorType(BillingResult billingResult) {
        switch(billingResult.getResponseCode()) {
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
                Tool.log_v(TAG, "Billing unavailable. " + billingResult.getDebugMessage());
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                Tool.log_v(TAG, "Product is not available for purchase");
                break;
            case BillingResponseCode.ERROR:
                Tool.log_v(TAG, "fatal error during API action");
                break;
            case BillingResponseCode.USER_CANCELED:
                Tool.log_v(TAG, "User has cancelled Purchase!");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Tool.log_v(TAG, "Failure to purchase since item is already owned");
                queryPurchasesAsync();
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                Tool.log_v(TAG, "Failure to consume since item is not owned");
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                notifyBillingError("Google Play service disconnected");
                // Try to restart the connection
                connectToPlayBillingService();
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                notifyBillingError("No internet");
                break;
            case BillingResponseCode.OK:
                Tool.log_v(TAG, "Setup successful!");
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Tool.log_v(TAG, "Billing feature is not supported on your device");
                break;
            default:
                Tool.log_v(TAG, "Billing unavailable. Please check your device");
                break;
        }
    }

    /**
     * Gate for client requests: runs the runnable now when connected, otherwise starts a new
     * connection and runs it only if setup returns OK. Each call made while not ready starts its
     * own connection attempt, and a failed setup drops the runnable.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (myBillingClient.isReady()) {
            Tool.log_v(TAG, "executeServiceRequest 1");
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect
            Tool.log_v(TAG, "executeServiceRequest 2");
            startServiceConnection(runnable);
        }
    }

    /**
     * On an OK setup runs the pending request first, then always calls
     * IAPUtils.querySkuDetailsAndPurchases, and finally logs the result through logErrorType
     * whatever the code was.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        myBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Tool.log_v(TAG, "Setup finished");
                if(billingResult.getResponseCode() == BillingResponseCode.OK) {

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }

                    IAPUtils.querySkuDetailsAndPurchases();

                }
                // Log the error type
                logErrorType(billingResult);
            }

            // Empty on disconnect; reconnection happens lazily through executeServiceRequest, the
            // connect methods, or logErrorType seeing SERVICE_DISCONNECTED.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Chains the two detail queries: the in-app query starts only after the subscription response
     * arrives, whatever its result, and passes a null callback so querySkuDetailsAsync stores the
     * combined map once the second response lands.
     */
    private void querySkuDetails() {
        final Map<String, ProductDetails> skuDetailsResult = new HashMap<>();

        List<String> subsList = BillingConstants.getSkuList(BillingClient.ProductType.SUBS);
        querySkuDetailsAsync(skuDetailsResult,
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productIdListToProduct(subsList, BillingClient.ProductType.SUBS))
                        .build(),
                BillingClient.ProductType.SUBS,
                () -> {
                    List<String> inappList = BillingConstants.getSkuList(BillingClient.ProductType.INAPP);
                    querySkuDetailsAsync(skuDetailsResult,
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productIdListToProduct(inappList, BillingClient.ProductType.INAPP))
                                    .build(),
                            BillingClient.ProductType.INAPP,
                            null);

                });
    }

    /**
     * Wraps the inner query in executeServiceRequest so that the list handling starts only once
     * the client is connected.
     */
    public void querySkuDetailsAndPurchases(List<String> inAppItemList, List<String> subsItemList) {
        executeServiceRequest(() -> {
            Tool.log_v(TAG, "querySkuDetailsAndPurchases.");
            querySkuDetailsInner(inAppItemList, subsItemList);
        });
    }

    /**
     * Starts the in-app and subscription detail queries side by side over one shared result map;
     * each completion replaces the cache with everything gathered so far and then queries owned
     * purchases of its own type. Example: in-app [a, b] and subs [s] with in-app answering first
     * cache a and b, then a, b and s after the subs reply; an empty list skips that query and its
     * purchase refresh.
     */
    private void querySkuDetailsInner(List<String> inAppItemList, List<String> subsItemList) {
        final Map<String, ProductDetails> skuDetailsResult = new HashMap<>();

        if(!inAppItemList.isEmpty()) {
            Tool.log_v(TAG, "querySkuDetailsInner: " + inAppItemList);
            querySkuDetailsAsync(skuDetailsResult,
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productIdListToProduct(inAppItemList, BillingClient.ProductType.INAPP))
                            .build(),
                    BillingClient.ProductType.INAPP,
                    () -> {
                        Tool.log_v(TAG, "查询历史InApp订单");
                        storeSkuDetailsLocally(skuDetailsResult);
                        queryPurchasesAsync(BillingClient.ProductType.INAPP);
                    });
        }

        if(!subsItemList.isEmpty()){
            querySkuDetailsAsync(skuDetailsResult,
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productIdListToProduct(subsItemList, BillingClient.ProductType.SUBS))
                            .build(),
                    BillingClient.ProductType.SUBS,
                    () -> {
                        Tool.log_v(TAG, "查询历史Subs订单");
                        storeSkuDetailsLocally(skuDetailsResult);
                        queryPurchasesAsync(BillingClient.ProductType.SUBS);

                    });
        }
    }

    /**
     * Adds every returned detail to the caller's map under its product id; a non-OK code adds
     * nothing but still runs the callback. With a callback the callback decides about storing;
     * without one the map is stored only when non-empty, so an empty result leaves the previous
     * cache in place.
     */
    private void querySkuDetailsAsync(final Map<String, ProductDetails> skuDetailsResult,
                                      final QueryProductDetailsParams params, final String type,
                                      final Runnable onSkuDetailsResponseCalled) {
        executeServiceRequest(() -> myBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                if(billingResult.getResponseCode() != BillingResponseCode.OK) {
                    Tool.log_v(TAG, "Unsuccessful query for type: " + type +
                            ". Error code: " + billingResult.getResponseCode());
                }
                // If skuDetailsList is empty it is ok too. It means that Play Store has no available products with these skus.
                else if(skuDetailsList.size() > 0) {
                    // Add all fetched sku details to the result map.
                    Tool.log_v(TAG, "sku detail list:  " + skuDetailsList);
                    for(ProductDetails details : skuDetailsList) {
                        skuDetailsResult.put(details.getProductId(), details);
                    }
                }

                if(onSkuDetailsResponseCalled != null) {
                    onSkuDetailsResponseCalled.run();
                } else {
                    if(skuDetailsResult.size() == 0) {
                        Tool.log_v(TAG, "sku error: no sku " + billingResult.getDebugMessage());
                    } else {
                        Tool.log_v(TAG, "storing sku list locally");
                        // Storing the list locally for caching purposes
                        storeSkuDetailsLocally(skuDetailsResult);
                    }
                }
            }
        }));
    }

    /**
     * Call this method when user wants to initiate the purchase flow.
     * Response code expected: OK, USER_CANCELED, ITEM_ALREADY_OWNED
     */
    public void initiatePurchaseFlow(Activity activity, String sku) {

        Tool.log_v(TAG, "开始处理订单...：" + sku);

        ProductDetails details = localProductDetailsMap.get(sku);

        if(!myBillingClient.isReady()) {
            Tool.log_v(TAG, "Billing SDK还没有准备好！重新链接至Google Play，延时3秒...");
            // The old client's connection is ended before the field is replaced, and the new
            // client again uses this object as its purchase listener.
            myBillingClient.endConnection();
            myBillingClient = BillingClient
                    .newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            connectToPlayBillingService();
        } else {
            Tool.log_v(TAG, "Billing SDK连接成功！获取Product Details...");
            if (details != null) {
                Tool.log_v(TAG, "获取成功！正在处理Product " + sku + "...");
                initiatePurchaseFlow(activity, details);
                return;
            }
            Tool.log_v(TAG, "details不存在, 不能发起购买");

            Tool.log_v(TAG, "本地没有details，拉取...延时3秒");

            // Only starts a reload; the details may or may not reach the cache before the timer
            // below fires.
            IAPUtils.querySkuDetailsAndPurchases();//去拉取product details

        }

        // 3秒后拉取本地的ProductDetails，拉取不到则购买失败
        Timer timer = new Timer();
        // Runs once on the Timer's own background thread after 3000 ms: removes the dialog,
        // re-reads the cache and readiness, and either launches the flow or reports
        // BILLING_UNAVAILABLE with an empty purchase JSON.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Tool.log_v(TAG, "延时3秒 时间到了");
                IAPUtils.cancelProgressDialog();
                // Reads the cache again rather than the details captured earlier, because the
                // reload or reconnect may have filled it in the meantime.
                ProductDetails details = localProductDetailsMap.get(sku);
                if(details != null && myBillingClient.isReady()) {
                    Tool.log_v(TAG, "延时3秒 获取到Details，正在处理Product " + sku + "...");
                    initiatePurchaseFlow(activity, details);
                }else {
                    Tool.log_v(TAG, "延时3秒 还是没有Product Details，本次购买失败");
                    IAPUtils.runNativeOnFailed("",BillingResponseCode.BILLING_UNAVAILABLE);
                }
                cancel();
            }
        }, 3000);

        // Built after scheduling; the timer task is what cancels it, on both the success and the
        // failure path.
        IAPUtils.buildProgressDialog();
    }

    /**
     * Call this method when user wants to initiate the purchase flow.
     * Response code expected: OK, USER_CANCELED, ITEM_ALREADY_OWNED
     */
    public void initiatePurchaseFlow(Activity activity, ProductDetails details) {
        String productType = details.getProductType();
        Tool.log_v(TAG, "商品类型：" + productType + " 开始购买流程...");
        if(areSubscriptionsSupported()) {

            if(productType.equals(BillingClient.ProductType.SUBS) || productType.equals(BillingClient.ProductType.INAPP)) {
                executeServiceRequest(() -> {
                    Tool.log_v(TAG, "Launching in-app purchase flow.");

                    // In-app products have no subscription offers, so their token stays empty; for
                    // subscriptions the first listed offer is used, and the loop only logs the
                    // base plan and offer ids of every offer.
                    String offerToken = "";

                    List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = details.getSubscriptionOfferDetails();
                    if(offerDetailsList != null && !offerDetailsList.isEmpty()) {
                        // 如果有选项则列出，且这些选项会按优先级排列，显示最高级的选项支付，没有再看下一个选项
                        int idx = 0;
                        offerToken = offerDetailsList.get(0).getOfferToken();
                        for(ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                            Tool.log_v(TAG, "The offerDetails idx: " + idx + " : " + offerDetails.getBasePlanId() + " " + offerDetails.getOfferId());
                            ++idx;
                        }
                    }

                    // Each flow carries exactly one product; its result arrives later in
                    // onPurchasesUpdated.
                    List<BillingFlowParams.ProductDetailsParams> list = Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details)
                                    .setOfferToken(offerToken)
                                    .build()
                    );
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(list)
                            .build();
                    myBillingClient.launchBillingFlow(activity, flowParams);
                });
            }
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = myBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if(billingResult.getResponseCode() != BillingResponseCode.OK) {
            Tool.log_v(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
            notifyBillingError("Subscriptions are not supported");
        }
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * To be called when a purchase is completed
     * Response code expected:
     * public static final int ITEM_ALREADY_OWNED = 7;
     * public static final int OK = 0;
     * public static final int USER_CANCELED = 1;
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // Three branches: OK with a list goes to processPurchases; ITEM_ALREADY_OWNED refreshes
        // owned in-app purchases; anything else, including OK with a null list, reports failure
        // once per purchase with its JSON, or once with an empty JSON, and then logs the code.
        // Example: a cancel with no purchases gives runNativeOnFailed("", USER_CANCELED).
        Tool.log_v(TAG, "购买结束，billing 设置为false");
        Tool.log_v(TAG, "onPurchasesUpdate() responseCode: " + billingResult.getResponseCode() + " billingResult :" + billingResult);
        if(billingResult.getResponseCode() == BillingResponseCode.OK &&
                purchases != null) {
            // Successful purchases are sent on for server-side validation
            Tool.log_v(TAG, "购买结束，处理订单...");
            processPurchases(purchases);

        } else if(billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Refresh the list of owned purchases
            queryPurchasesHistory();
        } else {
            int responseCode = billingResult.getResponseCode();
            if(purchases != null) {
                for (Purchase purchase : purchases) {
                    IAPUtils.runNativeOnFailed(purchase.getOriginalJson(), responseCode);
                }
            }else{
                IAPUtils.runNativeOnFailed("", responseCode);
            }

            logErrorType(billingResult);
        }
    }

    /**
     * Purchased entries are collected and sent out for verification; pending entries are reported
     * as failures with DEVELOPER_ERROR; any other state is skipped. Afterwards transaction JSON is
     * built for the whole collected list, so entries collected by earlier calls are sent to
     * runNativeOnNewTrans again.
     */
    private void processPurchases(List<Purchase> purchases) {
        Tool.log_v(TAG, "processPurchases() 准备校验订单...");
        Tool.log_v(TAG, "processPurchases() purchase list size: " + purchases.size());

        // Iterate through the list of purchases
        for(Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if(isSignatureValid(purchase)) {
                    handlePurchase(purchase);
                    runNativeOnPurchased(purchase);//发往服务器校验，等待返回
                } else {
                    IAPUtils.runNativeOnFailed("",BillingResponseCode.BILLING_UNAVAILABLE);
                }
            } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Tool.log_v(TAG, "Received a pending purchase of SKU: " + purchase.getProducts());
                Tool.log_v(TAG, "purchase PENDING: " + purchase.getProducts());
                IAPUtils.runNativeOnFailed("",BillingResponseCode.DEVELOPER_ERROR);
            }
        }

        storePurchaseResultsLocally(myPurchasesResultList);
    }

    /**
     * Signatures are checked by the server; every purchase is accepted here.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return true;
    }

    /**
     * Replaces the cached product details with the given ones.
     */
    private void storeSkuDetailsLocally(Map<String, ProductDetails> skuDetailsResult) {

        // Clearing first means products missing from the new map disappear from the cache, which
        // is why querySkuDetailsAsync skips storing an empty uncallbacked result.
        localProductDetailsMap.clear();

        for(final String skuId : skuDetailsResult.keySet()) {
            ProductDetails details = skuDetailsResult.get(skuId);
            localProductDetailsMap.put(skuId, details);
        }
    }

    /**
     * Queries the owned in-app purchases and handles each of them.
     */
    public void queryPurchasesHistory() {// called from onPurchasesUpdated and onResume

        // Unlike most requests this does not go through executeServiceRequest: when the client is
        // not ready it returns after logging, with no reconnect and no callback.
        if(!myBillingClient.isReady()) {
            Tool.log_v(TAG, "queryPurchasesHistory() Billing SDK 未连接！获取失败");
            return;
        }

        Tool.log_v(TAG, "queryPurchasesHistory() 开始请求历史订单...");
        // local query
        myBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // The response code is not checked and purchases is used as non-null; each
                        // owned in-app purchase goes to handlePurchasesHistory.
                        Tool.log_v(TAG, "queryPurchasesHistory() get请求历史订单回调，订单个数：" + purchases.size());
                        if(purchases.size() > 0) {
                            for (Purchase purchase : purchases) {
                                handlePurchasesHistory(purchase);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the original JSON of every in-app and subscription history record to
     * IAPUtils.runNativeOnGetPurchasesHistory without signatures; the two queries are independent,
     * so their results can arrive in either order, and nothing is sent when the client is not
     * ready.
     */
    public void queryPurchasesHistoryEx() {

        if(!myBillingClient.isReady()) {
            return;
        }

        // InApp
        myBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                                new PurchaseHistoryResponseListener() {
                                    @Override
                                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            Tool.log_v(TAG, "myBillingClient queryPurchaseHistoryAsync InApp return");
                                            if(list != null) {
                                                for (PurchaseHistoryRecord purchase : list) {
                                                    IAPUtils.runNativeOnGetPurchasesHistory(purchase.getOriginalJson());
                                                }
                                            }
                                        }
                                    }
                                });

        // Subscriptions
        myBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    Tool.log_v(TAG, "myBillingClient queryPurchaseHistoryAsync subs return");
                                    if(list != null) {
                                        for (PurchaseHistoryRecord purchase : list) {
                                            IAPUtils.runNativeOnGetPurchasesHistory(purchase.getOriginalJson());
                                        }
                                    }
                                }
                            }
                        });
    }

    /**
     * Called for each purchase found by queryPurchasesAsync() and queryPurchasesHistory()
     */
    final void handlePurchasesHistory(Purchase purchase) {
        // Only PURCHASED entries are handled. Unacknowledged ones re-enter the verification path
        // exactly as a new purchase would; acknowledged ones are reported per product through
        // runNativeOnAlterTrans and runNativeOnSetSubscribe(sku, true), but only for products
        // whose details are cached, because getTransInfo returns an empty string otherwise.
        Tool.log_v(TAG, "handlePurchasesHistory() 获得订单, 状态：" + purchase.getPurchaseState());
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if(!purchase.isAcknowledged()) {// not acknowledged yet
                Tool.log_v(TAG, "订单没有完成服务器校验，继续校验...");
                handlePurchase(purchase);
                runNativeOnPurchased(purchase);
            }
            else {
                for (String sku : purchase.getProducts()) {
                    if (IAPUtils.getProductType(sku) != IAPUtils.ProductType.Consumables) {
                        Tool.log_v(TAG, "恢复非消耗品数据:" + sku);

                        String jsonData = getTransInfo(purchase, sku);
                        if(!jsonData.isEmpty()) {
                            IAPUtils.runNativeOnAlterTrans(jsonData);
                        }else {
                            Tool.log_v(TAG, "恢复非消耗品数据:" + sku);
                        }
                    }

                    String jsonData = getTransInfo(purchase, sku);
                    if(!jsonData.isEmpty()) {
                        Tool.log_v(TAG, "更新订单" + jsonData);
                        IAPUtils.runNativeOnAlterTrans(jsonData);
                        //恢复时顺带处理一下 试用状态
                        IAPUtils.runNativeOnSetSubscribe(sku, true);
                    }
                }
            }
        }
    }

    /**
     * 服务器校验和发奖励
     * @param purchase The purchase to be verified by the server
     */
    private void runNativeOnPurchased(Purchase purchase) {
        Tool.log_v(TAG, "runNativeOnPurchased() 开始向服务器校验订单...");
        try {
            JSONObject newTransdata = new JSONObject();
            for (String sku : purchase.getProducts()) {
                newTransdata.put("transInfo", getTransInfo(purchase, sku));
                newTransdata.put("oriJson", purchase.getOriginalJson());
                Tool.log_v(TAG, "runNativeOnPurchased() purchase:" + purchase.getOriginalJson() + " " + purchase.getSignature());
                IAPUtils.runNativeOnPurchased(newTransdata.toString(), purchase.getSignature());
            }

        }catch(JSONException e)
        {
            Tool.log_v(TAG, "runNativeOnPurchased() Catch Error: " + e);
        }
    }

    private void getPurchaseHistory() {
        myBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            Tool.log_v(TAG, "ss");
                            if(list != null) {
                                for (PurchaseHistoryRecord purchase : list) {
                                    String originalJSON = purchase.getOriginalJson();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Returns the formatted price from cached details, or an empty string when the cache is empty,
     * the product is unknown or an in-app product has no one-time offer; for any non-INAPP type it
     * takes the first pricing phase of the first subscription offer.
     */
    public String getPrice(String sku) {
        Tool.log_v(TAG, "getPrice:  productId :" + sku);

        String formattedPrice = "";

        if(localProductDetailsMap.size() == 0) {
            Tool.log_v(TAG, "no local Product Details");
            return "";
        }
        ProductDetails productDetails = localProductDetailsMap.get(sku);

        if (productDetails == null) {
            return "";
        }

        if(productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
            if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                // 如果有选项则列出，且这些选项会按优先级排列，显示最高级的选项支付，没有再看下一个选项
                formattedPrice = offerDetailsList.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            }
        }

        return formattedPrice;
    }

    /**
     * Returns a trial length in milliseconds, non-zero only for a subscription whose first offer
     * starts with a phase priced at 0 micros. Example: billing period "P7D" parses to 7 days,
     * giving 7 * 24 * 60 * 60 * 1000 = 604800000; because period is a long the product is computed
     * in long arithmetic.
     */
    public long getSubscriptionPeriod(ProductDetails details) {

        long period = 0;

        if(BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = details.getSubscriptionOfferDetails();
            if(offerDetailsList != null && !offerDetailsList.isEmpty()) {
                ProductDetails.PricingPhase phase = offerDetailsList.get(0).getPricingPhases()
                        .getPricingPhaseList().get(0);
                if(phase.getPriceAmountMicros() == 0L) {
                    // Free trial
                    period = Period.parse(phase.getBillingPeriod()).getDays();
                    period = period * 24 * 60 * 60 * 1000;
                }
            }
        }

        return period;
    }

    /**
     * Builds one query product per id, all with the same type; an empty id list gives an empty
     * product list.
     */
    private ArrayList<QueryProductDetailsParams.Product> productIdListToProduct(List<String> productIdList, String productType) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIdList) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build();
            products.add(product);
        }
        return products;
    }

    /**
     * Ends the connection only when the client is ready and keeps the client object, so later
     * requests reconnect the same client.
     */
    public void onDestroy() {
        Tool.log_v(TAG, "Destroying the manager.");
        if(myBillingClient != null && myBillingClient.isReady()) {
            myBillingClient.endConnection();
        }
    }

    /**
     * Refreshes owned in-app purchases on resume; if the client is not connected at that moment
     * nothing is refreshed.
     */
    public void onResume() {
        Tool.log_v(TAG, "onResume the manager.");
        queryPurchasesHistory();
    }

    private void notifyBillingError(String message) {

    }

    /**
     * Maps a response code to the same texts logErrorType logs, but with no side effects, and
     * gives DEVELOPER_ERROR its own message.
     */
    public String logErrorMsg(int code) {
        String errorLog;

        switch(code) {
            case BillingResponseCode.BILLING_UNAVAILABLE:
                errorLog = "Billing unavailable. ";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                errorLog = "Product is not available for purchase";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                errorLog = "DEVELOPER ERROR.";
                break;
            case BillingResponseCode.ERROR:
                errorLog = "fatal error during API action";
                break;
            case BillingResponseCode.USER_CANCELED:
                errorLog = "User has cancelled Purchase!";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                errorLog = "Failure to purchase since item is already owned";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                errorLog = "Failure to consume since item is not owned";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                errorLog = "Google Play service disconnected";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                errorLog = "No internet";
                break;
            case BillingResponseCode.OK:
                errorLog = "Setup successful!";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorLog = "Billing feature is not supported on your device";
                break;
            default:
                errorLog = "Billing unavailable. Please check your device";
                break;
        }

        return errorLog;
    }
}
