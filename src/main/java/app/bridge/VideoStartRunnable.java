/*
 * Holds the camera id, preview size, parameters and surface texture so that
 * NativeVideoRecorder.startPreview can run later as a Runnable. The recorder is read from the
 * listener's recorder field when run executes, not when the object is built.
 */
package app.bridge;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.metrokook.app.NativeVideoRecorder;

public final class VideoStartRunnable implements Runnable {
    public final VideoSurfaceListener listener;
    public final int cameraId;
    public final SurfaceTexture texture;
    public final Camera.Size previewSize;
    public final Camera.Parameters params;

    public VideoStartRunnable(VideoSurfaceListener listener, SurfaceTexture texture, int cameraId, Camera.Size previewSize, Camera.Parameters params) {
        this.listener = listener;
        this.texture = texture;
        this.cameraId = cameraId;
        this.previewSize = previewSize;
        this.params = params;
    }

    @Override
    public final void run() {
        NativeVideoRecorder.startPreview(listener.recorder, texture, cameraId, previewSize, params);
    }
}
