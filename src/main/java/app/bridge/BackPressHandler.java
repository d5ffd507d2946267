/*
 * Intercepts the system back button and first asks the page, through window.mkOnBack, whether it
 * handled the press; BackPressCallback decides what to do with the answer.
 */
package app.bridge;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.metrokook.app.MainActivity;

public final class BackPressHandler extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        if (webView == null) {
            // Without a WebView there is nothing to ask, so the callback disables itself and
            // replays the press to the default handling. Nothing shown re-enables it.
            setEnabled(false);
            mainActivity.getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        webView.evaluateJavascript("(window.mkOnBack&&window.mkOnBack())||'exit'", new BackPressCallback(this, this));
    }
}
