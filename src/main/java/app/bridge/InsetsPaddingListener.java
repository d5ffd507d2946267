/*
 * Pads the attached view by the window insets so its content stays clear of the system bars. Mode
 * 0 reads the typed insets API; any other mode uses the older system-window getters.
 */
package app.bridge;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    // 0: system bars and display cutout insets; otherwise the legacy system window insets
    public final int mode;

    public InsetsPaddingListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.mode) {
            case 0:
                // Combining systemBars and displayCutout takes the larger inset on each edge, so a
                // cutout deeper than the status bar still sets the top padding.
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                // CONSUMED stops the insets from reaching child views, so they are not padded a
                // second time.
                return WindowInsets.CONSUMED;
            default:
                view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                return windowInsets.consumeSystemWindowInsets();
        }
    }
}
