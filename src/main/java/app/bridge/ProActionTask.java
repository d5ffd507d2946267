/*
 * Runs one action requested through JsBridge, chosen by kind. The actions are restoring, buying or
 * verifying the pro purchase through the activity's billing object; telling the page the native
 * video is ready with an empty value; opening this app's system settings page; or requesting
 * recording permissions. Billing results return through ResultCallbackImpl, whose kind number (0,
 * 5, 4 or 3) selects how it reports back.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.metrokook.app.MainActivity;

public final class ProActionTask implements Runnable {
    public final int kind;
    public final JsBridge owner;

    public ProActionTask(JsBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JsBridge jsBridge = this.owner;
                jsBridge.activity.billing.restorePro(new ResultCallbackImpl(jsBridge, 0));
                return;
            case 1:
                JsBridge jsBridge2 = this.owner;
                MainActivity mainActivity = jsBridge2.activity;
                // The toast is shown before buyPro, so the user sees feedback while the payment
                // screen opens. The activity result registry lets the billing flow receive that
                // screen's result.
                Toast.makeText(mainActivity, "در حال باز کردن پرداخت…", Toast.LENGTH_SHORT).show();
                mainActivity.billing.buyPro(mainActivity, mainActivity.getActivityResultRegistry(), new ResultCallbackImpl(jsBridge2, 5));
                return;
            case 2:
                this.owner.activity.webView.evaluateJavascript("if(window.onNativeVidReady)window.onNativeVidReady('');", null);
                return;
            case 3:
                JsBridge jsBridge3 = this.owner;
                jsBridge3.activity.billing.verifySubscription(new ResultCallbackImpl(jsBridge3, 4));
                return;
            case 4:
                JsBridge jsBridge4 = this.owner;
                MainActivity mainActivity2 = jsBridge4.activity;
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", mainActivity2.getPackageName(), null));
                // NEW_TASK opens the settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity2.startActivity(intent);
                return;
            case 5:
                // Kinds 5 and 6 differ only in the flag passed to requestRecordPermissions.
                this.owner.requestRecordPermissions(true);
                return;
            case 6:
                this.owner.requestRecordPermissions(false);
                return;
            default:
                JsBridge jsBridge5 = this.owner;
                jsBridge5.activity.billing.verifyProOwnership(new ResultCallbackImpl(jsBridge5, 3));
                return;
        }
    }
}
