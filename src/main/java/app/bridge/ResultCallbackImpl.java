/*
 * Adapts billing and video-recorder callbacks into actions on the bridge's activity. The kind set
 * at construction selects the branch in onError, while onDone reconnects billing for every kind.
 * Results reach the page through tasks posted to the WebView thread.
 */
package app.bridge;

import android.util.Log;

import com.metrokook.app.MainActivity;

import org.json.JSONObject;

/** Bridges internal callbacks onto the JS bridge. */
public final class ResultCallbackImpl implements ErrorCallback, ActionCallback, StatusCallback, CompletionCallback {
    public final JsBridge owner;
    public final int kind;

    public ResultCallbackImpl(JsBridge owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onDone() {
        // Both branches call connectBilling, so kind makes no difference here.
        switch (kind) {
            case 3:
                MainActivity.connectBilling(owner.activity);
                break;
            default:
                MainActivity.connectBilling(owner.activity);
                break;
        }
    }

    public void reportVideoRec(String path) {
        Log.e("MetroKook", "startVideoRec: ".concat(path));
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again; a ' becomes \', ready for a single-quoted script string.
        final String safe = path.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        owner.activity.webView.post(new MainThreadTask(this, 2, safe));
    }

    @Override
    public void onError(String msg) {
        switch (kind) {
            case 0:
                // Kind 0 answers an error by trying a subscription restore, passing the message on
                // through BillingFailureListener.
                owner.activity.billing.restoreSubscription(new BillingFailureListener(this, msg, 0));
                break;
            default:
                Log.i("MetroKook", "Purchase failed: ".concat(msg));
                final MainActivity a = owner.activity;
                if (a.webView != null) {
                    final String productId = MainActivity.toJsString(null);
                    // quote makes the message a valid JS string literal for PurchaseResultNotifier
                    // kind 1.
                    final String message = JSONObject.quote(msg);
                    a.webView.post(new PurchaseResultNotifier(a, productId, message, 1));
                }
                break;
        }
    }
}
