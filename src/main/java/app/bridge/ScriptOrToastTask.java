/*
 * A Runnable that performs one UI-thread action on MainActivity, chosen by action: evaluate the
 * payload as JavaScript, show it as a long toast, or pass it to window.onBazaarVerify.
 */
package app.bridge;

import android.widget.Toast;

import com.metrokook.app.MainActivity;

public final class ScriptOrToastTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String payload;

    public ScriptOrToastTask(MainActivity activity, String payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.webView.evaluateJavascript(this.payload, null);
                return;
            case 1:
                Toast.makeText(this.activity, this.payload, Toast.LENGTH_LONG).show();
                return;
            default:
                // The payload is spliced in unquoted as the call argument, so it must already be a
                // JavaScript expression such as a JSON literal. The guard makes the call do
                // nothing when the page defines no handler.
                this.activity.webView.evaluateJavascript("if(window.onBazaarVerify)window.onBazaarVerify(" + this.payload + ");", null);
                return;
        }
    }
}
