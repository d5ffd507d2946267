/*
 * Writes base64 data passed over the bridge to storage and acts on it, choosing one of three paths
 * by action. It can save into a public metrokook folder, or write into the app cache's shared
 * folder and then launch either a send chooser or a view chooser through a FileProvider URI. The
 * meaning of the mimeType and name fields differs between the save path and the other two. The
 * save path reports its outcome through SaveResultNotifier instances, or MainThreadTask on
 * failure, while the share and open paths only log failures.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.metrokook.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileSaveTask implements Runnable {
    public final JsBridge host;

    // 0 = save to downloads (data, mimeType, name); otherwise share or open (data, file name, mime type)
    public final int action; // 0 = SaveToDownloads, 1 = ShareFile, 2 = OpenFile
    public final String data;
    public final String mimeType;
    public final String name;

    public FileSaveTask(JsBridge host, String data, String mimeType, String name, int action) {
        super();
        this.action = action;
        this.host = host;
        this.data = data;
        this.mimeType = mimeType;
        this.name = name;
    }

    /**
     * Builds dir/fileName and rejects it if its canonical path is not under dir, so a name like
     * "../x" throws IOException. Canonical paths resolve ".." and symlinks before the prefix test.
     * The trailing separator stops a sibling such as "shared2" from passing as inside "shared". A
     * null name throws NullPointerException from the File constructor, which the callers' catch
     * blocks absorb.
     */
    private static File resolveInside(File dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    @Override
    public final void run() {
        switch (action) {
        case 0: {
            // videos go to Movies/metrokook, everything else to Download/metrokook
            JsBridge host = this.host;
            MainActivity mainActivity0 = host.activity;
            Throwable throwable0;
            try {
                // Malformed base64 throws IllegalArgumentException, which lands in the catch below
                // and is reported as a failure.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                String mime = mimeType;
                if (mime == null || mime.isEmpty()) {
                    mime = "application/octet-stream";
                }
                boolean isVideo = mime.startsWith("video/");
                boolean ret = true;
                // From API 29 the bytes go through a MediaStore insert with relative_path; older
                // levels write a file directly under the public directory.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues contentValues5 = new ContentValues();
                    contentValues5.put("_display_name", name);
                    contentValues5.put("mime_type", mime);
                    if (isVideo) {
                        contentValues5.put("relative_path", Environment.DIRECTORY_MOVIES + "/metrokook");
                        // A null insert result or a null output stream marks the save failed
                        // without throwing.
                        Uri uri3 = mainActivity0.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues5);
                        if (uri3 != null) {
                            try (OutputStream os = mainActivity0.getContentResolver().openOutputStream(uri3)) {
                                if (os != null) {
                                    os.write(bytes);
                                    os.flush();
                                } else {
                                    ret = false;
                                }
                            }
                        } else {
                            ret = false;
                        }
                    } else {
                        contentValues5.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/metrokook");
                        Uri uri3 = mainActivity0.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues5);
                        if (uri3 != null) {
                            try (OutputStream os = mainActivity0.getContentResolver().openOutputStream(uri3)) {
                                if (os != null) {
                                    os.write(bytes);
                                    os.flush();
                                } else {
                                    ret = false;
                                }
                            }
                        } else {
                            ret = false;
                        }
                    }
                } else {
                    File file0 = new File(Environment.getExternalStoragePublicDirectory(isVideo
                            ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS), "metrokook");
                    if (!file0.exists()) {
                        file0.mkdirs();
                    }
                    // The name is checked to stay inside the metrokook folder before the file is
                    // opened.
                    File file1 = resolveInside(file0, name);
                    try (FileOutputStream out = new FileOutputStream(file1)) {
                        out.write(bytes);
                        out.flush();
                    }
                    // The media-scan broadcast lets the legacy file show up in the media index;
                    // the MediaStore branch inserts the entry itself.
                    mainActivity0.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file1)));
                    ret = true;
                }
                // Label for the notifier; it matches the relative path chosen above.
                String folder = isVideo ? "Movies/metrokook" : "Download/metrokook";
                // The UI-thread notifier gets code 1 and the web-view one gets code 0; the second
                // is skipped when no web view exists. error stays null on success.
                mainActivity0.runOnUiThread(new SaveResultNotifier(host, ret, folder, name, 1));
                String error = ret ? null : "save returned false";
                if (mainActivity0.webView == null) {
                    return;
                }
                mainActivity0.webView.post(new SaveResultNotifier(mainActivity0, ret, MainActivity.toJsString(name), MainActivity.toJsString(error), 0));
                return;
            } catch (Exception ex) {
                throwable0 = ex;
            }
            // On any exception the UI-thread task receives the throwable, and the web view is told
            // false with the exception message.
            Log.e("MetroKook", "saveToDownloads failed", throwable0);
            mainActivity0.runOnUiThread(new MainThreadTask(host, 1, throwable0));
            String errorMsg = throwable0.getMessage();
            if (mainActivity0.webView == null) {
                return;
            }
            mainActivity0.webView.post(new SaveResultNotifier(mainActivity0, false, MainActivity.toJsString(name), MainActivity.toJsString(errorMsg), 0));
            return;
        }
        case 1: {
            String fileName = this.mimeType;
            Context context5 = host.activity;
            try {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                // Files go to cacheDir/shared and replace an earlier file of the same name; that
                // folder must be covered by the ".provider" FileProvider paths or getUriForFile
                // throws.
                File file0 = new File(context5.getCacheDir(), "shared");
                if (!file0.exists()) {
                    file0.mkdirs();
                }
                File file1 = resolveInside(file0, fileName);
                try (FileOutputStream out = new FileOutputStream(file1)) {
                    out.write(bytes);
                }
                Uri uri2 = FileProvider.getUriForFile(context5, context5.getPackageName() + ".provider", file1);
                Intent intent0 = new Intent("android.intent.action.SEND");
                String shareMime = this.name;
                // A null or empty type falls back to application/octet-stream so the SEND intent
                // always carries a type.
                if (shareMime == null || shareMime.isEmpty()) {
                    shareMime = "application/octet-stream";
                }
                intent0.setType(shareMime);
                intent0.putExtra("android.intent.extra.STREAM", uri2);
                intent0.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent0, "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context5.startActivity(chooser);
            } catch (Exception shareEx) {
                // Failures are only logged; nothing is sent back through host on this path.
                Log.e("MetroKook", "shareFile failed", shareEx);
            }
            return;
        }
        default: {
            Context mainActivity2 = host.activity;
            try {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                File file6 = new File(mainActivity2.getCacheDir(), "shared");
                if (file6.exists() == false) {
                    file6.mkdirs();
                }
                File file7 = resolveInside(file6, mimeType);
                try (FileOutputStream out = new FileOutputStream(file7)) {
                    out.write(bytes);
                }
                Uri uri9 = FileProvider.getUriForFile(mainActivity2, mainActivity2.getPackageName() + ".provider", file7);
                Intent intent6 = new Intent("android.intent.action.VIEW");
                String type = name;
                if (type == null || type.isEmpty()) {
                    type = "*/*";
                }
                intent6.setDataAndType(uri9, type);
                intent6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mainActivity2.startActivity(Intent.createChooser(intent6, "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0628\u0627"));
            } catch (Exception exception7) {
                Log.e("MetroKook", "openFile failed", exception7);
            }
            return;
        }
        }
    }
}
