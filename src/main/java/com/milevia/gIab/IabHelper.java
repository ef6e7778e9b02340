/*
 * Wraps the billing service for four tasks: setup, inventory query, purchase and consume.
 * startSetup must succeed first, because every other public operation calls checkSetupDone and
 * throws IllegalStateException otherwise. Query and consume make their service calls on a new
 * background thread and post the result back through mMainHandler, while the purchase flow hands
 * off to an activity and ends in handleActivityResult. mAsyncOperation, set and cleared by the
 * synchronized flagStartAsync and flagEndAsync, is the busy flag; disposeWhenFinished also waits
 * on it. Each purchase JSON must pass verifyPurchase before it becomes a Purchase.
 */
package com.milevia.gIab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the billing service (API v3, in-app items). One asynchronous operation at a
 * time; listeners are called on the main thread. Purchases whose signature does not verify with
 * the key given at construction are left out of every result.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /** Service response codes (0..8) used here; the client's own codes are negative. */
    public static final int RESULT_OK = 0;
    /**
     * startSetup also uses this code when no service object is available, not only when the
     * service itself reports it.
     */
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * getResponseDesc turns any negative code into "<code> client error", so -5 reads "-5 client
     * error".
     */
    public static final int CLIENT_REMOTE_FAILURE = -1;
    public static final int CLIENT_BAD_RESPONSE = -2;
    public static final int CLIENT_SIGNATURE_FAILED = -3;
    public static final int CLIENT_SEND_INTENT_FAILED = -4;
    public static final int CLIENT_USER_CANCELED = -5;
    public static final int CLIENT_UNKNOWN_RESULT = -6;
    public static final int CLIENT_MISSING_TOKEN = -7;
    public static final int CLIENT_CANNOT_CONSUME = -8;

    /**
     * Passed as the item type to every service call here and given to each Purchase built; consume
     * refuses purchases of any other type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Sent as the first argument of every service call; startSetup checks that the service accepts
     * it.
     */
    private static final int API_VERSION = 3;

    /**
     * Called directly on the thread that called startSetup, before startSetup returns.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null when the result is a failure, because queryInventory threw before it could
     * return.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null on every failure; it is set only when the returned data both verified and
     * parsed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Receives the same Purchase that was passed to consumeAsync, whether or not consumption
     * succeeded.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Carries an IabResult out of the private worker-side methods; the async wrappers unwrap
     * e.result for the listener, so it does not escape to callers.
     */
    private static class IabException extends Exception {
        final IabResult result;

        IabException(int response, String message) {
            super(message);
            // The same message goes to the exception and to the IabResult, which appends the
            // code's description.
            result = new IabResult(response, message);
        }
    }

    private final Context mContext;
    /**
     * Base64 key handed to verifyPurchase for every purchase read from the service.
     */
    private final String mSignatureBase64;
    /**
     * Posts worker-thread results to the main looper, so flagEndAsync and the listeners run there.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startSetup, even when setup then fails, and cleared by dispose; public operations
     * reach it only after checkSetupDone passes.
     */
    private IInAppBillingService mService;
    private boolean mDebugLog;
    /**
     * Set only when isBillingSupported answers RESULT_OK; cleared by dispose.
     */
    private boolean mSetupDone;
    /**
     * Once true, startSetup and checkSetupDone throw, and posted inventory and consume results are
     * dropped instead of reaching listeners.
     */
    private boolean mDisposed;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then performs the dispose.
     */
    private boolean mDisposeAfterAsync;
    /**
     * Name of the running asynchronous operation, or null when none; it is read and written only
     * inside synchronized methods.
     */
    private String mAsyncOperation;

    /**
     * Request code of the purchase flow in progress, matched against incoming results in
     * handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Non-null only between a successful launchPurchaseFlow and the matching handleActivityResult
     * or dispose; handleActivityResult accepts a result only while it is set.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so holding it does not keep a passed Activity alive.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Connects to the billing service and checks that it bills in-app items; reports at once. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // A disposed or already set-up client refuses instead of connecting again.
        if (mDisposed) throw new IllegalStateException("This billing client was disposed of.");
        if (mSetupDone) throw new IllegalStateException("This billing client is set up already.");
        IabResult result;
        // The service object is fetched synchronously, so no connection callback is awaited; null
        // is reported as RESULT_BILLING_UNAVAILABLE rather than thrown.
        mService = BillingServiceStandIn.get();
        if (mService == null) {
            result = new IabResult(RESULT_BILLING_UNAVAILABLE, "No billing service on this device.");
        } else {
            try {
                // Any nonzero answer is passed through as the result code, e.g. 3 gives the
                // message suffix "(response: 3 billing unavailable)".
                int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                if (response == RESULT_OK) {
                    // Only this branch marks setup done, so after a failed setup startSetup may be
                    // called again.
                    mSetupDone = true;
                    result = new IabResult(RESULT_OK, "Billing ready.");
                } else {
                    result = new IabResult(response, "The billing service does not bill in-app items (API v3).");
                }
            } catch (RemoteException e) {
                result = new IabResult(CLIENT_REMOTE_FAILURE, "The billing service failed during setup.");
            }
        }
        logDebug("Setup: " + result);
        if (listener != null) listener.onIabSetupFinished(result);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the listing of itemSkus (and of
     * the owned items). Subscriptions are not billed by this client: subsSkus are not listed.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
            final List<String> subsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        // Setup is checked before the flag is taken, so an IllegalStateException leaves nothing
        // flagged; from here flagEndAsync must run on every path, which the posted runnable does.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the IabException's result on failure, in
                // which case inv stays null.
                IabResult result = new IabResult(RESULT_OK, "Inventory read.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, itemSkus);
                } catch (IabException e) {
                    result = e.result;
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener may start
                        // another operation; a deferred dispose also happens here, which is why
                        // mDisposed is checked next.
                        flagEndAsync();
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Pages through getPurchases with the continuation token, keeping each verified and parsed
     * purchase, then optionally fetches product listings.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus) throws IabException {
        Inventory inv = new Inventory();
        try {
            // A null token asks the service for the first page.
            String token = null;
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
                int response = getResponseCodeFromBundle(owned);
                if (response != RESULT_OK) {
                    throw new IabException(response, "Could not read the owned items.");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read pairwise by index, so a missing list or a size mismatch
                // fails the whole query.
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                    throw new IabException(CLIENT_BAD_RESPONSE, "The owned items answer lacks its lists.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    String data = dataList.get(i);
                    String signature = signatureList.get(i);
                    // A purchase that does not verify is skipped, logged only in debug, and does
                    // not fail the query; it simply looks unowned.
                    if (!verifyPurchase(mSignatureBase64, data, signature)) {
                        logDebug("Left out, signature does not verify: " + data);
                        continue;
                    }
                    try {
                        // Purchases are keyed by SKU, so a later one for the same SKU replaces an
                        // earlier one.
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data));
                    } catch (JSONException e) {
                        // Unlike a bad signature, unreadable JSON fails the whole query.
                        throw new IabException(CLIENT_BAD_RESPONSE, "Unreadable purchase data.");
                    }
                }
                // An absent or empty token ends the loop; a page that carries a token makes the
                // next getPurchases call pass that token.
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));

            if (querySkuDetails) {
                // Owned SKUs first, then each requested SKU not already present, so none is asked
                // twice; owned [a] with itemSkus [a, b] gives [a, b].
                ArrayList<String> skus = new ArrayList<>();
                for (Purchase p : inv.getAllPurchases()) skus.add(p.getSku());
                if (itemSkus != null) {
                    for (String sku : itemSkus) {
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                querySkuDetails(inv, skus);
            }
        } catch (RemoteException e) {
            // A RemoteException from either service call, including the one inside
            // querySkuDetails, becomes CLIENT_REMOTE_FAILURE.
            throw new IabException(CLIENT_REMOTE_FAILURE, "The billing service failed while reading the inventory.");
        }
        return inv;
    }

    /**
     * Fetches the listing for all skus in one getSkuDetails call and adds each parsed entry to
     * inv.
     */
    private void querySkuDetails(Inventory inv, ArrayList<String> skus) throws RemoteException, IabException {
        // With nothing owned and nothing requested, no service call is made.
        if (skus.isEmpty()) return;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // A missing DETAILS_LIST always fails: the bundle's code is used when it names an error,
        // otherwise CLIENT_BAD_RESPONSE, so a missing code, read as OK, still yields a failure.
        if (list == null) {
            int response = getResponseCodeFromBundle(details);
            throw new IabException(response != RESULT_OK ? response : CLIENT_BAD_RESPONSE,
                    "Could not read the product listing.");
        }
        for (String json : list) {
            try {
                inv.addSkuDetails(new SkuDetails(json));
            } catch (JSONException e) {
                throw new IabException(CLIENT_BAD_RESPONSE, "Unreadable product listing.");
            }
        }
    }

    /**
     * Asks the service for the purchase screen of sku; its answer comes to handleActivityResult
     * with requestCode. When the service refuses, the listener hears so at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // extraData is passed to getBuyIntent as the developer payload, which Purchase later
            // reads back as developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // An OK code alone is not enough; the PendingIntent must also be present before the
            // screen is launched.
            if (response == RESULT_OK && pendingIntent != null) {
                // Request code and listener are stored before the activity starts, because the
                // answer arrives later in handleActivityResult; the busy flag stays held until
                // then.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Purchase of " + sku + " not completed.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(CLIENT_SEND_INTENT_FAILED, "Could not open the purchase screen.");
        } catch (RemoteException e) {
            failure = new IabResult(CLIENT_REMOTE_FAILURE, "The billing service failed while starting the purchase.");
        }
        // Every failure path releases the flag before the listener runs, so the caller may retry
        // from inside it.
        logDebug(failure.getMessage());
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's answer. Returns false when requestCode is not the one the
     * purchase flow was started with.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase flow pending, return false and
        // are left for the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing the listener first makes a repeated result with the same code return false.
        mPurchaseListener = null;
        // The flag is released before the answer is parsed, so it is cleared on every path through
        // this method.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(CLIENT_BAD_RESPONSE, "The purchase screen returned no data.");
        } else {
            // A missing RESPONSE_CODE extra reads as OK, so then the activity's resultCode alone
            // picks the branch.
            int response = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Both the activity result and the service code must be OK before the data is
            // verified; the branches below tell a service error apart from a user cancel.
            if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
                if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    result = new IabResult(CLIENT_SIGNATURE_FAILED, "The purchase signature does not verify.");
                } else {
                    try {
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                        result = new IabResult(RESULT_OK, "Purchased.");
                    } catch (JSONException e) {
                        result = new IabResult(CLIENT_BAD_RESPONSE, "Unreadable purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The activity finished normally but the service reported an error, whose code is
                // passed on.
                result = new IabResult(response, "The purchase failed.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(CLIENT_USER_CANCELED, "The purchase was canceled.");
            } else {
                result = new IabResult(CLIENT_UNKNOWN_RESULT, "The purchase screen gave an unknown answer.");
            }
        }
        logDebug("Purchase result: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Same threading as queryInventoryAsync: a worker thread makes the call, the result is posted
     * to the main thread, and the flag is released before the listener runs.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    consume(purchase);
                    result = new IabResult(RESULT_OK, "Consumed " + purchase.getSku());
                } catch (IabException e) {
                    result = e.result;
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /**
     * Checks run in this order before the service is contacted: null purchase, wrong item type,
     * missing token; each fails with a client code.
     */
    private void consume(Purchase purchase) throws IabException {
        if (purchase == null) {
            throw new IabException(CLIENT_CANNOT_CONSUME, "Nothing to consume.");
        }
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(CLIENT_CANNOT_CONSUME, "Only in-app items are consumed, not " + purchase.getItemType());
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            throw new IabException(CLIENT_MISSING_TOKEN, "No purchase token for " + purchase.getSku());
        }
        try {
            // The service is told which purchase to consume by its purchase token, not by its SKU.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != RESULT_OK) {
                throw new IabException(response, "Could not consume " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(CLIENT_REMOTE_FAILURE, "The billing service failed while consuming.");
        }
    }

    /** Lets go of the service now, or when the running asynchronous operation ends. */
    public synchronized void disposeWhenFinished() {
        // Deferral covers whichever operation holds the flag, including a purchase flow still
        // waiting on handleActivityResult.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Leaves the client unusable: mDisposed makes startSetup and checkSetupDone throw, and
     * dropping mPurchaseListener makes handleActivityResult return false.
     */
    private synchronized void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Each public operation calls this before flagStartAsync.
     */
    private void checkSetupDone(String operation) {
        if (mDisposed) throw new IllegalStateException("Disposed of: no " + operation);
        if (!mSetupDone) throw new IllegalStateException("Not set up: no " + operation);
    }

    /**
     * Check and set happen under the object lock, so two threads cannot both start an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException(operation + " waits: " + mAsyncOperation + " is running.");
        }
        mAsyncOperation = operation;
    }

    /**
     * Also runs on the main thread after worker results arrive; it performs any dispose deferred
     * by disposeWhenFinished.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) dispose();
    }

    /**
     * Reads RESPONSE_CODE as an Integer or a Long, e.g. Long 7 gives 7; a null bundle reads as OK,
     * and any other type gives CLIENT_BAD_RESPONSE.
     */
    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return RESULT_OK; // a missing code means OK
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return CLIENT_BAD_RESPONSE;
    }

    /** True only when signature is the RSA/SHA1 signature of signedData under the given key. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A missing key, data or signature fails verification at once, before any crypto call.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from base64 as an X.509 SubjectPublicKeyInfo.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Indexed by service code 0..8, so the entries must stay in code order.
     */
    private static final String[] SERVICE_CODES = {"ok", "canceled by the user", "service unavailable",
            "billing unavailable", "item unavailable", "developer error", "error", "item already owned",
            "item not owned"};

    /**
     * 7 gives "7 item already owned", -3 gives "-3 client error", 12 gives "12 unknown".
     */
    static String getResponseDesc(int code) {
        if (code >= 0 && code < SERVICE_CODES.length) return code + " " + SERVICE_CODES[code];
        return code + (code < 0 ? " client error" : " unknown");
    }

    /**
     * Does nothing unless enableDebugLogging(true) was called.
     */
    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
