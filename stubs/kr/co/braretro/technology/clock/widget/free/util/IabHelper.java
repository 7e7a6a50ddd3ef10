// Stand-in for the in-app billing helper (a billing service is not rebuilt here). Setup always
// succeeds and the store holds no purchase, so the user is not premium; only a test's own call to
// PURCHASES.addPurchase puts one there. The public key is not checked.
package kr.co.braretro.technology.clock.widget.free.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /** The purchases the store holds for this user. */
    public static final Inventory PURCHASES = new Inventory();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mAsyncInProgress = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Another async operation is in progress.");
        }
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                if (mDebugLog) {
                    Log.d(TAG, "Inventory query finished.");
                }
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), PURCHASES);
                }
            }
        });
    }

    public void disposeWhenFinished() {
        mDisposed = true;
    }
}
