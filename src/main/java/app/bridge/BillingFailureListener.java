/*
 * Reports a failed billing call back to the page by finding the MainActivity through owner and
 * posting a PurchaseResultNotifier to its handler. The mode chosen at construction decides the
 * owner type: a ResultCallbackImpl for 0 and a JsBridge otherwise, or the cast throws.
 */
package app.bridge;

import android.util.Log;

import com.metrokook.app.MainActivity;

import org.json.JSONObject;

public final class BillingFailureListener implements ErrorCallback {
    public final int mode; // 0 = restore, otherwise subscribe/purchase
    public final Object owner;
    public final String sku;

    public BillingFailureListener(Object owner, String sku, int mode) {
        this.owner = owner;
        this.sku = sku;
        this.mode = mode;
    }

    @Override
    public final void onError(String message) {
        if (mode == 0) {
            // Restore: a failed restore means no valid purchase or subscription was found;
            // the page is notified with the product id and no result arguments
            String productId = sku;
            Log.i("MetroKook", "Restore failed (no purchase or subscription): " + productId);
            MainActivity activity = ((ResultCallbackImpl) owner).owner.activity;
            // With no handler nothing is posted, so the page gets no notice and the failure is
            // only logged.
            if (activity.handler != null) {
                activity.handler.post(new PurchaseResultNotifier(activity, MainActivity.toJsString(null), JSONObject.quote(productId), 0));
            }
        } else {
            // Subscribe/purchase: pass the failure message on to the page
            Log.i("MetroKook", "Subscribe failed: " + message);
            MainActivity activity = ((JsBridge) owner).activity;
            String productId = sku;
            if (activity.handler != null) {
                // Unlike restore, the product id goes into the args, the quoted message is the
                // payload, and the flag is 1 rather than 0.
                activity.handler.post(new PurchaseResultNotifier(activity, MainActivity.toJsString(productId), JSONObject.quote(message), 1));
            }
        }
    }
}
