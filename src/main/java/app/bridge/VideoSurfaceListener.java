/*
 * Connects a TextureView's surface lifecycle to NativeVideoRecorder. Whenever the surface appears
 * or changes size, the preview transform is recomputed for the new width, height and orientation
 * flag. Once the surface is available, camera start-up is handed to the recorder's camera handler.
 * The camera id, preview size and parameters are captured at construction and passed along
 * unchanged.
 */
package app.bridge;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.metrokook.app.NativeVideoRecorder;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    public final Camera.Parameters cameraParams;
    public final Camera.Size previewSize;
    public final boolean landscape;
    public final NativeVideoRecorder recorder;
    public final int cameraId;

    public VideoSurfaceListener(NativeVideoRecorder recorder, boolean landscape, int cameraId, Camera.Size previewSize, Camera.Parameters cameraParams) {
        this.recorder = recorder;
        this.landscape = landscape;
        this.cameraId = cameraId;
        this.previewSize = previewSize;
        this.cameraParams = cameraParams;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The transform is updated here, on the calling thread, before the start-up work is
        // queued.
        NativeVideoRecorder.updatePreviewTransform(this.recorder, width, height, this.landscape);
        // VideoStartRunnable runs on the recorder's camera handler rather than inside this
        // callback. It receives this listener, so it can reach the same recorder and settings.
        NativeVideoRecorder.getCameraHandler(this.recorder).post(new VideoStartRunnable(this, surface, this.cameraId, this.previewSize, this.cameraParams));
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; nothing here
        // stops the camera.
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        NativeVideoRecorder.updatePreviewTransform(this.recorder, width, height, this.landscape);
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
