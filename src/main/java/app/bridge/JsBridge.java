/*
 * Exposes native features to the page in the app's WebView: permissions, the tuner, audio and
 * video recording, recording lookup and deletion, purchases and subscriptions, printing, sharing,
 * file saving, backup listing, update downloads and device details. @JavascriptInterface methods
 * run on a WebView background thread, not the UI thread. Work that touches the activity, dialogs
 * or the WebView is therefore wrapped in small task objects and handed to runOnUiThread or
 * webView.post, and slow file work is started on a new Thread. The trailing integer given to each
 * task class picks which of its actions runs. The tuner, recorders, current audio file and billing
 * client live on MainActivity, and these methods read and replace them there.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.media.RecordingImporter;

import com.metrokook.app.MainActivity;
import com.metrokook.app.NativeTuner;
import com.metrokook.app.NativeVideoRecorder;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript interface exposed to the app's WebView.
 */
public final class JsBridge {

    /**
     * The activity whose webView, tuner, billing, audioRecorder, audioFile and videoRecorder
     * fields these methods read and replace; ResultCallbackImpl reaches it back through this
     * field.
     */
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Passes an update status string to window.__mkUpd on the page, if present. */
    public final void sendUpdate(String status) {
        // This method has no @JavascriptInterface annotation, so the page cannot call it. In this
        // class, downloadAndInstall calls it for rejected URLs.
        MainActivity a = activity;
        try {
            // Before the WebView exists there is no page to notify, so the status is dropped.
            if (a.webView == null) {
                return;
            }
            // The && guard makes the script do nothing when the page has not defined
            // window.__mkUpd. The status goes inside the quotes as given, so "error" yields
            // window.__mkUpd&&window.__mkUpd('error').
            String script = "window.__mkUpd&&window.__mkUpd('" + status + "')";
            // WebView calls must run on its thread, so the script is posted as NativeActionTask
            // kind 3, the same path readRecording uses; a failure while posting is swallowed.
            a.webView.post(new NativeActionTask(this, script, 3));
        } catch (Exception ignored) {}
    }

    /** Requests the microphone permission and, if asked, the camera permission when not yet granted. */
    public final void requestRecordPermissions(boolean withCamera) {
        // Runtime permissions start at API 23; below that, grants come with installation and
        // nothing is requested. This method also lacks the annotation and is for native callers
        // only.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        // Only permissions not yet granted are collected, so calling again after a grant shows no
        // dialog.
        ArrayList<String> list = new ArrayList<>();
        MainActivity a = activity;
        if (PermissionHelper.checkAudioPermission(a) != PackageManager.PERMISSION_GRANTED) {
            list.add("android.permission.RECORD_AUDIO");
        }
        if (withCamera && PermissionHelper.checkCameraPermission(a) != PackageManager.PERMISSION_GRANTED) {
            list.add("android.permission.CAMERA");
        }
        // An empty list means everything needed is granted, and no request is made.
        if (!list.isEmpty()) {
            PermissionHelper.requestPermissions(a, list.toArray(new String[0]));
        }
    }

    /**
     * Returns true unconditionally; the page can use these checks to detect the native recorders
     * below.
     */
    @JavascriptInterface
    public boolean isNativeVideoRec() { return true; }

    @JavascriptInterface
    public boolean isNativeAudioRec() { return true; }


    @JavascriptInterface
    public boolean startNativeTuner() {
        // On API 23+ without RECORD_AUDIO, no tuner is created and the page receives false.
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionHelper.checkAudioPermission(activity) != PackageManager.PERMISSION_GRANTED) {
                // Permission missing; the caller receives false.
                return false;
            }
        }
        // The tuner is built once, bound to the current WebView, and kept on the activity, so
        // stopNativeTuner and later starts reuse the same instance.
        if (activity.tuner == null) {
            activity.tuner = new NativeTuner(activity.webView);
        }
        return activity.tuner.start();
    }

    @JavascriptInterface
    public void stopNativeTuner() {
        // Stopping before any start does nothing, because the tuner is still null.
        if (activity.tuner != null) activity.tuner.stop();
    }

    @JavascriptInterface
    public void requestPermissions() {
        // Handled on the UI thread as ProActionTask kind 6; requestPermissionsForVideo uses kind
        // 5.
        activity.runOnUiThread(new ProActionTask(this, 6));
    }

    @JavascriptInterface
    public void requestPermissionsForVideo() {
        activity.runOnUiThread(new ProActionTask(this, 5));
    }



    /**
     * Deletes a class recording by file name. Returns "ok" if any copy of the
     * file was removed, "err" otherwise (including names that do not match
     * the allowed pattern).
     */
    @JavascriptInterface
    public String deleteRecording(String name) {
        // Only names like class_lesson_01.m4a pass: the class_ prefix, 1 to 120 letters, digits or
        // underscores, and one of eight extensions. Slashes and extra dots cannot reach the file
        // lookups. A null name also returns err.
        if (name == null || !name.matches("class_[a-zA-Z0-9_]{1,120}\\.(mp3|m4a|aac|wav|mp4|webm|3gp|ogg)")) return "err";
        try {
            // This is the same RecordingImporter (kind 3) that openClassMedia and readRecording
            // use to find recordings.
            RecordingImporter importer = new RecordingImporter(3, activity);
            File f = importer.getRecordingFile(name);
            // ok starts true only when the app-side copy existed as a regular file and was
            // deleted.
            boolean ok = f.isFile() && f.delete();
            // From API 29 the shared Downloads copy is reachable only through MediaStore, so it is
            // removed by content URI; a delete count above zero counts as success.
            if (Build.VERSION.SDK_INT >= 29) {
                android.net.Uri uri = importer.findRecordingUri(name);
                if (uri != null) {
                    if (activity.getContentResolver().delete(uri, null, null) > 0) ok = true;
                }
            } else {
                // Before API 29 the shared copy is a plain file and is deleted directly.
                if (RecordingImporter.getLegacyRecordingFile(name).delete()) ok = true;
            }
            // ok combines both attempts with OR. For example, an app copy that is missing plus a
            // shared copy that was deleted still yields "ok".
            return ok ? "ok" : "err";
        } catch (Exception e) {
            Log.w("MetroKook", "Could not delete class recording", e);
            // An exception reports err even if the first delete already succeeded; that file stays
            // gone.
            return "err";
        }
    }

    @JavascriptInterface public void showVideoAd() {
        // The ad is posted to the WebView thread as AdTask kind 2. Nothing happens if no WebView
        // is set.
        if (activity.webView != null) activity.webView.post(new AdTask(activity, 2));
    }

    // ===== In-app purchase (Cafe Bazaar) =====
    @JavascriptInterface public void buyPro() {
        // With no billing client, a fixed short toast is shown and no purchase is started.
        if (activity.billing == null) {
            android.widget.Toast.makeText(activity, "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // ProActionTask kind 1 runs the purchase flow on the UI thread.
        activity.runOnUiThread(new ProActionTask(this, 1));
    }
    @JavascriptInterface public void verifyBazaarPurchaseSilent() {
        MainActivity a = activity;
        // With a connected client, the silent check runs as ProActionTask kind 7. Otherwise only
        // connectBilling is called, and this call runs no check.
        if (a.billing != null && a.billing.isConnected()) a.runOnUiThread(new ProActionTask(this, 7));
        else MainActivity.connectBilling(a);
    }
    @JavascriptInterface public void verifyBazaarSubscriptionSilent() {
        MainActivity a = activity;
        // Same shape as verifyBazaarPurchaseSilent, but with ProActionTask kind 3 for
        // subscriptions.
        if (a.billing != null && a.billing.isConnected()) a.runOnUiThread(new ProActionTask(this, 3));
        else MainActivity.connectBilling(a);
    }
    @JavascriptInterface public void restorePurchase() {
        // Without a billing client, the page is answered directly instead of starting a restore.
        if (activity.billing == null) {
            if (activity.webView != null) {
                // toJsString(null) supplies the product-id argument, since no product is involved.
                String productId = MainActivity.toJsString(null);
                // JSONObject.quote turns the fixed message into a quoted, escaped string literal
                // the page script can use as is.
                String message = JSONObject.quote("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0628\u0627\u0632\u0627\u0631 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a");
                activity.webView.post(new PurchaseResultNotifier(activity, productId, message, 0));
            }
            return;
        }
        // ProActionTask kind 0 performs the restore on the UI thread.
        activity.runOnUiThread(new ProActionTask(this, 0));
    }

    /**
     * Pro subscriptions: maps the plan code ("1y", "6m", anything else means
     * three months) to its product id and plan tag.
     */
    @JavascriptInterface public void subscribePro(String plan) {
        MainActivity a = activity;
        if (a.billing == null) {
            android.widget.Toast.makeText(a, "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        String productId;
        String planTag;
        // Examples: "1y" maps to kookplus_sub_1year and sub-1y; "6m" maps to kookplus_sub_6m and
        // sub-6m. null, "3m" and "12m" all fall through to kookplus_sub_3m.
        if ("1y".equals(plan)) {
            productId = "kookplus_sub_1year";
            planTag = "sub-1y";
        } else if ("6m".equals(plan)) {
            productId = "kookplus_sub_6m";
            planTag = "sub-6m";
        } else {
            productId = "kookplus_sub_3m";
            planTag = "sub-3m";
        }
        // UiActionTask kind 0 receives the product id and plan tag on the UI thread.
        a.runOnUiThread(new UiActionTask(this, productId, planTag, 0));
    }

    /** Lets the user pick a zip archive of recordings; MainActivity restores it when it comes. */
    @JavascriptInterface public void importClassMedia() {
        // UiActionTask kind 5 needs no arguments, so both of its slots are null.
        activity.runOnUiThread(new UiActionTask(this, null, null, 5));
    }
    /** Lets the user pick where to save a recording; MainActivity copies it there when the answer comes. */
    @JavascriptInterface public void exportClassMedia(String filename) {
        // The requested file name travels as the first argument of UiActionTask kind 4.
        activity.runOnUiThread(new UiActionTask(this, filename, null, 4));
    }
    /** Opens a recording in another app, as video or as sound. */
    @JavascriptInterface public void openClassMedia(String fileId, boolean playVideo) {
        MainActivity a = activity;
        Uri uri = null;
        try {
            // A lookup that throws is logged and treated like a missing recording, so both cases
            // end in the same message.
            uri = new RecordingImporter(3, a).locateRecording(fileId);
        } catch (Exception e) {
            Log.w("MetroKook", "openClassMedia", e);
        }
        if (uri == null) {
            // The fixed not-found message goes to ScriptOrToastTask kind 1 on the UI thread.
            a.runOnUiThread(new ScriptOrToastTask(a, "ضبط پیدا نشد", 1));
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, playVideo ? "video/*" : "audio/*");
        // NEW_TASK lets the viewer start outside the activity's task. GRANT_READ_URI_PERMISSION
        // lets the receiving app read the content URI.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            a.runOnUiThread(new ScriptOrToastTask(a, "برنامه‌ای برای پخش این ضبط پیدا نشد", 1));
        }
    }
    @JavascriptInterface public String resumeAudioRec() {
        try {
            MediaRecorder mr = activity.audioRecorder;
            // MediaRecorder.resume and pause exist only from API 24. Older devices and a missing
            // recorder both return err, as does any exception thrown by the recorder.
            if (mr == null || Build.VERSION.SDK_INT < 24) return "err";
            mr.resume();
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", "resumeAudioRec", e);
            return "err";
        }
    }
    @JavascriptInterface public String pauseAudioRec() {
        try {
            MediaRecorder mr = activity.audioRecorder;
            // Same checks as resumeAudioRec.
            if (mr == null || Build.VERSION.SDK_INT < 24) return "err";
            mr.pause();   // keeps the same output file; resume appends to it
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", "pauseAudioRec", e);
            return "err";
        }
    }
    @JavascriptInterface public String startAudioRec() {
        MainActivity a = activity;
        // Returns perm without touching any recorder when RECORD_AUDIO is missing.
        if (PermissionHelper.checkAudioPermission(a) != PackageManager.PERMISSION_GRANTED) return "perm";
        try {
            // A recorder left from an earlier start is released first, so only one holds the
            // microphone; the earlier file is left behind unfinished.
            if (a.audioRecorder != null) {
                try { a.audioRecorder.release(); } catch (Exception ignore) {}
                a.audioRecorder = null;
            }
            // Each take gets a fresh cache file named rec_<current millis>.m4a; stopAudioRec later
            // takes it from audioFile.
            a.audioFile = new File(a.getCacheDir(), "rec_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder mr = new MediaRecorder();
            // The recorder is stored on the activity before configuration, so the catch block can
            // release it if any step fails.
            a.audioRecorder = mr;
            // MediaRecorder needs this order: source, then format, then encoder settings, then
            // output file, then prepare, then start. Another order throws IllegalStateException.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // These settings give AAC in an MPEG-4 container at 128 kbit/s and 44.1 kHz, matching
            // the .m4a name.
            mr.setAudioEncodingBitRate(128000);
            mr.setAudioSamplingRate(44100);
            mr.setOutputFile(a.audioFile.getAbsolutePath());
            mr.prepare();
            mr.start();
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", "startAudioRec", e);
            // The half-built recorder is released and cleared, so pause and resume report err; the
            // page gets "err:" plus the exception message.
            try { if (a.audioRecorder != null) a.audioRecorder.release(); } catch (Exception ignore) {}
            a.audioRecorder = null;
            return "err:" + e.getMessage();
        }
    }
    @JavascriptInterface public void stopAudioRec() {
        // Detach the recorder and its file, then finish them on a worker thread.
        MainActivity a = activity;
        final MediaRecorder mr = a.audioRecorder;
        final java.io.File f = a.audioFile;
        // Clearing the fields first lets a new startAudioRec begin while the old recorder is still
        // being finished elsewhere.
        a.audioRecorder = null;
        a.audioFile = null;
        // RecorderTask kind 0 receives the recorder and file; both are null when no recording was
        // running.
        new Thread(new RecorderTask(this, mr, f, 0)).start();
    }
    /** Sends a recording's bytes to window.onRecordingRead(name, base64) off the UI thread; '' when it can't be read. */
    @JavascriptInterface public void readRecording(final String recordingId) {
        // The work runs on its own thread because a whole recording is read and encoded in memory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // data starts empty, so a failed lookup, an unknown id or a read error still ends
                // in one callback.
                String data = "";
                try {
                    Uri uri = new RecordingImporter(3, activity).locateRecording(recordingId);
                    if (uri != null) {
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                            // Long.MAX_VALUE as the limit means the whole stream is copied.
                            RecordingImporter.copyLimited(in, bytes, Long.MAX_VALUE);
                        }
                        // NO_WRAP keeps the Base64 on one line. Base64 characters include no
                        // quotes, so the text fits the single-quoted literal below; every 3 bytes
                        // become 4 characters.
                        data = android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
                    }
                } catch (Exception e) {
                    Log.w("MetroKook", "readRecording", e);
                }
                // The id is escaped through toJsString, while data is inserted directly.
                String script = "if(window.onRecordingRead)window.onRecordingRead(" + MainActivity.toJsString(recordingId) + ",'" + data + "');";
                // Posted to the WebView as NativeActionTask kind 3, the same path sendUpdate uses.
                activity.webView.post(new NativeActionTask(JsBridge.this, script, 3));
            }
        }).start();
    }


    // ───── Native video recording ────────

    @JavascriptInterface public String startVideoRec(String kind) {
        MainActivity a = activity;
        // Both microphone and camera must be granted; otherwise the page gets perm.
        if (PermissionHelper.checkAudioPermission(a) != PackageManager.PERMISSION_GRANTED
                || PermissionHelper.checkCameraPermission(a) != PackageManager.PERMISSION_GRANTED) return "perm";
        NativeVideoRecorder vr = a.videoRecorder;
        // "err:native" means the activity holds no native video recorder.
        if (vr == null) return "err:native";
        // A null kind becomes "user"; any other string is passed through unchanged.
        String facing = (kind == null) ? "user" : kind;
        // "ok" means only that the start was requested; the outcome arrives through
        // ResultCallbackImpl kind 1.
        vr.start(facing, new ResultCallbackImpl(this, 1));
        return "ok";
    }
    @JavascriptInterface public void stopVideoRec() {
        MainActivity a = activity;
        final NativeVideoRecorder vr = a.videoRecorder;
        // With no recorder, ProActionTask kind 2 is posted to the WebView thread instead of
        // stopping anything.
        if (vr == null) {
            final android.webkit.WebView wv = a.webView;
            wv.post(new ProActionTask(this, 2));
            return;
        }
        // The stop result arrives through ResultCallbackImpl kind 2.
        vr.stop(new ResultCallbackImpl(this, 2));
    }
    @JavascriptInterface public String pauseVideoRec() {
        // Both methods return the recorder's own status string, or err when there is no recorder.
        return activity.videoRecorder != null ? activity.videoRecorder.pause() : "err";
    }
    @JavascriptInterface public String resumeVideoRec() {
        return activity.videoRecorder != null ? activity.videoRecorder.resume() : "err";
    }

    // ───── Printing ────────
    @JavascriptInterface public void printHTML(String title, String html) {
        // UiActionTask kind 2 takes the HTML first and the title second, the reverse of this
        // method's parameters.
        activity.runOnUiThread(new UiActionTask(this, html, title, 2));
    }
    @JavascriptInterface public void printPage(String title) {
        // Only the title is passed, as NativeActionTask kind 1 on the UI thread.
        activity.runOnUiThread(new NativeActionTask(this, title, 1));
    }

    // ───── Share + open files ───────────
    @JavascriptInterface
    public void shareFile(String base64Data, String filename, String mime) {
        // Share and open take the same data and differ only in FileSaveTask kind: 1 for share, 2
        // for open.
        activity.runOnUiThread(new FileSaveTask(this, base64Data, filename, mime, 1));
    }
    @JavascriptInterface
    public void openFile(String base64Data, String filename, String mime) {
        activity.runOnUiThread(new FileSaveTask(this, base64Data, filename, mime, 2));
    }

    @JavascriptInterface
    public void shareText(String text, String title) {
        // UiActionTask kind 3 gets the text first and the title second.
        activity.runOnUiThread(new UiActionTask(this, text, title, 3));
    }


    /**
     * Reads a bundled asset and returns its bytes Base64-encoded (no line
     * wrapping), or null if it cannot be read.
     */
    @JavascriptInterface public String readAssetBase64(String relPath) {
        // Assets return as a string, so binary content crosses the bridge as Base64.
        java.io.InputStream in = null;
        try {
            in = activity.getAssets().open(relPath);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // Reads in 8 KB chunks until read stops returning a positive count.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Throwable t) {
            // Catching Throwable means even an OutOfMemoryError on a large asset yields null
            // instead of escaping the bridge call.
            android.util.Log.w("MetroKook", "readAssetBase64 failed: " + relPath, t);
            return null;
        } finally {
            // Closing in finally releases the stream on both the success path and the failure
            // path.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    @JavascriptInterface
    public void saveToDownloads(String base64Data, String filename, String mime) {
        // The save runs on a new thread as FileSaveTask kind 0.
        new Thread(new FileSaveTask(this, base64Data, mime, filename, 0)).start();
    }

    @JavascriptInterface
    public void saveAutoBackup(String jsonString) {
        // NativeActionTask kind 0 writes the backup on a new thread, so the bridge call returns at
        // once.
        new Thread(new NativeActionTask(this, jsonString, 0)).start();
    }

    @JavascriptInterface
    public String listBackups() {
        JSONArray arr = new JSONArray();
        try {
            // From API 29 shared Downloads is listed through MediaStore, because scoped storage
            // limits direct file access there.
            if (Build.VERSION.SDK_INT >= 29) {
                android.net.Uri collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String[] projection = {
                    android.provider.MediaStore.Downloads.DISPLAY_NAME,
                    android.provider.MediaStore.Downloads.DATE_MODIFIED,
                    android.provider.MediaStore.Downloads.SIZE
                };
                // LIKE %metrokook% matches any Downloads path containing metrokook, such as
                // Download/metrokook/. The name prefix is checked separately in the loop.
                String selection = android.provider.MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                String[] selectionArgs = new String[]{"%metrokook%"};
                android.content.ContentResolver resolver = activity.getContentResolver();
                android.database.Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    int nameCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.DISPLAY_NAME);
                    int modCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.DATE_MODIFIED);
                    int sizeCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.SIZE);
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(nameCol);
                        // A name like metrokook-backup-3.json is kept; class_a.m4a in the same
                        // folder is skipped.
                        if (name != null && name.startsWith("metrokook-backup")) {
                            JSONObject obj = new JSONObject();
                            obj.put("name", name);
                            // DATE_MODIFIED is in seconds.
                            obj.put("modified", cursor.getLong(modCol));
                            obj.put("size", cursor.getLong(sizeCol));
                            arr.put(obj);
                        }
                    }
                    cursor.close();
                }
            } else {
                // Before API 29 the Downloads/metrokook folder is read directly.
                java.io.File dir = new java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                    "metrokook");
                java.io.File[] files = dir.listFiles();
                // listFiles returns null for a missing or unreadable folder, which leaves the
                // array empty.
                if (files != null) {
                    for (java.io.File f : files) {
                        String name = f.getName();
                        if (name.startsWith("metrokook-backup")) {
                            JSONObject obj = new JSONObject();
                            obj.put("name", name);
                            // Legacy File API is already ms — divide down to
                            // match the API-29 branch above (which is sec).
                            obj.put("modified", f.lastModified() / 1000L);
                            obj.put("size", f.length());
                            arr.put(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MetroKook", "listBackups", e);
        }
        // An error is logged and the entries gathered so far are still returned, so the page
        // always receives a JSON array, possibly [].
        return arr.toString();
    }

    /**
     * Lists class_* recordings in Downloads/metrokook, shaped like
     * {@link #listBackups()} ([{name, modified(sec), size}]).
     */
    @JavascriptInterface
    public String listClassRecordings() {
        JSONArray arr = new JSONArray();
        try {
            // Same two-path listing as listBackups, filtered on the class_ prefix instead.
            if (Build.VERSION.SDK_INT >= 29) {
                android.net.Uri collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String[] projection = {
                    android.provider.MediaStore.Downloads.DISPLAY_NAME,
                    android.provider.MediaStore.Downloads.DATE_MODIFIED,
                    android.provider.MediaStore.Downloads.SIZE
                };
                String selection = android.provider.MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
                String[] selectionArgs = new String[]{"%metrokook%"};
                android.content.ContentResolver resolver = activity.getContentResolver();
                android.database.Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    int nameCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.DISPLAY_NAME);
                    int modCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.DATE_MODIFIED);
                    int sizeCol = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.SIZE);
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(nameCol);
                        // For example, class_lesson1.mp4 is listed and metrokook-backup.json is
                        // not.
                        if (name != null && name.startsWith("class_")) {
                            JSONObject obj = new JSONObject();
                            obj.put("name", name);
                            obj.put("modified", cursor.getLong(modCol));
                            obj.put("size", cursor.getLong(sizeCol));
                            arr.put(obj);
                        }
                    }
                    cursor.close();
                }
            } else {
                java.io.File dir = new java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                    "metrokook");
                java.io.File[] files = dir.listFiles();
                if (files != null) {
                    for (java.io.File f : files) {
                        String name = f.getName();
                        if (name.startsWith("class_")) {
                            JSONObject obj = new JSONObject();
                            obj.put("name", name);
                            // Milliseconds are divided by 1000 here as well, so both branches
                            // report seconds.
                            obj.put("modified", f.lastModified() / 1000L);
                            obj.put("size", f.length());
                            arr.put(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MetroKook", "listClassRecordings", e);
        }
        // After an error, the entries collected before it are still returned.
        return arr.toString();
    }

    /**
     * Starts an update download only for https URLs without user info on the
     * update host; any other URL reports "error" to the page.
     */
    @JavascriptInterface
    public void downloadAndInstall(String url, String version) {
        // A null URL is dropped without the error status that other rejected URLs get.
        if (url == null) return;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if ("https".equals(uri.getScheme()) && host != null && uri.getUserInfo() == null
                && ("updates.example".equals(host) || host.endsWith(".updates.example"))) {
            // UiActionTask kind 1 gets the URL and version on the UI thread.
            activity.runOnUiThread(new UiActionTask(this, url, version, 1));
            return;
        }
        // Every rejected non-null URL ends here, reporting error through window.__mkUpd.
        sendUpdate("error");
    }

    @JavascriptInterface
    public void openUrl(String url) {
        if (url == null) return;
        // The URL is passed unchanged to NativeActionTask kind 2 on the UI thread.
        activity.runOnUiThread(new NativeActionTask(this, url, 2));
    }

    @JavascriptInterface
    public void openSettings() {
        // ProActionTask kind 4 runs on the UI thread.
        activity.runOnUiThread(new ProActionTask(this, 4));
    }

    @JavascriptInterface
    public String getVersionName() {
        // Fixed values, returned as written rather than read from the package manager.
        return "2.2";
    }

    @JavascriptInterface
    public int getVersionCode() {
        return 100070;
    }

    // ===== Android ID / device fingerprint =====
    @JavascriptInterface public String getAndroidId() {
        try {
            String id = android.provider.Settings.Secure.getString(
                activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A null id, an empty id or any exception all yield noid.
            if (id != null && !id.isEmpty()) return id;
        } catch (Exception ignored) {}
        return "noid";
    }

    @JavascriptInterface public String getDeviceFingerprint() {
        try {
            String id = android.provider.Settings.Secure.getString(
                activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) id = "noid";
            // The four parts are joined with colons; a device without an id gives noid followed by
            // manufacturer, model and brand.
            return id + ":" + android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":" + android.os.Build.BRAND;
        } catch (Exception e) {
            // If reading the setting throws, the fallback: prefix marks a value that carries only
            // the model.
            return "fallback:" + android.os.Build.MODEL;
        }
    }

    // ===== Installer package =====
    @JavascriptInterface
    public String getInstaller() {
        // Returns the package name of the app that installed this one,
        // or "" if it is unknown.
        Context ctx = activity;
        try {
            String pkg = ctx.getPackageName();
            // From API 30 the installer comes from InstallSourceInfo, replacing the older
            // getInstallerPackageName; both paths turn null into an empty string.
            if (Build.VERSION.SDK_INT >= 30) {
                android.content.pm.InstallSourceInfo isi = ctx.getPackageManager().getInstallSourceInfo(pkg);
                String v = (isi != null) ? isi.getInstallingPackageName() : null;
                return (v != null) ? v : "";
            } else {
                String v = ctx.getPackageManager().getInstallerPackageName(pkg);
                return (v != null) ? v : "";
            }
        } catch (Throwable ignored) {}
        return "";
    }

    // ===== Banner ads: not supported, all calls are no-ops =====
    @JavascriptInterface public void setZone(String zone)              {}
    /**
     * The methods exist, with empty bodies, so the page's banner calls find a method and do
     * nothing.
     */
    @JavascriptInterface public void placeBannerAt(int l, int t, int w, int h, String id) {}
    @JavascriptInterface public void hideBanner()                      {}

    /**
     * Vibrates the device.
     * Uses the modern VibratorManager on API 31+ and VibrationEffect on 26+,
     * with full fallback to the legacy Vibrator.vibrate(int) path.
     * All failures are caught so the bridge call never throws.
     */
    @JavascriptInterface public void vibrate(int millis) {
        // Defensive: must never throw.
        if (millis <= 0) return;
        try {
            final int sdk = android.os.Build.VERSION.SDK_INT;
            android.os.Vibrator vib;
            // From API 31 the default vibrator is obtained through VibratorManager; earlier
            // versions get Vibrator directly.
            if (sdk >= 31) {
                android.os.VibratorManager manager = (android.os.VibratorManager)
                        activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = (manager != null) ? manager.getDefaultVibrator() : null;
            } else {
                //noinspection deprecation
                vib = (android.os.Vibrator)
                        activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // No service or no vibrator hardware ends the call quietly.
            if (vib == null || !vib.hasVibrator()) return;

            if (sdk >= android.os.Build.VERSION_CODES.O) {
                // VibrationEffect needs API 26.
                vib.vibrate(AndroidCompat.vibrationEffect(millis));
            } else {
                //noinspection deprecation
                vib.vibrate(millis);
            }
        } catch (Throwable t) {
            // Failures are only logged, so the page sees a normal return.
            Log.w("MetroKook", "vibrate failed", t);
        }
    }

}
