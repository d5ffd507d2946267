package app.bridge;

import android.content.Context;
import android.os.Process;

import com.metrokook.app.MainActivity;

/** Checks and requests the runtime permissions of the recording calls. */
public final class PermissionHelper {
    /** Request code of the permission requests; MainActivity.onRequestPermissionsResult reads it. */
    public static final int REQUEST_CODE = 1;

    private PermissionHelper() {
    }

    public static int checkAudioPermission(Context context) {
        return context.checkPermission("android.permission.RECORD_AUDIO", Process.myPid(), Process.myUid());
    }

    public static int checkCameraPermission(Context context) {
        return context.checkPermission("android.permission.CAMERA", Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(MainActivity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }
}
