/*
 * Reports a purchase outcome to the web page on the UI thread. Kind 0 calls onPurchaseRestored and
 * any other kind calls onPurchaseResult, each only if the page defines it.
 */
package app.bridge;

import com.metrokook.app.MainActivity;

public final class PurchaseResultNotifier implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String productId;
    public final String purchaseData;

    public PurchaseResultNotifier(MainActivity activity, String productId, String purchaseData, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.productId = productId;
        this.purchaseData = purchaseData;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // productId and purchaseData are concatenated without quoting, so callers must
                // pass ready JavaScript expressions such as JSON string literals or null. The
                // first argument is always false.
                this.activity.webView.evaluateJavascript("if(window.onPurchaseRestored)window.onPurchaseRestored(false," + this.productId + "," + this.purchaseData + ");", null);
                return;
            default:
                this.activity.webView.evaluateJavascript("if(window.onPurchaseResult)window.onPurchaseResult(false," + this.productId + "," + this.purchaseData + ");", null);
                return;
        }
    }
}
