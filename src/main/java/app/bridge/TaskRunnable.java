/*
 * Runnable that branches on kind. Kind 0 calls window.onNativeVidReady with an empty string; any
 * other kind passes target to NativeVideoRecorder.openError. target must have the type its kind
 * casts to.
 */
package app.bridge;

import com.metrokook.app.NativeVideoRecorder;

public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ResultCallbackImpl) target).owner.activity.webView.evaluateJavascript(
                        "if(window.onNativeVidReady)window.onNativeVidReady('');", null);
                break;
            default:
                NativeVideoRecorder.openError((NativeVideoRecorder) target);
                break;
        }
    }
}
