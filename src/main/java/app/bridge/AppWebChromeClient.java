/*
 * Routes WebView permission requests and file choosers to MainActivity. Permission requests are
 * handled later on the UI thread by MainThreadTask kind 0. The pending request and the file
 * chooser callback are kept on the activity so its result handling can finish them.
 */
package app.bridge;

import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.metrokook.app.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        this.activity.runOnUiThread(new MainThreadTask(this, 0, permissionRequest));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        MainActivity mainActivity = this.activity;
        // Only the request that is still pending is cleared, so a stale cancel does not drop a
        // newer request.
        if (mainActivity.pendingPermissionRequest == permissionRequest) {
            mainActivity.pendingPermissionRequest = null;
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        ValueCallback previousCallback = mainActivity.fileChooserCallback;
        // A chooser that is already open is answered with null first, so every callback receives a
        // value before a new one replaces it.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        try {
            // Request code 2 marks the activity result as belonging to this file chooser.
            mainActivity.startActivityForResult(fileChooserParams.createIntent(), 2);
            return true;
        } catch (Exception e2) {
            // If no app can handle the intent, the callback is dropped and false tells the WebView
            // that no chooser is shown.
            mainActivity.fileChooserCallback = null;
            return false;
        }
    }
}
