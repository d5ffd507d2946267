/*
 * Runs one UI-side action per instance, chosen by an int code with two strings whose meaning
 * depends on it. It can start a subscription purchase, download and install an update, print
 * supplied HTML, launch document pickers for recording export or import, or share text. The update
 * path ties the other classes together: it enqueues a DownloadManager request, registers a
 * DownloadCompleteReceiver for completion, and starts a DownloadProgressPoller on the main looper.
 * The print path hands an off-screen WebView to PrintPageClient and keeps it in
 * MainActivity.printWebView.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.metrokook.app.MainActivity;

import java.io.File;

public final class UiActionTask implements Runnable {
    public final JsBridge host;

    public final int action; // 0 = subscribe, 1 = update install, 2 = print, 3 = share, 4 = export recording, 5 = import recordings
    public final String value;
    /**
     * Second argument: listener argument for subscribe, version label for the update title, print
     * job title, or share subject.
     */
    public final String extra;

    public UiActionTask(JsBridge host, String value, String extra, int action) {
        super();
        this.action = action;
        this.host = host;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (action) {
        case 0: {
            JsBridge host = this.host;
            MainActivity activity = host.activity;
            // value is passed as the subscription argument, and failures go to a
            // BillingFailureListener built with extra.
            activity.billing.subscribePro(activity, activity.getActivityResultRegistry(),
                    value, new BillingFailureListener(host, extra, 1));
            return;
        }
        case 1: {
            // downloads the update APK and hands it to the installer once complete
            JsBridge host = this.host;
            String url = value;
            int sdkInt3 = Build.VERSION.SDK_INT;
            MainActivity activity2 = host.activity;

            label1:
            {
                try {
                    // On API 26 and above the app must hold the user's install-unknown-apps
                    // permission; without it "need_perm" is sent and control leaves the labelled
                    // block to open the settings screen.
                    if (sdkInt3 >= 26 && !activity2.getPackageManager().canRequestPackageInstalls()) {
                        host.sendUpdate("need_perm");
                        break label1;
                    }
                    // Clears an earlier update.apk at the path that both the request and the
                    // receiver use.
                    File file = new File(activity2.getExternalFilesDir(null), "updates/update.apk");
                    if (file.exists()) {
                        file.delete();
                    }
                    DownloadManager manager = (DownloadManager) activity2.getSystemService("download");
                    if (manager == null) {
                        host.sendUpdate("error");
                        return;
                    }
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    String version = this.extra;
                    // Title is a fixed string, followed by a space and the version when one is
                    // given.
                    request.setTitle("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc" + (version != null && !version.isEmpty() ? " ".concat(version) : ""));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    // Must name the same path as file above, because the receiver verifies and
                    // installs that File.
                    request.setDestinationInExternalFilesDir(activity2, null, "updates/update.apk");
                    request.setMimeType("application/vnd.android.package-archive");
                    long downloadId = manager.enqueue(request);
                    host.sendUpdate("start");
                    // The receiver filters broadcasts by this downloadId, so it is created only
                    // after enqueue returns it.
                    DownloadCompleteReceiver downloadCompleteReceiver = new DownloadCompleteReceiver(host, downloadId, manager, file);
                    IntentFilter intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
                    // API 33 and above register through AndroidCompat.registerReceiver; older
                    // levels use the plain call.
                    if (sdkInt3 >= 33) {
                        AndroidCompat.registerReceiver(activity2, downloadCompleteReceiver, intentFilter);
                    } else {
                        activity2.registerReceiver(downloadCompleteReceiver, intentFilter);
                    }
                    Handler handler = new Handler(Looper.getMainLooper());

                    // The first poll runs 500 ms after enqueue on the main thread and then
                    // reschedules itself.
                    handler.postDelayed(new DownloadProgressPoller(host, manager, downloadId, handler), 500L);
                    return;
                } catch (Exception exception0) {
                    Log.e("MetroKook", "downloadAndInstall failed", exception0);
                    host.sendUpdate("error");
                    return;
                }
            }
            // ask the user to allow installs from this app
            try {
                // Opens this app's install-sources settings page; if that fails, the general page
                // without a package URI is tried, and a second failure is ignored.
                Intent intent0 = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity2.getPackageName()));
                intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity2.startActivity(intent0);
                return;
            } catch (Exception exception2) {
                try {
                    activity2.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception exception3) {
                }
                return;
            }
        }
        case 2: {
            // loads the HTML into an off-screen WebView and prints it once loaded
            String html = this.value;
            JsBridge host = this.host;
            MainActivity mainActivity4 = host.activity;
            String title = this.extra;
            try {
                // Destroys a print view left from an earlier call before creating a new one, so at
                // most one is held.
                if (mainActivity4.printWebView != null) {
                    try {
                        mainActivity4.printWebView.destroy();
                    } catch (Throwable throwable) {
                    }
                    mainActivity4.printWebView = null;
                }
                WebView webView10 = new WebView(mainActivity4);
                mainActivity4.printWebView = webView10;
                String jobName = title == null || title.isEmpty() ? "MetroKook" : title;
                // JavaScript is off in the print view; wide viewport and overview mode make the
                // page lay out and fit as a whole.
                webView10.getSettings().setJavaScriptEnabled(false);
                webView10.getSettings().setLoadWithOverviewMode(true);
                webView10.getSettings().setUseWideViewPort(true);
                // The client must be set before loading, since printing starts from its
                // onPageFinished.
                webView10.setWebViewClient(new PrintPageClient(host, jobName));
                // The asset base URL lets relative references in the HTML resolve against the
                // app's assets.
                webView10.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            } catch (Exception exception4) {
                Log.e("MetroKook", "printHTML failed", exception4);
            }
            return;
        }
        case 4: {
            // asks where to save the recording; the answer comes to MainActivity with request code 3
            MainActivity activity = host.activity;
            // The requested name is stored in pendingExportName for MainActivity to read when the
            // result arrives.
            activity.pendingExportName = value;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(value != null && value.endsWith(".mp4") ? "video/mp4" : "*/*");
            intent.putExtra(Intent.EXTRA_TITLE, value);
            activity.startActivityForResult(intent, 3);
            return;
        }
        case 5: {
            // asks for an archive of recordings; the answer comes to MainActivity with request code 4
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            // Only zip documents are offered in the picker.
            intent.setType("application/zip");
            host.activity.startActivityForResult(intent, 4);
            return;
        }
        default: {
            // shares text through the system chooser
            String text = value;
            String subject = extra;
            Context context = host.activity;
            try {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // A null text becomes an empty string; the subject is added only when it is
                // non-empty.
                intent.putExtra("android.intent.extra.TEXT", text != null ? text : "");
                if (subject != null && !subject.isEmpty()) {
                    intent.putExtra("android.intent.extra.SUBJECT", subject);
                }
                context.startActivity(Intent.createChooser(intent, "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc"));
                Log.i("MetroKook", "shareText launched chooser (" + (text != null ? text.length() : 0) + " chars)");
            } catch (Exception exception8) {
                Log.e("MetroKook", "shareText failed", exception8);
                // On failure a long toast shows a fixed prefix followed by the exception message.
                Toast.makeText(context,
                        "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc: "
                        + exception8.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
        }
    }
}
