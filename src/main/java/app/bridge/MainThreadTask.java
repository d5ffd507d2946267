/*
 * One Runnable class for several UI-thread jobs, chosen by kind, with target and payload typed per
 * kind. The jobs are a WebView permission request, an error toast, native video error or ready
 * callbacks to the page, and hand-offs to NativeTuner and NativeVideoRecorder. The kind picks the
 * casts, so a caller must pair each kind with matching target and payload types or run throws
 * ClassCastException.
 */
package app.bridge;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import com.metrokook.app.MainActivity;
import com.metrokook.app.NativeTuner;
import com.metrokook.app.NativeVideoRecorder;

import java.util.ArrayList;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MainThreadTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppWebChromeClient appWebChromeClient = (AppWebChromeClient) this.target;
                PermissionRequest permissionRequest = (PermissionRequest) this.payload;
                Uri origin = permissionRequest.getOrigin();
                MainActivity mainActivity = appWebChromeClient.activity;
                // Only requests from the app origin are considered; any other origin is denied
                // outright.
                if (MainActivity.isAppOrigin(origin)) {
                    ArrayList<String> granted = new ArrayList<>();
                    ArrayList<String> missing = new ArrayList<>();
                    // Each resource whose Android permission is already held goes into the grant
                    // list, and each missing one adds its permission to the request list.
                    // Resources other than audio and video capture are dropped and never granted.
                    for (String resource : permissionRequest.getResources()) {
                        if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                            if (mainActivity.hasPermission("android.permission.RECORD_AUDIO")) {
                                granted.add(resource);
                            } else {
                                missing.add("android.permission.RECORD_AUDIO");
                            }
                        } else if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                            if (mainActivity.hasPermission("android.permission.CAMERA")) {
                                granted.add(resource);
                            } else {
                                missing.add("android.permission.CAMERA");
                            }
                        }
                    }
                    // With nothing missing, the held resources are granted at once. Audio focus is
                    // requested first on the music stream with transient gain, so capture does not
                    // compete with other playback.
                    if (missing.isEmpty()) {
                        AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        }
                        permissionRequest.grant(granted.toArray(new String[0]));
                        return;
                    }
                    // The request is parked on the activity so the permission result can finish it
                    // later; AppWebChromeClient clears it if the page cancels.
                    mainActivity.pendingPermissionRequest = permissionRequest;
                    if (Build.VERSION.SDK_INT >= 23) {
                        PermissionHelper.requestPermissions(mainActivity, missing.toArray(new String[0]));
                        return;
                    } else {
                        permissionRequest.grant(permissionRequest.getResources());
                        mainActivity.pendingPermissionRequest = null;
                        return;
                    }
                }
                permissionRequest.deny();
                return;
            case 1:
                JsBridge jsBridge = (JsBridge) this.target;
                // The exception's message follows the prefix; a null message prints as "null".
                String message = "خطا: " + ((Exception) this.payload).getMessage();
                Toast.makeText(jsBridge.activity, message, Toast.LENGTH_LONG).show();
                return;
            // Cases 2 and 3 place the string payload inside single quotes as the argument to the
            // page's native video callbacks.
            case 2:
                ((ResultCallbackImpl) this.target).owner.activity.webView.evaluateJavascript("if(window.onNativeVidError)window.onNativeVidError('" + this.payload + "');", null);
                return;
            case 3:
                ((ResultCallbackImpl) this.target).owner.activity.webView.evaluateJavascript("if(window.onNativeVidReady)window.onNativeVidReady('" + this.payload + "');", null);
                return;
            case 4:
                NativeTuner.deliverResult((NativeTuner) this.target, (String) this.payload);
                return;
            // Every kind above 4 hands a StatusCallback to NativeVideoRecorder.
            default:
                NativeVideoRecorder.deliverStatus((NativeVideoRecorder) this.target, (StatusCallback) this.payload);
                return;
        }
    }
}
