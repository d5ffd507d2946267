package com.metrokook.app;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import app.bridge.ActionCallback;
import app.bridge.MainThreadTask;
import app.bridge.RecorderTask;
import app.bridge.StatusCallback;
import app.bridge.TaskRunnable;
import app.bridge.VideoSurfaceListener;
import app.media.RecordingImporter;

import java.io.File;

/**
 * Records the camera with sound into a class recording. The camera is driven on its own thread;
 * the preview is a TextureView laid over the page while recording.
 */
public final class NativeVideoRecorder {
    private final MainActivity activity;
    private final Handler cameraHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StatusCallback status;
    private String facing;
    private Camera camera;
    private Camera.Size previewSize;
    private VideoSurfaceListener pendingPreview;
    private TextureView preview;
    private MediaRecorder recorder;
    private String outputName;
    private File outputFile;

    public NativeVideoRecorder(MainActivity activity) {
        this.activity = activity;
        HandlerThread thread = new HandlerThread("camera");
        thread.start();
        cameraHandler = new Handler(thread.getLooper());
    }

    /** Opens the front camera for "user", the back camera otherwise, and starts recording once the preview shows. */
    public void start(String facing, StatusCallback callback) {
        this.facing = facing;
        this.status = callback;
        cameraHandler.post(new RecorderTask(this, "open", callback, 2));
    }

    /** Ends the recording; the page is told the kept recording's name, or '' when there is none. */
    public void stop(ActionCallback callback) {
        cameraHandler.post(new RecorderTask(this, "stop", callback, 2));
    }

    public String pause() {
        return control(true);
    }

    public String resume() {
        return control(false);
    }

    /** Pauses or resumes the recording: "ok", or "err" when nothing records or the recorder refuses. */
    private String control(boolean pause) {
        MediaRecorder r = recorder;
        if (r == null || Build.VERSION.SDK_INT < 24) return "err";
        try {
            if (pause) r.pause();
            else r.resume();
            return "ok";
        } catch (Exception e) {
            Log.e("MetroKook", pause ? "pauseVideoRec" : "resumeVideoRec", e);
            return "err";
        }
    }

    public static Handler getCameraHandler(NativeVideoRecorder r) {
        return r.cameraHandler;
    }

    /** Runs a queued action on the camera thread: "open" or "stop". */
    public static void performAction(NativeVideoRecorder r, String action, ActionCallback callback) {
        if ("stop".equals(action)) {
            r.finish();
            r.mainHandler.post(new MainThreadTask(r, 5, callback));
        } else {
            r.open();
        }
    }

    private void open() {
        // A start while a take records, or while its camera opens, leaves that take going.
        if (camera != null) return;
        int wanted = "user".equals(facing) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) id = i;
        }
        try {
            if (id < 0) throw new IllegalStateException("No camera facing " + facing);
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = params.getPreferredPreviewSizeForVideo();
            if (size == null) size = params.getSupportedPreviewSizes().get(0);
            previewSize = size;
            boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            pendingPreview = new VideoSurfaceListener(this, landscape, id, size, params);
            mainHandler.post(new MainThreadTask(this, 5, status));
        } catch (Exception e) {
            Log.e("MetroKook", "camera " + id, e);
            finish();
            mainHandler.post(new TaskRunnable(1, this));
        }
    }

    /** Stops recording and releases the recorder and the camera; runs on the camera thread. */
    private void finish() {
        MediaRecorder r = recorder;
        recorder = null;
        if (r != null) {
            try {
                r.stop();
            } catch (RuntimeException e) {
                // Stopped before any frame was written: nothing was recorded.
                if (outputFile != null) outputFile.delete();
            }
            r.release();
        }
        if (camera != null) {
            try {
                camera.lock();
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    /** On the UI thread: shows the preview of a camera just opened, or removes it and hands on the recording. */
    public static void deliverStatus(NativeVideoRecorder r, StatusCallback callback) {
        VideoSurfaceListener listener = r.pendingPreview;
        r.pendingPreview = null;
        if (listener != null && r.camera != null) {
            TextureView view = new TextureView(r.activity);
            view.setSurfaceTextureListener(listener);
            r.preview = view;
            r.activity.root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        r.removePreview();
        String name = r.outputName;
        File file = r.outputFile;
        r.outputName = null;
        r.outputFile = null;
        new Thread(new RecorderTask(name, file, callback)).start();
    }

    private void removePreview() {
        if (preview != null) {
            activity.root.removeView(preview);
            preview = null;
        }
    }

    /** Scales the preview so that it fills the view without distortion. */
    public static void updatePreviewTransform(NativeVideoRecorder r, int width, int height, boolean landscape) {
        TextureView view = r.preview;
        Camera.Size size = r.previewSize;
        if (view == null || size == null || width == 0 || height == 0) return;
        // The camera delivers landscape frames; in portrait they are shown turned by a quarter.
        float frameWidth = landscape ? size.width : size.height;
        float frameHeight = landscape ? size.height : size.width;
        float scale = Math.max(width / frameWidth, height / frameHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(frameWidth * scale / width, frameHeight * scale / height, width / 2f, height / 2f);
        view.setTransform(matrix);
    }

    /** On the camera thread, once the preview surface exists: starts the preview and the recording. */
    public static void startPreview(NativeVideoRecorder r, SurfaceTexture texture, int cameraId, Camera.Size size, Camera.Parameters params) {
        Camera c = r.camera;
        if (c == null) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int display = displayDegrees(r.activity.getWindowManager().getDefaultDisplay().getRotation());
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            int rotation = front ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
            params.setPreviewSize(size.width, size.height);
            c.setParameters(params);
            c.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);
            c.setPreviewTexture(texture);
            c.startPreview();
            c.unlock();
            String name = "class_" + System.currentTimeMillis() + ".mp4";
            File file = new RecordingImporter(3, r.activity).getRecordingFile(name);
            file.getParentFile().mkdirs();
            MediaRecorder m = new MediaRecorder();
            m.setCamera(c);
            m.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            m.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            m.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            m.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            m.setVideoSize(size.width, size.height);
            m.setVideoFrameRate(30);
            m.setVideoEncodingBitRate(4000000);
            m.setAudioEncodingBitRate(128000);
            m.setOrientationHint(rotation);
            m.setOutputFile(file.getAbsolutePath());
            r.outputName = name;
            r.outputFile = file;
            r.recorder = m;
            m.prepare();
            m.start();
        } catch (Exception e) {
            r.finish();
            r.mainHandler.post(r::removePreview);
            r.status.reportVideoRec("start: " + e.getMessage());
        }
    }

    private static int displayDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Off the UI thread: tells the page the name of a recording that holds data, or '' when there is none. */
    public static void handleRecordedFile(String name, File file, StatusCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (name != null && file != null && file.isFile() && file.length() > 0) {
            main.post(new MainThreadTask(callback, 3, name));
        } else {
            if (file != null) file.delete();
            main.post(new TaskRunnable(0, callback));
        }
    }

    /** On the UI thread: a camera that would not open. */
    public static void openError(NativeVideoRecorder r) {
        r.status.reportVideoRec("camera: could not open the " + ("user".equals(r.facing) ? "front" : "back") + " camera");
    }
}
