/*
 * Polls DownloadManager for one download's status and byte counts and turns them into a whole
 * percentage, reported as "progress:N" through host.sendUpdate. Each run reposts itself on the
 * same Handler after 500 ms while the status is neither successful nor failed, so the first post
 * starts a self-sustaining loop on that handler's thread. Polling stops once the download reaches
 * a terminal state, or when the query throws or returns no row.
 */
package app.bridge;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;

public final class DownloadProgressPoller implements Runnable {
    // Reports download progress every 500 ms until the download succeeds or fails
    public final JsBridge host;

    public final DownloadManager manager;

    public final long downloadId;

    /**
     * Handler the poller reposts itself to; every run executes on its looper.
     */
    public final Handler handler;

    public DownloadProgressPoller(JsBridge host, DownloadManager manager, long downloadId, Handler handler) {
        this.host = host;
        this.manager = manager;
        this.downloadId = downloadId;
        this.handler = handler;
    }

    @Override
    public final void run() {
        boolean continuePolling = false;
        // Holds the percentage, not a status; it stays -1 unless the total size is positive, and
        // then nothing is sent.
        int success = -1;
        Cursor cursor = null;

        try {
            cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int colStatus = cursor.getColumnIndexOrThrow("status");
                int status = cursor.getInt(colStatus);
                int colSoFar = cursor.getColumnIndexOrThrow("bytes_so_far");
                long soFar = cursor.getLong(colSoFar);
                int colTotal = cursor.getColumnIndexOrThrow("total_size");
                long total = cursor.getLong(colTotal);
                if (total > 0L) {
                    // Integer percent, e.g. 3,500,000 of 7,000,000 bytes gives 350,000,000 /
                    // 7,000,000 = 50; the long multiplication keeps large byte counts from
                    // overflowing before the division.
                    success = (int) (soFar * 100L / total);
                }
                boolean terminal = status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
                // Pending, running and paused states all keep the loop going.
                continuePolling = !terminal;
            }
        } catch (Exception e) {
            // query failures are ignored
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (success >= 0) {
            String msg = "progress:" + success;
            host.sendUpdate(msg);
        }
        // A failed or empty query leaves continuePolling false, so one bad query ends the loop for
        // good.
        if (continuePolling) {
            handler.postDelayed(this, 500L);
        }
    }
}
