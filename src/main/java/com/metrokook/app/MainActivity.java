package com.metrokook.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import app.bridge.AppWebChromeClient;
import app.bridge.AppWebViewClient;
import app.bridge.BackPressHandler;
import app.bridge.InsetsPaddingListener;
import app.bridge.JsBridge;
import app.bridge.MediaTransferTask;
import app.bridge.PermissionHelper;
import app.bridge.ScriptOrToastTask;
import app.media.RecordingImporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;

/** Hosts the app's page in a WebView and joins it to the JavaScript bridge. */
public class MainActivity extends ComponentActivity {
    public static final String INDEX_URL = "https://appassets.androidplatform.net/assets/index.html";
    private static final String OLD_ORIGIN = "file:///android_asset/";

    public WebView webView;
    public WebView printWebView;
    public FrameLayout root;
    public Handler handler;
    public BillingConnection billing;
    public NativeTuner tuner;
    public MediaRecorder audioRecorder;
    public File audioFile;
    public NativeVideoRecorder videoRecorder;
    public PermissionRequest pendingPermissionRequest;
    public ValueCallback fileChooserCallback;
    public boolean storageExportPending;
    public boolean storageMigrationPending;
    public boolean pageLoaded;
    public String pendingScript;
    public long lastBackPressTime;
    /** The recording whose export waits for the user to pick a document. */
    public String pendingExportName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        JsBridge bridge = new JsBridge(this);
        webView.addJavascriptInterface(bridge, "Android");
        webView.addJavascriptInterface(bridge, "NativeAudio");
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this));
        getOnBackPressedDispatcher().addCallback(new BackPressHandler(this));
        root = new FrameLayout(this);
        root.addView(webView);
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(Build.VERSION.SDK_INT >= 30 ? 0 : 1));
        setContentView(root);
        videoRecorder = new NativeVideoRecorder(this);
        connectBilling(this);
        if (getPreferences(MODE_PRIVATE).getBoolean("appassetsStorageMigrated", false)) {
            loadIndex();
        } else {
            // The page's data still lies in the old origin's localStorage: AppWebViewClient
            // exports it once this load finishes.
            storageExportPending = true;
            webView.loadDataWithBaseURL(OLD_ORIGIN, "<html></html>", "text/html", "UTF-8", null);
        }
    }

    /** Loads index.html from the assets under the app origin; AppWebViewClient serves the rest. */
    public void loadIndex() {
        try (InputStream in = getAssets().open("index.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RecordingImporter.copyLimited(in, out, Long.MAX_VALUE);
            webView.loadDataWithBaseURL(INDEX_URL, out.toString("UTF-8"), "text/html", "UTF-8", INDEX_URL);
        } catch (Exception e) {
            Log.e("MetroKook", "loadIndex", e);
        }
    }

    /** Writes the exported [key, value] pairs into the new origin's localStorage, then loads the page. */
    public void importLocalStorage(String exported) {
        // exported is the JSON text of the export, delivered as a JavaScript string literal.
        pendingScript = "(function(){var d=JSON.parse(" + exported + ");for(var i=0;i<d.length;i++)"
                + "localStorage.setItem(d[i][0],d[i][1]);localStorage.setItem('appassetsStorageMigrated','1');})()";
        loadIndex();
    }

    public static boolean isAppOrigin(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost());
    }

    /** Every navigation of the page lands here: the app origin reloads the page, any other opens elsewhere. */
    public static void handleUrl(Uri uri, MainActivity activity, boolean mainFrame) {
        if (!mainFrame) {
            return;
        }
        if (isAppOrigin(uri)) {
            activity.loadIndex();
        } else {
            activity.openUri(uri);
        }
    }

    public void openUri(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w("MetroKook", "openUri " + uri, e);
            Toast.makeText(this, "برنامه\u200cای برای باز کردن این پیوند پیدا نشد", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean hasPermission(String permission) {
        return checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** A Java string as a JavaScript string literal; null stays null. */
    public static String toJsString(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    /** SHA-256 over the signing certificates of a package, as the update check compares them. */
    public static byte[] signatureHash(PackageInfo info) throws Exception {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else if (info.signatures != null) {
            signatures = info.signatures;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (signatures != null) {
            for (Signature signature : signatures) digest.update(signature.toByteArray());
        }
        return digest.digest();
    }

    /** Creates the billing connection if there is none and connects it. */
    public static void connectBilling(MainActivity activity) {
        if (activity.billing == null) {
            activity.billing = new BillingConnection(activity);
        }
        activity.billing.connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest request = pendingPermissionRequest;
        if (requestCode != PermissionHelper.REQUEST_CODE || request == null) {
            return;
        }
        pendingPermissionRequest = null;
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if ((PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasPermission("android.permission.RECORD_AUDIO"))
                    || (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasPermission("android.permission.CAMERA"))) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && fileChooserCallback != null) {
            Uri[] chosen = null;
            if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
                chosen = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < chosen.length; i++) chosen[i] = data.getClipData().getItemAt(i).getUri();
            } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                chosen = new Uri[] {data.getData()};
            }
            fileChooserCallback.onReceiveValue(chosen);
            fileChooserCallback = null;
        }
        Uri document = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == 3) {
            String name = pendingExportName;
            pendingExportName = null;
            if (document == null) return;
            new Thread(name != null ? () -> exportRecording(name, document) : new MediaTransferTask(document, this, true)).start();
        } else if (requestCode == 4 && document != null) {
            new Thread(new MediaTransferTask(document, this, false)).start();
        }
    }

    /** Copies a class recording into the document the user picked, and says how it went. */
    void exportRecording(String name, Uri document) {
        String message = "ضبط ذخیره شد: " + name;
        try {
            Uri source = new RecordingImporter(3, this).locateRecording(name);
            if (source == null) throw new IOException("No recording " + name);
            try (InputStream in = getContentResolver().openInputStream(source);
                 OutputStream out = getContentResolver().openOutputStream(document)) {
                RecordingImporter.copyLimited(in, out, Long.MAX_VALUE);
            }
        } catch (Exception e) {
            Log.w("MetroKook", "exportRecording", e);
            message = "ذخیره ضبط ممکن نشد";
            try {
                DocumentsContract.deleteDocument(getContentResolver(), document);
            } catch (Exception ignored) {
            }
        }
        runOnUiThread(new ScriptOrToastTask(this, message, 1));
    }
}
