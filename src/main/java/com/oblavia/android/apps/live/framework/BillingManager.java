/*
 * Wraps the Play Billing client for two in-app products: it connects on construction, loads
 * product details and owned purchases, and launches a purchase flow for the second product. The
 * startup path runs from startServiceConnection to refreshInventory and updateInventory, then
 * querySkuDetails, handleSkuDetailsResult and onSkuDetailsUpdated. It continues through
 * queryPurchasesIfConnected, queryPurchases and handleQueryPurchasesResult into
 * onPurchasesUpdated, the same listener the client calls after a purchase flow. serviceConnected
 * and billingResponseCode decide whether a request runs now or after a reconnect. skuDetails must
 * be set before startPurchase does anything, and pendingSku marks a requested purchase until the
 * next onPurchasesUpdated. After disconnectBillingClient nulls the client, startPurchase and
 * updateInventory return early.
 */
package com.oblavia.android.apps.live.framework;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.Tech149Session;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Both ids are requested for details and both are recognized in purchase lists, but only
     * "sku_002" is ever launched for purchase or kept as skuDetails.
     */
    private static final String[] skuIds = {"sku_001", "sku_002"};

    private final MainActivity activity;
    private BillingClient billingClient;
    private Purchase purchaseSku1;
    private SkuDetails skuDetails;
    private Purchase purchaseSku2;
    /**
     * Stays -1 until the first setup callback arrives, and queryPurchases and
     * queryPurchasesIfConnected refuse to run while it is -1.
     */
    private int billingResponseCode;
    private boolean serviceConnected;
    /**
     * Set by startPurchase and cleared at the end of every onPurchasesUpdated call, including
     * calls that come from a purchase query rather than a purchase flow.
     */
    private String pendingSku;

    public BillingManager(final MainActivity activity) {
        this.purchaseSku1 = null;
        this.skuDetails = null;
        this.purchaseSku2 = null;
        this.activity = activity;
        this.pendingSku = null;
        this.billingResponseCode = -1;
        this.serviceConnected = false;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        // Purchases that are not yet complete are still delivered; onPurchasesUpdated logs and
        // skips any purchase whose state is not 1.
        builder.enablePendingPurchases();
        this.billingClient = builder.build();

        // The first successful setup loads details and then owned purchases, because
        // refreshInventory passes true to updateInventory.
        startServiceConnection(() -> BillingManager.this.refreshInventory(), "onCreate");
    }

    /**
     * onConnected runs only when setup reports code 0; any other code leaves serviceConnected
     * false and drops the request without retrying. A disconnect only clears the flag, so the next
     * executeServiceRequest reconnects.
     */
    private void startServiceConnection(final Runnable onConnected, final String source) {
        if(this.billingClient == null) return;

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                BillingManager.this.serviceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                BillingManager.this.billingResponseCode = result.getResponseCode();

                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "startServiceConnection: onBillingSetupFinished ResponseCode="
                        + BillingManager.this.billingResponseCode + " caller=" + source);

                if(BillingManager.this.billingResponseCode == 0) {
                    BillingManager.this.serviceConnected = true;

                    Runnable runnable = onConnected;

                    if(runnable != null) {
                        runnable.run();
                    }
                }
            }
        });
    }

    /**
     * Builds "userId_skuId", for example user "42" and "sku_002" give "42_sku_002". It returns ""
     * when there is no active session or the sku is empty.
     */
    private String prefixWithSession(final String skuId) {
        Tech149Session activeSession = Tech149Session.getActiveSession();
        return activeSession != null && !Utility.isEmpty(skuId) ? activeSession.getUserId() + "_" + skuId : "";
    }

    /**
     * When not connected, the request becomes the onConnected callback of a new connection, so it
     * runs later and only if that setup succeeds.
     */
    private void executeServiceRequest(Runnable request, String source) {
        if(this.serviceConnected) {
            request.run();
        }
        else {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "executeServiceRequest: retry=true caller=" + source);
            startServiceConnection(request, source);
        }
    }

    private void refreshInventory() {
        this.updateInventory(true);
    }

    /**
     * Details are applied before purchases are queried, so skuDetails is already updated when the
     * purchase list arrives.
     */
    private void handleSkuDetailsResult(final boolean refreshSubscriptions, final BillingResult result, final List<SkuDetails> skuDetailsList) {
        this.onSkuDetailsUpdated(result, skuDetailsList);

        if(refreshSubscriptions) {
            this.queryPurchasesIfConnected();
        }
    }

    /**
     * Uses whatever skuDetails holds when this runs, which may be after a reconnect; startPurchase
     * only checked it was non-null at request time.
     */
    private void launchPurchaseFlow() {
        String sku = "sku_002";
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(this.skuDetails);
        builder.setObfuscatedAccountId(this.prefixWithSession(sku));

        billingClient.launchBillingFlow(this.activity, builder.build());
    }

    private void queryPurchases() {
        if(this.billingClient == null || this.billingResponseCode == -1) return;

        // Reads the in-app purchases synchronously and feeds them through the same handler as a
        // purchase flow result.
        final Purchase.PurchasesResult result = this.billingClient.queryPurchases("inapp");
        this.handleQueryPurchasesResult(result);
    }

    private void querySkuDetails(final boolean refreshSubscriptions) {
        final List<String> skus = Arrays.asList(BillingManager.skuIds);
        final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skus);
        builder.setType("inapp");

        this.billingClient.querySkuDetailsAsync(builder.build(), (result, skuDetailsList) -> BillingManager.this.handleSkuDetailsResult(refreshSubscriptions, result, skuDetailsList));
    }

    private void handleQueryPurchasesResult(Purchase.PurchasesResult queryPurchases) {
        if(queryPurchases == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onQueryPurchasesFinished: result=null");
            return;
        }

        if(this.billingClient == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onQueryPurchasesFinished: mBillingClient=null");
            return;
        }

        // Reusing the purchase listener rebuilds purchaseSku1 and purchaseSku2 and publishes the
        // billing event exactly as after a purchase.
        onPurchasesUpdated(queryPurchases.getBillingResult(), queryPurchases.getPurchasesList());
    }

    private void onSkuDetailsUpdated(BillingResult skuDetailsResult, List<SkuDetails> skuDetailsList) {
        final String sku = "sku_002";

        // Cleared first, so an error or an empty list leaves no stale details, and startPurchase
        // then does nothing.
        skuDetails = null;
        final int responseCode = skuDetailsResult.getResponseCode();
        if(responseCode != 0) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onSkuDetailsUpdated: response=" + responseCode + " mess=" + skuDetailsResult.getDebugMessage());
        }
        else if(skuDetailsList != null && skuDetailsList.size() > 0){
            for(final SkuDetails skuDetails : skuDetailsList) {
                // If the list held several entries for "sku_002", the last one would be kept.
                if(Utility.stringEquals(skuDetails.getSku(), sku)) {
                    this.skuDetails = skuDetails;
                }
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onSkuDetailsUpdated: success=true haveDetails=" + (skuDetails != null));
        }
        else{
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onSkuDetailsUpdated: skuDetailsList=nullOrEmpty");
        }
    }


    private void queryPurchasesIfConnected() {
        if(this.billingClient == null || this.billingResponseCode == -1) return;

        // Because of the -1 check above, no reconnect is attempted before the first setup has
        // reported.
        this.executeServiceRequest(BillingManager.this::queryPurchases, "queryPurchase");
    }

    /**
     * Parses the purchase's raw JSON and posts it as the body of request 160. Invalid JSON aborts
     * the send, and a failed response is only logged and never retried.
     */
    private void sendPurchaseToServer(final Purchase purchase) {
        if(purchase == null) return;

        JSONObject purchaseJSONObject;
        try {
            purchaseJSONObject = new JSONObject(purchase.getOriginalJson());
        }
        catch(Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "sendPurchaseToServer: EXCEPTION e=" + e);
            return;
        }

        HttpGraphRequest request = new HttpGraphRequest(160, null);
        request.buildJsonBody(purchaseJSONObject);
        request.setCallback(response -> {
            if(!HttpGraphResponse2.isValid(response, 160, false)){
                DebugLog.log(DebugLog.LogCategory.DATA, "AppBilling", "sendPurchaseToServer: cannotSend");
            }
        });

        HttpGraphClient.submitAsync(request);
    }

    /**
     * Chooses one of three branches from the response code: 0 with a list rebuilds ownership, 1 is
     * logged as cancelled, and any other code is logged as a failure. pendingSku is cleared
     * afterwards in every branch.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        int responseCode = result.getResponseCode();
        // -1 marks a null list in the logs, so it can be told apart from an empty one.
        int purchasesListSize = purchaseList != null ? purchaseList.size() : -1;

        // Code 0 with a null list does not enter this branch; it falls to the last else and is
        // logged as a failure, including the "app_failed" event when a purchase is pending.
        if(responseCode == 0 && purchaseList != null) {
            // Both are reset before the loop, so hasPurchase reflects only purchases present in
            // this latest list.
            this.purchaseSku1 = null;
            this.purchaseSku2 = null;

            for(Purchase purchase : purchaseList) {

                final int purchaseState = purchase.getPurchaseState();

                // Purchases whose state is not 1 are logged and are neither acknowledged nor
                // recorded as owned.
                if(purchaseState != 1) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onPurchasesUpdated: purchaseState=" + purchaseState);
                    continue;
                }

                // Acknowledgement is asynchronous and its result is only logged; the purchase is
                // recorded as owned below whether or not it succeeds.
                if(!purchase.isAcknowledged() && billingClient != null) {
                    final AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, (acknowledgeResult) -> {
                        int responseCodeAcknowledgePurchase = acknowledgeResult.getResponseCode();
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onPurchasesUpdated: ackResultCode=" + responseCodeAcknowledgePurchase);
                    });
                }

                // A purchase listing both ids is stored only as purchaseSku1.
                if(purchase.getSkus().contains("sku_001")) {
                    purchaseSku1 = purchase;
                }
                else if(purchase.getSkus().contains("sku_002")) {
                    this.purchaseSku2 = purchase;

                    // The server upload and "app_granted" event happen only when this callback
                    // follows startPurchase; purchases restored by a query are not sent again.
                    if(Utility.stringEquals(this.pendingSku, "sku_002")) {
                        this.sendPurchaseToServer(purchase);
                        this.activity.logItemEvent("AppBilling", "billing", "app_granted", this.pendingSku);
                    }
                }
            }

            // Published after every successful update, including those that come from
            // queryPurchases.
            EventBus.publish("event_billing");
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onPurchasesUpdated: success=true plSize=" + purchasesListSize);
        }
        else if(responseCode == 1) {
            if(Utility.stringEquals(this.pendingSku, "sku_002")) {
                this.activity.logItemEvent("AppBilling", "billing", "app_refused", this.pendingSku);
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onPurchasesUpdated: cancelled=true plSize=" + purchasesListSize);
        }
        else{
            if(Utility.stringEquals(this.pendingSku, "sku_002")) {
                this.activity.logItemEvent("AppBilling", "billing", "app_failed", this.pendingSku);
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppBilling", "onPurchasesUpdated: resultCode=" + responseCode + " plSize=" + purchasesListSize);
        }

        this.pendingSku = null;
    }

    public SkuDetails getSkuDetails() {
        return this.skuDetails;
    }

    /**
     * True if either product was found in the last successful update, regardless of
     * acknowledgement.
     */
    public boolean hasPurchase() {
        return this.purchaseSku1 != null || this.purchaseSku2 != null;
    }

    /**
     * Does nothing when the client exists but is not ready; in that case the client is kept and
     * serviceConnected is unchanged.
     */
    public void disconnectBillingClient() {
        if(billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            this.serviceConnected = false;
        }
    }

    /**
     * Needs both a client and loaded details. The "app_request" event is logged before the flow is
     * known to launch, because launching may wait for a reconnect.
     */
    public synchronized void startPurchase(final MainActivity activity) {
        if(this.billingClient == null || this.skuDetails == null) return;

        Runnable purchase = () -> launchPurchaseFlow();

        this.pendingSku = "sku_002";
        activity.logItemEvent("AppBilling", "billing", "app_request", this.pendingSku);

        this.executeServiceRequest(purchase, "purchase");
    }

    /**
     * Passing false loads product details only and skips the purchase query.
     */
    public void updateInventory(final boolean refreshSubscriptions) {
        if(this.billingClient == null) {
            return;
        }

        this.executeServiceRequest(() -> querySkuDetails(refreshSubscriptions), "updateInventory");
    }
}
