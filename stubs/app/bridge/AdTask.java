/* Stand-in for the video ad service, which can't be had here: it shows no ad and tells the user
 * that none was shown. */
package app.bridge;

import android.widget.Toast;

import com.metrokook.app.MainActivity;

public final class AdTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public AdTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "تبلیغی برای نمایش نیست", Toast.LENGTH_SHORT).show();
    }
}
