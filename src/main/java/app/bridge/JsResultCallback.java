/*
 * Receives the results of WebView.evaluateJavascript calls made by AppWebViewClient and routes
 * them by kind. The value arrives JSON-encoded: a script returning null delivers the text "null",
 * and one returning true delivers "true".
 */
package app.bridge;

import android.content.Context;
import android.webkit.ValueCallback;

import com.metrokook.app.MainActivity;

public final class JsResultCallback implements ValueCallback {
    // 0: exported localStorage data for the activity; otherwise the migration check of the web client
    public final int kind;
    public final Object target;

    public JsResultCallback(int kind, Object object) {
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // A real export continues the storage migration. The flag is raised before
                // importLocalStorage, so the next finished load of the index page runs the
                // migration check.
                if (result != null) {
                    if (!"null".equals(result)) {
                        mainActivity.storageMigrationPending = true;
                        mainActivity.importLocalStorage(result);
                        return;
                    }
                }
                // A null or failed export leaves nothing to import. Both JavaScript interfaces are
                // therefore removed, and a static error page replaces the content.
                mainActivity.webView.removeJavascriptInterface("Android");
                mainActivity.webView.removeJavascriptInterface("NativeAudio");
                mainActivity.webView.loadData("<html dir='rtl'><meta charset='utf-8'><body style='padding:32px'><h3>اجرای برنامه ممکن نشد</h3><p>برنامه را دوباره باز کنید.</p></body></html>", "text/html", "UTF-8");
                return;
            default:
                AppWebViewClient appWebViewClient = (AppWebViewClient) this.target;
                // Only an exact "true" marks the migration as done, stored in the activity
                // preferences so it survives restarts. Any other result leaves the pending flag
                // set, and the check repeats on the next index load.
                if ("true".equals(result)) {
                    MainActivity mainActivity2 = appWebViewClient.activity;
                    mainActivity2.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("appassetsStorageMigrated", true).apply();
                    mainActivity2.storageMigrationPending = false;
                    return;
                }
                return;
        }
    }
}
