/*
 * Exercises the bridge calls that answer directly or through background work. Device data,
 * vibration, permissions and settings are read back from Robolectric shadows. Saves, backups and
 * shares go through TestMediaStore or the file provider and are then read back as bytes. update()
 * drives a whole download through the shadow DownloadManager and PackageManager: progress polling,
 * the completion broadcast, then the check of the downloaded package, so that each test only
 * varies the archive's package name, version code and signature.
 */
package com.metrokook.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Bridge calls that JsBridge answers itself or hands to its tasks. */
public class BridgeTest extends AppTestBase {

    static String b64(String text) {
        // NO_WRAP keeps the Base64 on one line, as the page would send it.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    static byte[] read(InputStream in) throws Exception {
        // Closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    TestMediaStore mediaStore() {
        // Registers TestMediaStore under the "media" authority so the app's MediaStore inserts and
        // queries land in its rows.
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Test
    public void deviceInformation() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.metrokook.app", "com.store", "com.store");
        assertEquals("2.2", bridge.getVersionName());
        assertEquals(100070, bridge.getVersionCode());
        assertEquals("a1b2", bridge.getAndroidId());
        // The fingerprint starts with the Android ID and a colon.
        assertTrue(bridge.getDeviceFingerprint().startsWith("a1b2:"));
        assertEquals("com.store", bridge.getInstaller());
        assertTrue(bridge.isNativeAudioRec() && bridge.isNativeVideoRec());
    }

    @Test
    public void vibrateRunsOnlyForAPositiveTime() {
        Vibrator vibrator = activity.getSystemService(android.os.VibratorManager.class).getDefaultVibrator();
        bridge.vibrate(0);
        // A zero duration does not start the vibrator.
        assertFalse(shadowOf(vibrator).isVibrating());
        bridge.vibrate(40);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissingAndSettingsOpen() {
        bridge.requestPermissionsForVideo();
        // Both permissions are missing at first, so both are asked for in this order.
        assertEquals(List.of("android.permission.RECORD_AUDIO", "android.permission.CAMERA"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        grant("android.permission.RECORD_AUDIO");
        bridge.requestPermissionsForVideo();
        // Once RECORD_AUDIO is granted, only CAMERA is asked for.
        assertEquals(List.of("android.permission.CAMERA"), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        bridge.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.metrokook.app", settings.getDataString());
    }

    @Test
    public void saveToDownloadsStoresTheBytesAndTellsThePage() throws Exception {
        TestMediaStore store = mediaStore();
        bridge.saveToDownloads(b64("notes"), "a.txt", "text/plain");
        // The result script is posted from a background task, so it is polled for rather than read
        // once.
        assertEquals("if(window.onSaveResult)window.onSaveResult(true,\"a.txt\",null);", waitForScript("onSaveResult"));
        assertEquals("ذخیره شد: Download/metrokook/a.txt", ShadowToast.getTextOfLatestToast());
        // Text files go to Download/metrokook.
        assertEquals("Download/metrokook", store.rows.get(0).getAsString("relative_path"));
        assertEquals("notes", new String(Files.readAllBytes(store.file(store.rows.get(0)).toPath())));

        bridge.saveToDownloads(b64("movie"), "v.mp4", "video/mp4");
        waitForScript("\"v.mp4\"");
        // A video/mp4 file goes to the video collection under Movies/metrokook instead.
        assertEquals("/external/video/media", store.rows.get(1).getAsString("collection"));
        assertEquals("Movies/metrokook", store.rows.get(1).getAsString("relative_path"));

        bridge.saveToDownloads("not base64!", "b.txt", "text/plain");
        // Undecodable input reports false with an error message as the third argument, and the
        // toast starts with "خطا: ".
        assertTrue(waitForScript("\"b.txt\"").startsWith("if(window.onSaveResult)window.onSaveResult(false,\"b.txt\",\""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا: "));
    }

    @Test
    public void sharedAndOpenedFilesAreReadableThroughTheProvider() throws Exception {
        bridge.shareFile(b64("shared"), "s.txt", "text/plain");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file is written under cache/shared and exposed through the app's provider authority.
        assertEquals("content://com.metrokook.app.provider/cache/shared/s.txt", uri.toString());
        assertEquals("text/plain", send.getType());
        assertEquals("shared", new String(read(activity.getContentResolver().openInputStream(uri))));

        bridge.openFile(b64("opened"), "o.pdf", "application/pdf");
        // openFile also starts a chooser, which wraps the view intent.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", view.getType());
        assertEquals("opened", new String(read(activity.getContentResolver().openInputStream(view.getData()))));

        bridge.shareFile(b64("x"), "../escape.txt", "text/plain");
        // A name containing "../" is refused: no chooser is started and nothing is written outside
        // the shared folder.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getCacheDir(), "escape.txt").exists());
    }

    @Test
    public void textPrintingLinksAndAssets() throws Exception {
        bridge.shareText("hello", "subject");
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", text.getStringExtra(Intent.EXTRA_SUBJECT));

        bridge.printHTML("Report", "<p>table</p>");
        // printHTML loads the HTML into the separate printWebView, not the page's WebView.
        assertEquals("<p>table</p>", shadowOf(activity.printWebView).getLastLoadDataWithBaseURL().data);

        bridge.openUrl("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());

        byte[] asset = read(activity.getAssets().open("app.js"));
        assertArrayEquals(asset, Base64.decode(bridge.readAssetBase64("app.js"), 0));
        // A missing asset gives null rather than an exception.
        assertNull(bridge.readAssetBase64("missing.js"));
    }

    @Test
    public void theAutoBackupReplacesTheOldOneAndIsListed() throws Exception {
        TestMediaStore store = mediaStore();
        bridge.saveAutoBackup(b64("{\"v\":1}"));
        // Polls up to about 2 s until there is one row holding the 7 bytes of {"v":1}; the save
        // runs off the main thread.
        for (int i = 0; i < 200 && (store.rows.size() != 1 || store.file(store.rows.get(0)).length() != 7); i++) Thread.sleep(10);
        bridge.saveAutoBackup(b64("{\"v\":22}"));
        // The second save has 8 bytes; polling for one row of that size shows the old file was
        // replaced, not kept beside it.
        for (int i = 0; i < 200 && (store.rows.size() != 1 || store.file(store.rows.get(0)).length() != 8); i++) Thread.sleep(10);
        assertEquals(1, store.rows.size());
        JSONArray backups = new JSONArray(bridge.listBackups());
        assertEquals(1, backups.length());
        assertEquals("metrokook-backup-auto.json", backups.getJSONObject(0).getString("name"));
        assertEquals(8, backups.getJSONObject(0).getLong("size"));
        // modified is in seconds, and may differ from now by 5 at most.
        assertEquals(System.currentTimeMillis() / 1000, backups.getJSONObject(0).getLong("modified"), 5);
    }

    static PackageInfo archive(String packageName, long versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[] {new Signature(signature)};
        return info;
    }

    /** Downloads an update whose package the package manager reads as given; returns what the page was told last. */
    private String update(PackageInfo downloaded) {
        // The installed app's signature is set to 0a0b, so an archive signed 0a0b matches it and
        // any other signature does not.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.metrokook.app").signatures =
                new Signature[] {new Signature("0a0b")};
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.downloadAndInstall("https://dl.updates.example/app.apk", "2.3");
        assertEquals("window.__mkUpd&&window.__mkUpd('start')", lastScript());
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        long id = 0;
        while (shadowOf(manager).getRequest(id + 1) != null) id++;
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        // 50 of 200 bytes is 25%; advancing 600 ms lets the progress poll run and report it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("window.__mkUpd&&window.__mkUpd('progress:25')", web.getLastEvaluatedJavascript());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(activity.getExternalFilesDir(null), "updates/update.apk");
        // Makes the package manager read the downloaded update.apk as the given archive.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), downloaded);
        // The completion broadcast, carrying this download's id, triggers the package check and
        // the install step.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return lastScript();
    }

    @Test
    public void aNewerBuildOfThisAppIsInstalled() {
        // Version 100071 is one above the installed 100070, with the same package and signature.
        assertEquals("window.__mkUpd&&window.__mkUpd('install')", update(archive("com.metrokook.app", 100071, "0a0b")));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.metrokook.app.provider/external_files/updates/update.apk", install.getDataString());
    }

    @Test
    public void otherDownloadsAndUrlsAreRefused() {
        // Equal version code, another package and another signature are each refused, and no
        // installer is started for any of them.
        assertEquals("window.__mkUpd&&window.__mkUpd('error')", update(archive("com.metrokook.app", 100070, "0a0b")));
        assertEquals("window.__mkUpd&&window.__mkUpd('error')", update(archive("com.example.other", 100071, "0a0b")));
        assertEquals("window.__mkUpd&&window.__mkUpd('error')", update(archive("com.metrokook.app", 100071, "0c0d")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A plain http URL is refused before any download starts.
        bridge.downloadAndInstall("http://dl.updates.example/app.apk", "2.3");
        assertEquals("window.__mkUpd&&window.__mkUpd('error')", lastScript());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        bridge.downloadAndInstall("https://updates.example/app.apk", "2.3");
        // Without permission to install packages, the page is told need_perm and the
        // unknown-sources settings screen opens.
        assertEquals("window.__mkUpd&&window.__mkUpd('need_perm')", lastScript());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
