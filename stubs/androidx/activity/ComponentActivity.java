/* Stand-in for androidx.activity.ComponentActivity (androidx is not served here): an Activity
 * whose back presses go through an OnBackPressedDispatcher, and which hands out its
 * ActivityResultRegistry. */
package androidx.activity;

import android.app.Activity;

import androidx.activity.result.ActivityResultRegistry;

public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(super::onBackPressed);
    private final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry();

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    public final ActivityResultRegistry getActivityResultRegistry() {
        return activityResultRegistry;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
