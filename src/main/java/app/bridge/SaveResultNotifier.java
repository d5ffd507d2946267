/*
 * Reports a file-save outcome on the UI thread. Kind 0 forwards it to the page's onSaveResult; any
 * other kind shows a short toast through the JsBridge's activity.
 */
package app.bridge;

import android.widget.Toast;

import com.metrokook.app.MainActivity;

public final class SaveResultNotifier implements Runnable {
    public final int kind;
    public final Object owner;
    public final boolean success;
    public final String fileName;
    public final String detail;

    public SaveResultNotifier(Object owner, boolean success, String fileName, String detail, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.success = success;
        this.fileName = fileName;
        this.detail = detail;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // The boolean prints as true or false, while fileName and detail are inserted raw and
            // must already be JavaScript expressions.
            case 0:
                ((MainActivity) this.owner).webView.evaluateJavascript("if(window.onSaveResult)window.onSaveResult(" + this.success + "," + this.fileName + "," + this.detail + ");", null);
                return;
            default:
                JsBridge jsBridge = (JsBridge) this.owner;
                MainActivity mainActivity = jsBridge.activity;
                // On success the toast joins the two strings with a slash, so fileName "Music" and
                // detail "a.mp3" show as Music/a.mp3. On failure both strings are ignored.
                if (this.success) {
                    Toast.makeText(mainActivity, "ذخیره شد: " + this.fileName + "/" + this.detail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(mainActivity, "خطا در ذخیره فایل", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
