/*
 * Checks the class-recording bridge calls and RecordingImporter's other constructors. Recordings
 * are set up in two places: a private file at the path getRecordingFile gives, or a
 * Download/metrokook/ row in TestMediaStore. The bridge calls are expected to find either copy.
 * Export and import go through document intents whose results are fed back with receiveResult, and
 * their outcome is read from toasts that background work posts. Archives are built on the fly as
 * temporary zips, and extractArchive and copyLimited are called directly to check rollback and the
 * size limit.
 */
package com.metrokook.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.media.RecordingImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import viewmodel.InitializerEntry;

/** Class recordings and RecordingImporter's other roles. */
public class ClassMediaTest extends AppTestBase {

    private RecordingImporter importer() {
        // A new importer on the activity for each use, so no state carries over between calls.
        return new RecordingImporter(3, activity);
    }

    private File recording(String name, String content) throws IOException {
        File file = importer().getRecordingFile(name);
        // The recording folder may not exist yet in a fresh app, so it is created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** A copy that lies only in the media store, as the phone's other copies do. */
    private TestMediaStore sharedCopy(String name, String content) throws IOException {
        TestMediaStore store = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("relative_path", "Download/metrokook/");
        // Inserting gives the row its own file in the store, which is then filled with the
        // content.
        Uri uri = store.insert(Uri.parse("content://media/external/downloads"), row);
        Files.write(store.file(store.rows.get(0)).toPath(), content.getBytes());
        return store;
    }

    private Uri zip(String... namesAndContents) throws IOException {
        File file = File.createTempFile("recordings", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and content pairs; an odd count would fail on the missing
            // content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return Uri.fromFile(file);
    }

    private String waitForToast(String start) throws InterruptedException {
        // Polls for up to about 3 s, running the main looper each time so that toasts posted from
        // background work appear.
        for (int i = 0; i < 300; i++) {
            lastScript();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.startsWith(start)) return text;
            Thread.sleep(10);
        }
        throw new AssertionError("No toast " + start + "; last: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readRecordingSendsTheBytesFoundInLookupOrder() throws Exception {
        recording("class_1.m4a", "private");
        bridge.readRecording("class_1.m4a");
        assertEquals("if(window.onRecordingRead)window.onRecordingRead(\"class_1.m4a\",'" + Base64.encodeToString("private".getBytes(), Base64.NO_WRAP) + "');",
                waitForScript("class_1.m4a"));
        sharedCopy("class_2.m4a", "shared");
        bridge.readRecording("class_2.m4a");
        // With no private file, the copy in the media store is read.
        assertTrue(waitForScript("class_2.m4a").contains(Base64.encodeToString("shared".getBytes(), Base64.NO_WRAP)));
        bridge.readRecording("class_1.exe");
        // A name that is not a recording, and a name with no copy at all, each get an empty
        // payload.
        assertTrue(waitForScript("class_1.exe").endsWith(",'');"));
        bridge.readRecording("class_3.m4a");
        assertTrue(waitForScript("class_3.m4a").endsWith(",'');"));
    }

    @Test
    public void openClassMediaShowsTheRecordingInAnotherApp() throws Exception {
        recording("class_v.mp4", "video");
        bridge.openClassMedia("class_v.mp4", true);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals("content://com.metrokook.app.provider/files/class-media/class_v.mp4", view.getDataString());
        assertEquals("video", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        sharedCopy("class_a.m4a", "sound");
        bridge.openClassMedia("class_a.m4a", false);
        assertEquals("audio/*", shadowOf(activity).getNextStartedActivity().getType());
        // A name with no copy anywhere only shows a toast.
        bridge.openClassMedia("class_none.m4a", false);
        assertEquals("ضبط پیدا نشد", waitForToast("ضبط"));
        // Robolectric now resolves intents only to activities it knows, so nothing can handle the
        // view intent and the no-app toast shows.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openClassMedia("class_v.mp4", true);
        assertEquals("برنامه\u200cای برای پخش این ضبط پیدا نشد", waitForToast("برنامه"));
    }

    @Test
    public void exportClassMediaCopiesIntoThePickedDocument() throws Exception {
        recording("class_e.mp4", "exported");
        bridge.exportClassMedia("class_e.mp4");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The recording name is suggested as the document title.
        assertEquals("class_e.mp4", create.getStringExtra(Intent.EXTRA_TITLE));
        File document = File.createTempFile("picked", ".mp4");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals("ضبط ذخیره شد: class_e.mp4", waitForToast("ضبط ذخیره شد"));
        assertEquals("exported", new String(Files.readAllBytes(document.toPath())));

        // Without a pending export name, the same picked document cannot be filled, and a failure
        // toast is shown.
        activity.pendingExportName = null;
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals("انتقال ضبط\u200cها کامل نشد. فایل و فضای دستگاه را بررسی کنید.", waitForToast("انتقال"));
    }

    @Test
    public void importClassMediaRestoresTheArchive() throws Exception {
        File kept = recording("class_b.m4a", "kept");
        bridge.importClassMedia();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("application/zip", open.getType());
        // class_a is new and is restored; class_b already exists, so it counts as a duplicate and
        // keeps its "kept" content.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(zip("class_a.m4a", "new", "class_b.m4a", "other")));
        assertEquals("1 ضبط وارد شد. ضبط\u200cهای تکراری: 1", waitForToast("1 ضبط"));
        assertEquals("new", new String(Files.readAllBytes(importer().getRecordingFile("class_a.m4a").toPath())));
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void extractArchiveRollsBackOnABadOrEmptyArchiveAndKeepsTheLimit() throws Exception {
        // A "../" entry, a non-recording name and an empty zip; class_c comes first in two of
        // them, so its absence afterwards shows the extraction was undone.
        for (Uri bad : new Uri[] {zip("class_c.m4a", "c", "../class_d.m4a", "d"), zip("class_c.m4a", "c", "notes.txt", "n"), zip()}) {
            try {
                importer().extractArchive(bad);
                fail("accepted " + bad);
            } catch (IOException expected) {
                assertFalse(importer().getRecordingFile("class_c.m4a").exists());
            }
        }
        try {
            // Ten bytes against a limit of nine fails with this message.
            RecordingImporter.copyLimited(new ByteArrayInputStream(new byte[10]), null, 9);
            fail("the limit was passed");
        } catch (IOException expected) {
            assertEquals("Recording archive exceeds size limit", expected.getMessage());
        }
        // Exactly the limit is allowed, and the count of bytes copied is returned.
        assertEquals(10, RecordingImporter.copyLimited(new ByteArrayInputStream(new byte[10]), null, 10));
    }

    @Test
    public void listAndDeleteReachEveryCopy() throws Exception {
        File own = recording("class_x.m4a", "own");
        TestMediaStore store = sharedCopy("class_x.m4a", "shared");
        JSONArray listed = new JSONArray(bridge.listClassRecordings());
        assertEquals("class_x.m4a", listed.getJSONObject(0).getString("name"));
        // Both copies are listed under one name; size 6 is the length of the media-store copy's
        // "shared", not of the 3-byte private file.
        assertEquals(6, listed.getJSONObject(0).getLong("size"));
        // One delete removes the private file and the media-store row.
        assertEquals("ok", bridge.deleteRecording("class_x.m4a"));
        assertFalse(own.exists());
        assertTrue(store.rows.isEmpty());
        assertEquals("err", bridge.deleteRecording("class_x.m4a"));
        // A second delete finds nothing, and a name with "../" is refused; both answer "err".
        assertEquals("err", bridge.deleteRecording("../x.m4a"));
    }

    @Test
    public void theImportersOtherRoles() throws Exception {
        int[] code = {-1};
        Intent install = new Intent(ProfileInstallReceiver.ACTION_INSTALL_PROFILE).setPackage("com.metrokook.app");
        activity.sendOrderedBroadcast(install, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Runs the main looper so the ordered broadcast reaches the final receiver, which records
        // the result code.
        lastScript();
        assertEquals(6, code[0]);

        // Given an entry for SavedStateHandlesVM, create builds that view model.
        assertTrue(new RecordingImporter(new InitializerEntry[] {new InitializerEntry(SavedStateHandlesVM.class)}).create(CreationExtras.Empty.INSTANCE) instanceof SavedStateHandlesVM);
        try {
            // A class without a matching entry makes create throw IllegalArgumentException.
            new RecordingImporter(new InitializerEntry[] {new InitializerEntry(String.class)}).create(CreationExtras.Empty.INSTANCE);
            fail("built a view model without its initializer");
        } catch (IllegalArgumentException expected) {
        }
        // toString wraps the tag in angle brackets, and a null tag gives "<null>".
        assertEquals("<tag>", new RecordingImporter(0, "tag").toString());
        assertEquals("<null>", new RecordingImporter(0, null).toString());
    }
}
