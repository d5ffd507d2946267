package com.metrokook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.bridge.AppWebViewClient;
import app.bridge.JsBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start and the page hosting. */
public class StartTest extends AppTestBase {

    /**
     * Builds a WebResourceRequest for the client calls: only the URL and whether it is for the
     * main frame vary; it is always a GET with a gesture, no redirect and null headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A PermissionRequest that keeps the answer given to it: grant stores the resources granted
     * and deny sets denied, so a test can read which of the two the chrome client chose and with
     * what subset.
     */
    static final class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * Reads the client from the web view on each call, so it is the one MainActivity installed
     * during its start.
     */
    private WebViewClient client() {
        return web.getWebViewClient();
    }

    @Test
    public void startBuildsThePageHostAndExportsTheOldStorageFirst() {
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertSame(bridge, web.getJavascriptInterface("NativeAudio"));
        assertTrue(client() instanceof AppWebViewClient);
        assertNotNull(web.getWebChromeClient());
        assertNotNull(activity.handler);
        assertNotNull(activity.videoRecorder);
        assertTrue(activity.billing.isConnected());
        assertTrue(activity.storageExportPending);
        assertEquals("file:///android_asset/", web.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aMigratedStartLoadsIndexFromTheAssetsUnderTheAppOrigin() throws Exception {
        // commit writes the flag at once, before the second activity's onCreate reads the
        // preferences.
        activity.getPreferences(0).edit().putBoolean("appassetsStorageMigrated", true).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one string to compare with the loaded data.
        String index = new Scanner(again.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next();
        assertFalse(again.storageExportPending);
        assertEquals(MainActivity.INDEX_URL, shadowOf(again.webView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(index, shadowOf(again.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void assetsAreServedOnlyForPlainPathsOfTheAppOrigin() throws Exception {
        // A plain file under /assets/ of the app host is answered with its content, shown by the
        // app.js text it holds.
        WebResourceResponse script = client().shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/assets/app.js", true));
        assertTrue(script.getStatusCode() != 404);
        assertTrue(new Scanner(script.getData(), "UTF-8").useDelimiter("\\A").next().contains("getVersionName"));
        // Each of these gets a 404 response, not null, so the web view receives no file for them:
        // index.html, a file that is not there, an encoded ../ and a path with a dot segment.
        for (String path : new String[] {"index.html", "missing.js", "..%2Findex.html", "a/../app.js"}) {
            WebResourceResponse refused = client().shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/assets/" + path, true));
            assertEquals(path, 404, refused.getStatusCode());
        }
        // A null answer for another host leaves the request to the web view itself.
        assertNull(client().shouldInterceptRequest(activity.webView, request("https://example.com/assets/app.js", true)));
    }

    @Test
    public void navigationOpensOtherSitesOutsideAndReloadsTheAppPage() {
        // The string overload also takes another site's URL away from the web view and opens it in
        // an ACTION_VIEW activity.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "https://example.com/a"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());
        // A sub-frame request for another site is consumed too, but starts no activity.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request("https://example.com/frame", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A main-frame load of INDEX_URL is consumed and answered by loading the index data again
        // under INDEX_URL.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request(MainActivity.INDEX_URL, true)));
        assertEquals(MainActivity.INDEX_URL, web.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void theOldStorageMovesToTheAppOriginOnce() {
        // Finishing the page at the file origin starts the export: the flag clears and a script is
        // evaluated whose callback is answered next.
        client().onPageFinished(activity.webView, "file:///android_asset/");
        assertFalse(activity.storageExportPending);
        // evaluateJavascript gives its result JSON-encoded, so a page answer that is itself a JSON
        // string arrives wrapped once more; its content here is [["score","7"]], one key score
        // with value 7.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"[[\\\"score\\\",\\\"7\\\"]]\"");
        assertTrue(activity.storageMigrationPending);
        assertEquals(MainActivity.INDEX_URL, web.getLastLoadDataWithBaseURL().baseUrl);
        String script = activity.pendingScript;
        // The import script passes the received literal to JSON.parse unchanged, which gives back
        // the array of pairs in the new origin.
        assertTrue(script.contains("JSON.parse(\"[[\\\"score\\\",\\\"7\\\"]]\")"));
        assertTrue(script.contains("localStorage.setItem('appassetsStorageMigrated','1')"));
        // Runs the tasks already posted to the main looper before the app page reports it has
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the INDEX_URL page marks the page loaded and takes the pending script, which
        // is then run from the posted tasks below.
        client().onPageFinished(activity.webView, MainActivity.INDEX_URL);
        assertTrue(activity.pageLoaded);
        assertNull(activity.pendingScript);
        // The page gets the import first and is asked about it after.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(script, web.getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(web.getLastEvaluatedJavascript().contains("localStorage.getItem('appassetsStorageMigrated')"));
        ValueCallback<String> check = web.getLastEvaluatedJavascriptCallback();
        // A "false" answer keeps the migration pending; only "true" clears it and stores the
        // preference.
        check.onReceiveValue("false");
        assertTrue(activity.storageMigrationPending);
        check.onReceiveValue("true");
        assertFalse(activity.storageMigrationPending);
        assertTrue(activity.getPreferences(0).getBoolean("appassetsStorageMigrated", false));
        // With the preference stored, a new activity skips the export and loads straight under
        // INDEX_URL.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(again.storageExportPending);
        assertEquals(MainActivity.INDEX_URL, shadowOf(again.webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aFailedExportShowsTheErrorPageWithoutTheBridge() {
        client().onPageFinished(activity.webView, "file:///android_asset/");
        // A "null" answer means no export came back: both JavaScript interfaces are removed, an
        // error page is loaded as plain data, and the preference stays unset.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(web.getJavascriptInterface("Android"));
        assertNull(web.getJavascriptInterface("NativeAudio"));
        assertTrue(web.getLastLoadData().data.contains("اجرای برنامه ممکن نشد"));
        assertFalse(activity.getPreferences(0).getBoolean("appassetsStorageMigrated", false));
    }

    @Test
    public void backAsksThePageFirstThenLeavesOnTheSecondPress() {
        // Each press evaluates a script that calls the page's mkOnBack, and the answer given to
        // its callback picks what the activity does.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("mkOnBack"));
        // "handled" means the page dealt with the press, so no toast is shown.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        // "exit" does not finish at once; it shows the exact toast that asks for a second press.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertEquals("برای خروج، دوباره دکمه\u0654 بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The press right after that finishes the activity even though the page answers "null".
        activity.onBackPressed();
        ValueCallback<String> leaving = web.getLastEvaluatedJavascriptCallback();
        leaving.onReceiveValue("null");
        assertTrue(activity.isFinishing());
        // A later press still asks the page, with a new callback, rather than acting on the old
        // one.
        activity.onBackPressed();
        assertNotSame(leaving, web.getLastEvaluatedJavascriptCallback());
        assertTrue(web.getLastEvaluatedJavascript().contains("mkOnBack"));
    }

    @Test
    public void pagePermissionRequestsWaitForTheUsersAnswer() {
        // A request from another origin is denied without asking the user.
        PageRequest foreign = new PageRequest("https://example.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(foreign);
        lastScript();
        assertTrue(foreign.denied);

        // A request from the app's own origin is kept as pending and turns into one Android
        // permission request for both resources.
        PageRequest page = new PageRequest(MainActivity.INDEX_URL, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(page);
        lastScript();
        assertSame(page, activity.pendingPermissionRequest);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        grant("android.permission.RECORD_AUDIO");
        // Result codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so with the
        // microphone granted and the camera refused the page gets only RESOURCE_AUDIO_CAPTURE.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, new int[] {0, -1});
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), List.of(page.granted));
        assertNull(activity.pendingPermissionRequest);

        PageRequest camera = new PageRequest(MainActivity.INDEX_URL, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(camera);
        lastScript();
        // With its only permission refused, the camera request is denied as a whole.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"}, new int[] {-1});
        assertTrue(camera.denied);
    }

    @Test
    public void theFileChooserGetsTheChosenFile() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true keeps the callback; the chooser intent is started for a result.
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.webView, answers::add, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK result with a data URI reaches the callback as a one-element array, and the stored
        // callback is cleared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/photo.png")));
        assertEquals("content://x/photo.png", answers.get(0)[0].toString());
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void theRootIsPaddedByTheSystemBars() {
        // Insets.of takes left, top, right and bottom, so the system bars here are 1, 24, 3 and 48
        // pixels, and the root takes them as its padding.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        activity.root.dispatchApplyWindowInsets(insets);
        assertEquals(24, activity.root.getPaddingTop());
        assertEquals(48, activity.root.getPaddingBottom());
        assertEquals(1, activity.root.getPaddingLeft());
    }
}
