/*
 * Static helpers that wrap newer platform calls. One creates a one-shot vibration at the default
 * amplitude, which needs API 26. The other registers a receiver with the RECEIVER_EXPORTED flag,
 * which needs API 33.
 */
package app.bridge;

import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import com.metrokook.app.MainActivity;

public abstract class AndroidCompat {
    public static VibrationEffect vibrationEffect(long duration) {
        return VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void registerReceiver(MainActivity activity, DownloadCompleteReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
