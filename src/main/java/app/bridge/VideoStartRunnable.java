package app.bridge;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.metrokook.app.NativeVideoRecorder;

public final class VideoStartRunnable implements Runnable {
    public final VideoSurfaceListener recorder;
    public final int cameraId;
    public final SurfaceTexture texture;
    public final Camera.Size previewSize;
    public final Camera.Parameters params;

    public VideoStartRunnable(VideoSurfaceListener r, SurfaceTexture s, int c, Camera.Size p, Camera.Parameters pm) {
        this.recorder = r;
        this.texture = s;
        this.cameraId = c;
        this.previewSize = p;
        this.params = pm;
    }

    @Override
    public final void run() {
        NativeVideoRecorder r = this.recorder.recorder;
        SurfaceTexture s = this.texture;
        int c = this.cameraId;
        Camera.Size p = this.previewSize;
        Camera.Parameters pm = this.params;
        NativeVideoRecorder.startPreview(r, s, c, p, pm);
    }
}
