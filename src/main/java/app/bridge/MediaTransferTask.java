/*
 * Imports recordings from a chosen archive Uri through RecordingImporter and reports the outcome
 * to the user as a toast. Success and failure each end in exactly one toast, posted through
 * runOnUiThread, so run may be called from any thread.
 */
package app.bridge;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.media.RecordingImporter;

import com.metrokook.app.MainActivity;

import java.io.IOException;

public final class MediaTransferTask implements Runnable {
    public final MainActivity activity;
    public final boolean deleteSource;
    public final Uri sourceUri;

    public MediaTransferTask(Uri sourceUri, MainActivity activity, boolean deleteSource) {
        this.activity = activity;
        this.deleteSource = deleteSource;
        this.sourceUri = sourceUri;
    }

    @Override
    public final void run() {
        Uri uri = this.sourceUri;
        MainActivity mainActivity = this.activity;
        String message;
        try {
            RecordingImporter importer = new RecordingImporter(3, mainActivity);
            if (deleteSource) {
                throw new IOException("Missing recording selection");
            }
            int[] counts = importer.extractArchive(uri);
            // extractArchive returns the imported count at index 0 and the duplicate count at
            // index 1. For example, {5, 2} gives a message reporting 5 imported and 2 duplicates.
            message = counts[0] + " ضبط وارد شد. ضبط\u200cهای تکراری: " + counts[1];
        } catch (Exception e) {
            Log.w("MetroKook", "Class media transfer failed", e);
            // When deleteSource is set, the failure path also deletes the source document. Errors
            // from that deletion are ignored, so the failure toast is still shown.
            if (deleteSource) {
                try {
                    DocumentsContract.deleteDocument(mainActivity.getContentResolver(), uri);
                } catch (Exception ignored) {
                }
            }
            message = "انتقال ضبط\u200cها کامل نشد. فایل و فضای دستگاه را بررسی کنید.";
        }
        mainActivity.runOnUiThread(new ScriptOrToastTask(mainActivity, message, 1));
    }
}
