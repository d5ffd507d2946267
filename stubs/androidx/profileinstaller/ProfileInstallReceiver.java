/* Stand-in for androidx.profileinstaller.ProfileInstallReceiver (not served here): answers an
 * install-profile broadcast with its result code. There is no ART profile to write outside a
 * device, so every install ends in RESULT_BASELINE_PROFILE_NOT_FOUND. */
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.media.RecordingImporter;

public class ProfileInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_PROFILE = "androidx.profileinstaller.action.INSTALL_PROFILE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_INSTALL_PROFILE.equals(intent.getAction())) {
            new RecordingImporter(2, this).onResult(6, null);
        }
    }
}
