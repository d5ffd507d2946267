package app.bridge;

/** Marks the receiver of a queued NativeVideoRecorder action (see RecorderTask). */
public interface ActionCallback {
}
