/*
 * Exposes native Android features to JavaScript running in the activity's WebView: app and device
 * info, audio recording, a native tuner, vibration, file save, list, read and delete in the public
 * Downloads subfolder, sharing, printing and in-app billing. Methods tagged @JavascriptInterface
 * are called from the WebView's own bridge thread, so any UI or WebView work is handed off through
 * runOnUiThread or webView.post, and file work goes to a new Thread. Those hand-offs use task
 * objects (ScriptRunnable, ProTask, WebActionTask, FileActionTask, AdRunnable) picked by a numeric
 * mode argument. All mutable state lives on the MainActivity fields webView, billing, recorder,
 * recordingFile and nativeTuner. Recording follows the order startAudioRec, then optional
 * pauseAudioRec or resumeAudioRec, then stopAudioRec.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.metrokook.app.MainActivity;
import com.metrokook.app.NativeTuner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript interface exposed to the app's WebView.
 */
public final class WebAppBridge {

    /**
     * The owning activity; every method reads its shared state through this reference, which is
     * set once in the constructor.
     */
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    // Public Downloads/metrokook folder.
    public static File getAppDownloadDir() {
        // Both the pre-Android 10 listing branches and deleteRecording build paths from this
        // folder; it is not created here, so listFiles can return null when it does not exist yet.
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "metrokook");
    }

    /**
     * Builds a JavaScript call that first checks that window.__mkUpd exists, so a page that has
     * not defined it ignores the update. The payload is placed between single quotes as is, so
     * callers must pass text without an unescaped quote or backslash.
     */
    public final void notifyWebUpdate(String payload) {
        MainActivity a = activity;
        try {
            if (a.webView == null) {
                return;
            }
            final String js = "window.__mkUpd&&window.__mkUpd('" + payload + "')";
            // Posting to the WebView runs the script on the thread that owns the WebView rather
            // than the caller's thread.
            a.webView.post(new ScriptRunnable(this, js, 5));
        } catch (Exception ignored) { /* activity not ready */ }
    }

    @JavascriptInterface public boolean isNativeAudioRec() {
        return true;
    }

    @JavascriptInterface public String getVersionName() {
        return "2.13";
    }

    @JavascriptInterface public int getVersionCode() {
        // This is a fixed value returned to the page, not read from the package manager, so it
        // must be kept in step with the build's own version code.
        return 100064;
    }

    @JavascriptInterface
    public String getInstaller() {
        Context ctx = activity;
        try {
            String pkg = ctx.getPackageName();
            // Android 11 and later use getInstallSourceInfo, and older releases fall back to
            // getInstallerPackageName. Either way an unknown installer, a missing package or any
            // Throwable yields an empty string, never null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = ctx.getPackageManager().getInstallSourceInfo(pkg);
                String src = info != null ? info.getInstallingPackageName() : null;
                return src != null ? src : "";
            }
            String src = ctx.getPackageManager().getInstallerPackageName(pkg);
            return src != null ? src : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * These three banner calls do nothing, so pages that still call them keep working without
     * effect.
     */
    @JavascriptInterface public void placeBannerAt(int l, int t, int r, int b, String type) {}
    @JavascriptInterface public void setZone(String s) {}
    @JavascriptInterface public void hideBanner() {}

    @JavascriptInterface
    public void showVideoAd() {
        MainActivity a = activity;
        // With no WebView there is nowhere to show the ad, so the call is silently dropped.
        if (a.webView != null) {
            a.webView.post(new AdRunnable(a, 2));
        }
    }

    @JavascriptInterface public void requestPermissionsForVideo() {
        // Permission requests need the UI thread; the mode numbers choose what ProTask does and
        // must match its handling.
        activity.runOnUiThread(new ProTask(this, 4));
    }

    @JavascriptInterface public void requestPermissions() {
        activity.runOnUiThread(new ProTask(this, 5));
    }

    @JavascriptInterface
    public void restorePurchase() {
        MainActivity a = activity;
        // Without a billing client the page still gets a result: purchaseResultJs(null) builds the
        // failure script and JSONObject.quote turns the localized message into a valid quoted
        // JavaScript string before both are posted.
        if (a.billing == null) {
            if (a.webView != null) {
                final String js = MainActivity.purchaseResultJs(null);
                final String err = JSONObject.quote("اتصال به بازار آماده نیست");
                a.webView.post(new PurchaseRunnable(a, js, err, 0));
            }
            return;
        }
        a.runOnUiThread(new ProTask(this, 0));
    }

    @JavascriptInterface
    public void buyPro() {
        MainActivity a = activity;
        // Unlike restorePurchase, no script result goes back to the page here; the user only sees
        // a short toast.
        if (a.billing == null) {
            Toast.makeText(
                    a,
                    "اتصال به فروشگاه آماده نیست",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        a.runOnUiThread(new ProTask(this, 1));
    }

    @JavascriptInterface
    public void verifyBazaarSubscriptionSilent() {
        MainActivity a = activity;
        // The silent checks need a client that is both present and connected. A client that exists
        // but is disconnected is reported through onBillingUnavailable, the same as a missing one.
        if (a.billing != null && a.billing.isConnected()) {
            a.runOnUiThread(new ProTask(this, 2));
        } else MainActivity.onBillingUnavailable(a);
    }

    @JavascriptInterface
    public void verifyBazaarPurchaseSilent() {
        MainActivity a = activity;
        if (a.billing != null && a.billing.isConnected()) {
            a.runOnUiThread(new ProTask(this, 6));
        } else MainActivity.onBillingUnavailable(a);
    }

    @JavascriptInterface
    public void printPage(final String title) {
        activity.runOnUiThread(new ScriptRunnable(this, title, 2));
    }

    @JavascriptInterface
    public void openUrl(final String url) {
        // A null URL is dropped here, but an empty string is still passed on to the UI task.
        if (url == null) {
            return;
        }
        activity.runOnUiThread(new ScriptRunnable(this, url, 3));
    }

    @JavascriptInterface public void openSettings() {
        activity.runOnUiThread(new ProTask(this, 3));
    }

    @JavascriptInterface public String getDeviceFingerprint() {
        // The result has the form androidId:manufacturer:model:brand, for example
        // abc123:Acme:Model1:acme. A null or empty ANDROID_ID becomes noid, and any exception
        // gives fallback:model instead.
        try {
            String id =
                    Settings.Secure.getString(
                            activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) {
                id = "noid";
            }
            return id
                    + ":"
                    + Build.MANUFACTURER
                    + ":"
                    + Build.MODEL
                    + ":"
                    + Build.BRAND;
        } catch (Exception e) {
            return "fallback:" + Build.MODEL;
        }
    }

    @JavascriptInterface public String getAndroidId() {
        try {
            final String id =
                    Settings.Secure.getString(
                            activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
            // Returns the same ID part used in getDeviceFingerprint, with the same noid substitute
            // for a null or empty value.
            return id != null && !id.isEmpty() ? id : "noid";
        } catch (Exception e) {
            return "noid";
        }
    }

    @JavascriptInterface public String startAudioRec() {
        MainActivity a = activity;
        // The result is a status string the page must parse: perm when the microphone permission
        // is missing, ok when recording started, or err: followed by the exception message.
        if (PermissionHelper.checkAudioPermission(a) != PackageManager.PERMISSION_GRANTED) {
            return "perm";
        }
        try {
            // Any earlier recorder is released first so two recorders never hold the microphone at
            // once. Release errors are ignored because the old instance is discarded anyway.
            if (a.recorder != null) {
                try {
                    a.recorder.release();
                } catch (Exception e) {
                }
                a.recorder = null;
            }
            // Each take gets a new cache file named by the current time in milliseconds, so
            // back-to-back recordings do not overwrite each other.
            a.recordingFile = new File(a.getCacheDir(), "rec_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder r = new MediaRecorder();
            a.recorder = r;
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start. Calling out of order throws, which
            // lands in the catch below. The settings give 128 kbps AAC at 44.1 kHz in an MPEG-4
            // container.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioEncodingBitRate(128000);
            r.setAudioSamplingRate(44100);
            r.setOutputFile(a.recordingFile.getAbsolutePath());
            r.prepare();
            r.start();
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", "startAudioRec", e);
            try {
                // On failure the half-built recorder is released and cleared so pause, resume and
                // stop see no active recording.
                if (a.recorder != null) {
                    a.recorder.release();
                }
            } catch (Exception ex) {
            }
            a.recorder = null;
            return "err:" + e.getMessage();
        }
    }

    @JavascriptInterface
    public void stopAudioRec() {
        MainActivity a = activity;
        // Both fields are taken and cleared before any work, so a repeated stop call or a new
        // start cannot touch this recorder or file again.
        MediaRecorder r = a.recorder;
        a.recorder = null;
        File f = a.recordingFile;
        a.recordingFile = null;
        String b64 = "";
        try {
            if (r != null) {
                try {
                    // stop throws when almost no audio was captured; it is ignored so that release
                    // still runs.
                    r.stop();
                } catch (Exception e) {
                }
                r.release();
            }
            if (f != null && f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of file, which ends the loop; each chunk of up to 8192
                // bytes is appended in order.
                while ((n = fis.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                fis.close();
                b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                // The temporary file is removed once its bytes are encoded.
                f.delete();
            }
        } catch (Exception e) {
            Log.e("MetroKook", "stopAudioRec", e);
        }
        // The result is posted even when b64 is still empty (no recorder, no file or an error), so
        // the page gets a callback either way.
        a.webView.post(new ScriptRunnable(this, b64, 0));
    }

    @JavascriptInterface public String pauseAudioRec() {
        try {
            MediaRecorder r = activity.recorder;
            // MediaRecorder pause and resume exist only from Android 7.0, so older releases, like
            // a missing recorder, return err.
            if (r == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return "err";
            }
            r.pause();
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", "pauseAudioRec", e);
            return "err";
        }
    }

    @JavascriptInterface public String resumeAudioRec() {
        try {
            MediaRecorder r = activity.recorder;
            if (r == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return "err";
            }
            r.resume();
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", "resumeAudioRec", e);
            return "err";
        }
    }

    @JavascriptInterface public boolean startNativeTuner() {
        // Runtime permissions exist only from Android 6.0, so older releases skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.checkAudioPermission(activity) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        MainActivity a = activity;
        // The tuner is created lazily with the current WebView and reused by later calls;
        // stopNativeTuner stops it but keeps the instance.
        if (a.nativeTuner == null) {
            a.nativeTuner = new NativeTuner(a.webView);
        }
        return a.nativeTuner.start();
    }

    @JavascriptInterface public void stopNativeTuner() {
        if (activity.nativeTuner != null) {
            activity.nativeTuner.stop();
        }
    }

    @JavascriptInterface
    public void vibrate(int durationMs) {
        // Zero or negative durations return at once without touching the vibrator service.
        if (durationMs <= 0) {
            return;
        }
        try {
            int sdk = Build.VERSION.SDK_INT;
            Context ctx = activity;
            Vibrator v;
            // Android 12 and later get the default vibrator from VibratorManager, and older
            // releases use the VIBRATOR_SERVICE directly. A missing service or a device without a
            // vibrator ends the call quietly.
            if (sdk >= Build.VERSION_CODES.S) {
                VibratorManager vm =
                        (VibratorManager)
                                ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) {
                return;
            }
            // Android 8.0 and later need a VibrationEffect; older releases use the deprecated
            // millisecond overload, with the int widened to long.
            if (sdk >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffects.oneShot(durationMs));
            } else {
                @SuppressWarnings("deprecation")
                long ms = durationMs;
                v.vibrate(ms);
            }
        } catch (Throwable t) {
            Log.w("MetroKook", "vibrate failed", t);
        }
    }

    @JavascriptInterface public void printHTML(final String title, final String html) {
        activity.runOnUiThread(new WebActionTask(this, html, title, 2));
    }

    @JavascriptInterface public void shareText(final String text, final String title) {
        activity.runOnUiThread(new WebActionTask(this, text, title, 3));
    }

    @JavascriptInterface public void downloadAndInstall(final String url, final String version) {
        // A null or empty URL is ignored; the version string is passed along unchecked.
        if (url != null && !url.isEmpty()) {
            activity.runOnUiThread(new WebActionTask(this, url, version, 1));
        }
    }

    @JavascriptInterface
    public void saveToDownloads(final String base64Data, final String filename, final String mime) {
        // Decoding and writing the file runs on a new thread, away from both the bridge thread and
        // the UI thread.
        new Thread(new FileActionTask(this, base64Data, mime, filename, 0)).start();
    }

    @JavascriptInterface
    public void saveAutoBackup(final String raw) {
        new Thread(new ScriptRunnable(this, raw, 1)).start();
    }

    /**
     * Returns a JSON array string of objects with name, modified and size. Entries found before an
     * exception are kept, and on no match the result is [].
     */
    @JavascriptInterface
    public String listBackups() {
        JSONArray arr = new JSONArray();
        try {
            // On Android 10 and later the files are found through MediaStore by a relative path
            // containing the folder name and then filtered by prefix. Older releases list the
            // folder on disk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String[] proj = {
                        MediaStore.Downloads.DISPLAY_NAME,
                        MediaStore.Downloads.DATE_MODIFIED,
                        MediaStore.Downloads.SIZE
                };
                String sel = MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                String[] args = {"%metrokook%"};
                Cursor c = activity.getContentResolver().query(uri, proj, sel, args, null);
                if (c != null) {
                    int ni = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                    int mi = c.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED);
                    int si = c.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
                    while (c.moveToNext()) {
                        String name = c.getString(ni);
                        if (name != null && name.startsWith("metrokook-backup")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            // MediaStore DATE_MODIFIED is already in seconds.
                            o.put("modified", c.getLong(mi));
                            o.put("size", c.getLong(si));
                            arr.put(o);
                        }
                    }
                    c.close();
                }
            } else {
                File dir = getAppDownloadDir();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String name = f.getName();
                        if (name.startsWith("metrokook-backup")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            // lastModified is in milliseconds, so dividing by 1000 matches the
                            // MediaStore branch; for example 1700000000123 becomes 1700000000.
                            o.put("modified", f.lastModified() / 1000L);
                            o.put("size", f.length());
                            arr.put(o);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MetroKook", "listBackups", e);
        }
        return arr.toString();
    }

    @JavascriptInterface
    public String listClassRecordings() {
        JSONArray arr = new JSONArray();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Query MediaStore for files whose relative path contains "metrokook".
                Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String[] proj = {
                        MediaStore.Downloads.DISPLAY_NAME,
                        MediaStore.Downloads.DATE_MODIFIED,
                        MediaStore.Downloads.SIZE
                };
                String sel = MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                String[] args = {"%metrokook%"};
                Cursor c = activity.getContentResolver().query(uri, proj, sel, args, null);
                if (c != null) {
                    int ni = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                    int mi = c.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED);
                    int si = c.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
                    while (c.moveToNext()) {
                        String name = c.getString(ni);
                        if (name != null && name.startsWith("class_")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("modified", c.getLong(mi));
                            o.put("size", c.getLong(si));
                            arr.put(o);
                        }
                    }
                    c.close();
                }
            } else {
                File dir = getAppDownloadDir();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String name = f.getName();
                        if (name.startsWith("class_")) {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("modified", f.lastModified() / 1000L);
                            o.put("size", f.length());
                            arr.put(o);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MetroKook", "listClassRecordings", e);
        }
        return arr.toString();
    }

    @JavascriptInterface
    public void readRecording(final String filename) {
        // The read runs on a new thread; its result reaches the page through ScriptRunnable, not
        // through a return value.
        new Thread(new ScriptRunnable(this, filename, 4)).start();
    }

    @JavascriptInterface
    public String deleteRecording(String filename) {
        try {
            // Only names starting with class_ can be deleted; any other name, including null,
            // returns err.
            if (filename != null && filename.startsWith("class_")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    String sel =
                            MediaStore.Downloads.DISPLAY_NAME
                            + " = ? AND "
                            + MediaStore.Downloads.RELATIVE_PATH
                            + " LIKE ?";
                    String[] args = {filename, "%metrokook%"};
                    // Deletes rows whose display name matches exactly inside a matching relative
                    // path; ok requires at least one deleted row.
                    int deleted =
                            activity.getContentResolver().delete(uri, sel, args);
                    if (deleted > 0) {
                        return "ok";
                    }
                } else {
                    File dir = getAppDownloadDir();
                    File f = new File(dir, filename);
                    // Comparing canonical paths keeps deletion inside the folder. For example
                    // class_/../../x resolves above the folder, fails the prefix test and returns
                    // err.
                    String base = dir.getCanonicalPath() + File.separator;
                    if (f.getCanonicalPath().startsWith(base) && f.exists() && f.delete()) {
                        return "ok";
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MetroKook", "deleteRecording", e);
        }
        return "err";
    }

    @JavascriptInterface
    public void openFile(String base64Data, String filename, String mime) {
        // Opening and sharing both run on the UI thread through FileActionTask, with mode 2 for
        // open and mode 1 for share.
        activity.runOnUiThread(new FileActionTask(this, base64Data, mime, filename, 2));
    }

    @JavascriptInterface
    public void shareFile(String base64Data, String filename, String mime) {
        activity.runOnUiThread(new FileActionTask(this, base64Data, mime, filename, 1));
    }

    @JavascriptInterface
    public void subscribePro(final String which) {
        MainActivity a = activity;
        if (a.billing == null) {
            Toast.makeText(
                    a,
                    "اتصال به فروشگاه آماده نیست",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String sku;
        String tag;
        // The plan key maps 1y to the yearly SKU and 6m to the six-month SKU. Any other value,
        // including null, falls back to the three-month SKU, and the tag travels with it to
        // WebActionTask.
        if ("1y".equals(which)) {
            sku = "kookplus_sub_1year";
            tag = "sub-1y";
        } else if ("6m".equals(which)) {
            sku = "kookplus_sub_6m";
            tag = "sub-6m";
        } else {
            sku = "kookplus_sub_3m";
            tag = "sub-3m";
        }
        a.runOnUiThread(new WebActionTask(this, sku, tag, 0));
    }

    /**
     * Returns the asset's bytes as Base64 with no line breaks, or null when the asset is missing
     * or cannot be read. The finally block closes the stream on both paths.
     */
    @JavascriptInterface
    public String readAssetBase64(final String relativePath) {
        InputStream in = null;
        try {
            in = activity.getAssets().open(relativePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.w("MetroKook", "readAssetBase64 failed: " + relativePath, t);
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
        }
    }

    public final void requestMissingPermissions(boolean wantCamera) {
        // Below Android 6.0 permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Audio is checked on every call, and camera only when wantCamera is true. The system
        // request is made only when at least one permission is missing, so no empty request is
        // sent.
        List<String> need = new ArrayList<>();
        MainActivity a = activity;
        if (PermissionHelper.checkAudioPermission(a) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.RECORD_AUDIO);
        }
        if (wantCamera && PermissionHelper.checkCameraPermission(a) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.CAMERA);
        }
        if (!need.isEmpty()) {
            PermissionHelper.requestPermissions(a, need.toArray(new String[0]));
        }
    }
}
