/*
 * Drives video recording through the page's bridge, with cameras registered in ShadowCamera.
 * record runs one take: startVideoRec adds a TextureView preview as the root's second child, and
 * the surface becoming available starts the recorder. Pause and resume then run, the test writes
 * the output file, and stopVideoRec ends the take and tells the page the kept name through
 * onNativeVidReady. The other tests cover a second start, a recorder and a camera that fail, a
 * stop with nothing recorded, and missing permissions. Camera info is cleared after each test.
 */
package com.metrokook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.TextureView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import app.media.RecordingImporter;

/** Video recording: the camera's recording is kept and named to the page. */
public class VideoRecordingTest extends AppTestBase {

    /**
     * Registers a camera with the given id and facing; every camera gets orientation 90.
     */
    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    @After
    public void noCameras() {
        ShadowCamera.clearCameraInfo();
    }

    private TextureView preview() throws InterruptedException {
        // Polls for up to 300 rounds of 10 ms for the preview to be added, calling lastScript each
        // round, and takes the child at index 1 as the preview.
        for (int i = 0; i < 300 && activity.root.getChildCount() < 2; i++) {
            lastScript();
            Thread.sleep(10);
        }
        return (TextureView) activity.root.getChildAt(1);
    }

    /** Records with the given camera; returns the name the page was told. */
    private String record(String facing) throws Exception {
        // Makes the last evaluated script empty, so a script left from an earlier take can't be
        // taken for this one's.
        activity.webView.evaluateJavascript("", null);
        assertEquals("ok", bridge.startVideoRec(facing));
        TextureView view = preview();
        // The preview's surface is made available by hand at 1080 by 1920, and that is what lets
        // the recorder start.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // Pause answers "ok" only once the recorder is running, so this loop also waits for the
        // start.
        for (int i = 0; i < 300 && !"ok".equals(bridge.pauseVideoRec()); i++) Thread.sleep(10);
        assertEquals("ok", bridge.resumeVideoRec());
        // outputFile is a private field of the recorder, read by reflection to learn where the
        // take is written.
        File kept = ReflectionHelpers.getField(activity.videoRecorder, "outputFile");
        // The device's encoder writes the file; here the test writes it in its place.
        Files.write(kept.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Stopping ends the take; the page then gets a class_ name, and the preview is removed,
        // leaving one child.
        bridge.stopVideoRec();
        String script = waitForScript("onNativeVidReady('class_");
        assertEquals(1, activity.root.getChildCount());
        // The name is the text between (' and the last ').
        return script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
    }

    @Test
    public void recordingsWithEitherCameraAreKeptAsClassRecordings() throws Exception {
        grant("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // "user" picks the front camera, id 1 here, and "environment" picks the back one, id 0.
        String front = record("user");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(front.matches("class_\\d+\\.mp4"));
        // The kept file is found again by the name the page got, and it holds the bytes written
        // during the take.
        assertTrue(new RecordingImporter(3, activity).getRecordingFile(front).length() > 0);
        Thread.sleep(5);
        String back = record("environment");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        bridge.readRecording(back);
        // AAAAGGZ0eXA= is the base64 of the eight bytes record writes: the size 24 and type ftyp
        // that open an MP4 file.
        assertTrue(waitForScript("onRecordingRead").contains("AAAAGGZ0eXA="));
    }

    @Test
    public void aSecondStartLeavesTheRunningTakeGoing() throws Exception {
        grant("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A take is already running when record starts again; the second start still answers "ok"
        // and the take completes normally.
        assertEquals("ok", bridge.startVideoRec("user"));
        String name = record("user");
        assertTrue(new RecordingImporter(3, activity).getRecordingFile(name).length() > 0);
    }

    /** A recorder that refuses its settings when it is started. */
    @Implements(MediaRecorder.class)
    public static class RefusingRecorder extends ShadowMediaRecorder {
        /**
         * Every recorder start throws, with a message that holds an apostrophe and a newline.
         */
        @Implementation
        protected void start() {
            throw new IllegalStateException("video size isn't supported\nby this camera");
        }
    }

    @Test
    @Config(shadows = RefusingRecorder.class)
    public void aRecorderThatWillNotStartIsReportedAndUncoversThePage() throws Exception {
        grant("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals("ok", bridge.startVideoRec("environment"));
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // The error is prefixed with start: and escaped for the single-quoted script, the
        // apostrophe as \' and the newline as \n; the preview is removed after it.
        assertEquals("if(window.onNativeVidError)window.onNativeVidError('start: video size isn\\'t supported\\nby this camera');", waitForScript("onNativeVidError"));
        assertEquals(1, activity.root.getChildCount());
    }

    @Test
    public void aCameraThatWillNotOpenIsReported() throws Exception {
        grant("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Only a back camera exists, so asking for the front one answers "ok" now and reports a
        // camera: error to the page later.
        assertEquals("ok", bridge.startVideoRec("user"));
        assertTrue(waitForScript("onNativeVidError").startsWith("if(window.onNativeVidError)window.onNativeVidError('camera: "));
    }

    @Test
    public void stoppingWithNothingRecordedGivesAnEmptyName() throws Exception {
        // With nothing started, stop tells the page an empty name.
        bridge.stopVideoRec();
        assertEquals("if(window.onNativeVidReady)window.onNativeVidReady('');", waitForScript("onNativeVidReady"));
        // With no recorder at all, the empty name is sent at once, so lastScript finds it without
        // waiting.
        activity.videoRecorder = null;
        activity.webView.evaluateJavascript("", null);
        bridge.stopVideoRec();
        assertEquals("if(window.onNativeVidReady)window.onNativeVidReady('');", lastScript());
    }

    @Test
    public void recordingNeedsCameraAndMicrophone() {
        grant("android.permission.RECORD_AUDIO");
        // With only the microphone granted, the start answers "perm", and pause with no take
        // answers "err".
        assertEquals("perm", bridge.startVideoRec("user"));
        assertEquals("err", bridge.pauseVideoRec());
    }
}
