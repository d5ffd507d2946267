/*
 * Handles the page's answer to a back press and applies double-press-to-exit when the page does
 * not handle it.
 */
package app.bridge;

import android.webkit.ValueCallback;
import android.widget.Toast;

import com.metrokook.app.MainActivity;

public final class BackPressCallback implements ValueCallback {
    public final BackPressHandler fallbackCallback;
    public final BackPressHandler owner;

    public BackPressCallback(BackPressHandler owner, BackPressHandler fallbackCallback) {
        this.owner = owner;
        this.fallbackCallback = fallbackCallback;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        // The result arrives JSON-encoded, so quotes are stripped and "\"handled\"" becomes
        // handled. A null or any other value counts as unhandled.
        if (!"handled".equals(result != null ? result.replace("\"", "").trim() : "")) {
            long currentTimeMillis = System.currentTimeMillis();
            MainActivity mainActivity = this.owner.activity;
            // A second unhandled press within 2000 ms exits. With presses at 0 and 1500 ms the app
            // leaves; a press at 2500 ms instead shows the toast again and restarts the window.
            if (currentTimeMillis - mainActivity.lastBackPressTime < 2000) {
                // The callback is disabled first so the dispatcher falls through to the default
                // back action instead of calling this handler again, and enabled after it, so the
                // page is asked again when the user returns to the same activity.
                this.fallbackCallback.setEnabled(false);
                mainActivity.getOnBackPressedDispatcher().onBackPressed();
                this.fallbackCallback.setEnabled(true);
                return;
            }
            mainActivity.lastBackPressTime = currentTimeMillis;
            Toast.makeText(mainActivity, "برای خروج، دوباره دکمه\u0654 بازگشت را بزنید", Toast.LENGTH_SHORT).show();
        }
    }
}
