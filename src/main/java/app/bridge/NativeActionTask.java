/*
 * Runs one of several native actions chosen by an int code with a single string argument. It can
 * write a fixed-name JSON auto-backup into Download/metrokook, print the main web view, open a URI
 * through the activity, run JavaScript in the main web view, or call a page recorder callback. The
 * backup path replaces the previous backup so the file keeps one name. The backup and print paths
 * catch and log errors; the remaining paths have no catch, so exceptions propagate to the thread
 * that runs the task.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.metrokook.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class NativeActionTask implements Runnable {
    public final JsBridge host;

    public final int action; // 0 = save auto backup, 1 = print page, 2 = open URI, 3 = run script, other = recorder ready callback
    /**
     * Meaning depends on action: base64 backup data, print job name, URI string, script text, or
     * the value placed into the recorder callback.
     */
    public final String arg;

    public NativeActionTask(JsBridge host, String arg, int action) {
        super();
        this.action = action;
        this.host = host;
        this.arg = arg;
    }

    @Override
    public final void run() {
        String arg = this.arg;
        switch (action) {
        case 0: {
            Context context0 = host.activity;
            try {
                // Decoding comes first, so bad data aborts before any existing backup is deleted.
                byte[] bytes = Base64.decode(arg, Base64.DEFAULT);
                if (Build.VERSION.SDK_INT >= 29) {
                    Uri uri3 = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    // remove the previous automatic backup before writing a new one
                    try {
                        // Removes rows named metrokook-backup-auto.json whose relative path
                        // contains "metrokook", so the insert below can reuse that display name; a
                        // failed delete is ignored and the write still proceeds.
                        context0.getContentResolver().delete(uri3, "_display_name = ? AND relative_path LIKE ?",
                                new String[]{"metrokook-backup-auto.json", "%metrokook%"});
                    } catch (Exception exception) {
                    }
                    ContentValues values = new ContentValues();
                    values.put("_display_name", "metrokook-backup-auto.json");
                    values.put("mime_type", "application/json");
                    values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/metrokook");
                    uri3 = context0.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    // A null insert or a null stream skips the write without logging anything.
                    if (uri3 != null) {
                        try (OutputStream out = context0.getContentResolver().openOutputStream(uri3)) {
                            if (out != null) {
                                out.write(bytes);
                                out.flush();
                            }
                        }
                    }
                } else {
                    // Below API 29 the file is opened with FileOutputStream, which truncates it,
                    // so no delete step is needed.
                    File file0 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "metrokook");
                    if (file0.exists() == false) {
                        file0.mkdirs();
                    }
                    File file1 = new File(file0, "metrokook-backup-auto.json");
                    try (FileOutputStream out = new FileOutputStream(file1)) {
                        out.write(bytes);
                        out.flush();
                    }
                }
            } catch (Exception exception1) {
                Log.e("MetroKook", "saveAutoBackup", exception1);
            }
            return;
        }
        case 1: {
            MainActivity mainActivity0 = host.activity;
            String jobName = arg;
            try {
                // The job prints the main web view's current content on ISO A4; a null or empty
                // arg falls back to the "MetroKook" job name. A null webView throws here and is
                // caught and logged.
                PrintManager printManager0 = (PrintManager) mainActivity0.getSystemService("print");
                if (jobName == null || jobName.isEmpty()) {
                    jobName = "MetroKook";
                }
                PrintDocumentAdapter printDocumentAdapter1 = mainActivity0.webView.createPrintDocumentAdapter(jobName);
                PrintAttributes.Builder builder2 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                printManager0.print(jobName, printDocumentAdapter1, builder2.build());
            } catch (Exception exception3) {
                Log.e("MetroKook", "printPage failed", exception3);
            }
            return;
        }
        case 2: {
            // Uri.parse does no validation; the parsed value goes straight to openUri with no
            // catch around it.
            host.activity.openUri(Uri.parse(arg));
            return;
        }
        case 3:
            // The script runs in the main web view with no result callback.
            host.activity.webView.evaluateJavascript(arg, null);
            return;
        default: {
            // arg is placed between single quotes in the script, and the callback runs only if the
            // page defines window.onNativeRecReady.
            host.activity.webView.evaluateJavascript("if(window.onNativeRecReady)window.onNativeRecReady('" + arg + "');", null);
            return;
        }
        }
    }
}
