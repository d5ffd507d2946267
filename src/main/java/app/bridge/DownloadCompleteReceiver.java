/*
 * Handles the download-complete broadcast for one enqueued update download and, if the download
 * succeeded and the file passes checks, launches the package installer. It ignores broadcasts for
 * other download IDs, unregisters itself, and reads the final status from DownloadManager. It then
 * compares the saved APK's package name, version code and signing-certificate hash against the
 * installed app, and opens the APK through a FileProvider URI. Outcomes are reported through
 * host.sendUpdate as "error" or "install". It expects to be registered for DOWNLOAD_COMPLETE with
 * the ID returned by enqueue.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.metrokook.app.MainActivity;

import java.io.File;
import java.security.MessageDigest;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    // Installs the downloaded update once its download has completed
    public final JsBridge host;

    /**
     * ID returned by DownloadManager.enqueue; the broadcast can arrive for other downloads, so any
     * other ID is ignored.
     */
    public final long downloadId;

    public final DownloadManager manager;

    /**
     * Local file the download is written to; it is parsed and passed to the installer, so it must
     * be the request's destination.
     */
    public final File apkFile;

    public DownloadCompleteReceiver(JsBridge host, long downloadId, DownloadManager manager, File apkFile) {
        super();
        this.host = host;
        this.downloadId = downloadId;
        this.manager = manager;
        this.apkFile = apkFile;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        File file = apkFile;
        // An intent without the extra reads as -1 and so is treated as belonging to another
        // download.
        long downloadIdExtra = intent.getLongExtra("extra_download_id", -1L);
        long downloadId = this.downloadId;
        if (downloadIdExtra != downloadId) {
            return;
        }
        try {
            // Unregistering after the first matching broadcast makes the install flow run once;
            // the catch covers a receiver that is already unregistered.
            context.unregisterReceiver(this);
        } catch (Exception ignored) {
        }

        // Holds the DownloadManager status column despite its name; it stays -1 if the query
        // throws or returns no row, which then counts as failure below.
        int success = -1;
        Cursor cursor = null;
        try {
            cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndexOrThrow("status");
                success = cursor.getInt(col);
            }
        } catch (Exception ignoredEx) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignoredEx) {
                }
            }
        }

        final JsBridge host = this.host;

        if (success != DownloadManager.STATUS_SUCCESSFUL) {
            host.sendUpdate("error");
            return;
        }

        final MainActivity activity = host.activity;

        // accept only a newer build of this app signed with the same certificate
        boolean valid = false;
        try {
            PackageManager pm = activity.getPackageManager();
            String apkPath = file.getPath();

            // Reads the APK's package data without installing it; both this and the
            // installed-package query use the same flag per API level, so the two PackageInfo
            // objects carry the same kind of signature data.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(
                apkPath,
                Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);

            if (archiveInfo != null
                && activity.getPackageName().equals(archiveInfo.packageName)) {
                long versionCode;
                if (Build.VERSION.SDK_INT >= 28) {
                    versionCode = archiveInfo.getLongVersionCode();
                } else {
                    versionCode = archiveInfo.versionCode;
                }
                // The archive's version code must be strictly greater than 100070; an equal or
                // lower one leaves valid false.
                if (versionCode > 100070L) {
                    PackageInfo installedInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(),
                        Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    // MessageDigest.isEqual compares the two hash byte arrays; any exception in
                    // this block, such as a missing package, also leaves valid false.
                    boolean sigMatch = MessageDigest.isEqual(
                        MainActivity.signatureHash(installedInfo),
                        MainActivity.signatureHash(archiveInfo));
                    if (sigMatch) {
                        valid = true;
                    }
                }
            }
        } catch (Exception ignoredEx) {
        }

        if (!valid) {
            host.sendUpdate("error");
            return;
        }

        // "install" is sent before the installer starts; if starting fails, "error" follows it.
        host.sendUpdate("install");
        try {
            // A content URI from the app's ".provider" FileProvider plus
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the app-owned file;
            // getUriForFile throws if the file lies outside that provider's configured paths.
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(fileUri,
                "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installIntent);
        } catch (Exception ex) {
            Log.e("MetroKook", "install intent failed", ex);
            host.sendUpdate("error");
        }
    }
}
