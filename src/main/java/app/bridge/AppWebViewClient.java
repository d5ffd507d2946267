/*
 * Controls the app's WebView: it serves packaged assets for the app origin and sends every
 * navigation to MainActivity.handleUrl. Post-load work runs in a fixed order. When a localStorage
 * export is pending, a finished load only starts the export and skips the rest. Otherwise a
 * finished index page marks the page loaded, flushes one queued script and, while migration is
 * pending, asks the page whether migration completed. Script results return through
 * JsResultCallback, which updates the same activity flags.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.metrokook.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.storageExportPending) {
            // The flag is cleared first, so the export runs once even if another load finishes
            // before the result arrives.
            mainActivity.storageExportPending = false;
            // The script returns a JSON array of [key, value] pairs, or null if reading
            // localStorage throws. Kind 0 hands that result to the activity.
            webView.evaluateJavascript("(function(){try{var data=[];for(var i=0;i<localStorage.length;i++){var key=localStorage.key(i);data.push([key,localStorage.getItem(key)]);}return JSON.stringify(data);}catch(e){return null;}})()", new JsResultCallback(0, mainActivity));
            return;
        }
        if ("https://appassets.androidplatform.net/assets/index.html".equals(url)) {
            mainActivity.pageLoaded = true;
            WebView webView2 = mainActivity.webView;
            if (webView2 != null) {
                // Only one pending script is kept. It is cleared before posting so it cannot run
                // twice, and posting defers it until after this callback returns.
                String script = mainActivity.pendingScript;
                if (script != null) {
                    mainActivity.pendingScript = null;
                    webView2.post(new ScriptOrToastTask(mainActivity, script, 0));
                }
            }
            if (mainActivity.storageMigrationPending) {
                // Posted like the queued script, so the check runs after the import it asks about.
                webView.post(() -> webView.evaluateJavascript("localStorage.getItem('appassetsStorageMigrated')==='1'", new JsResultCallback(1, this)));
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        MainActivity mainActivity = this.activity;
        if (!MainActivity.isAppOrigin(url)) {
            // Returning null lets the WebView load requests outside the app origin by itself.
            return null;
        }
        String path = url.getPath();
        // Only plain asset paths pass. The regex limits the characters, ".." blocks climbing out
        // of the assets folder, and .html and .dat files are never served here; they get the 404
        // below.
        if (path != null && path.matches("/assets/[A-Za-z0-9_./-]+") && !path.contains("..") && !path.endsWith(".html") && !path.endsWith(".dat")) {
            // Index 8 strips the "/assets/" prefix, so "/assets/js/app.js" opens the asset
            // "js/app.js".
            String substring = path.substring(8);
            try {
                InputStream open = mainActivity.getAssets().open(substring);
                String contentTypeFor = URLConnection.guessContentTypeFromName(substring);
                if (contentTypeFor == null) {
                    contentTypeFor = "application/octet-stream";
                }
                return new WebResourceResponse(contentTypeFor, null, open);
            } catch (IOException e2) {
            }
        }
        // Missing assets, rejected paths and null paths all end in an empty 404 instead of a
        // network fetch.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Both overloads hand the URL to handleUrl and return true, so the WebView itself never
        // navigates. This older overload has no frame information and passes true.
        MainActivity.handleUrl(Uri.parse(url), this.activity, true);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        MainActivity.handleUrl(webResourceRequest.getUrl(), this.activity, webResourceRequest.isForMainFrame());
        return true;
    }
}
