/* Stand-in for androidx.activity.OnBackPressedDispatcher (androidx is not served here): runs the
 * last added enabled callback, or the default back action when none is enabled. */
package androidx.activity;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback callback = callbacks.get(i);
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
