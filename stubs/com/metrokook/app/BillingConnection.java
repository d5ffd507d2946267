/* Stand-in for the store's billing service, which can't be had here: it connects to nothing and
 * answers unpaid every time, through the callbacks the callers pass. Nothing in it can answer
 * paid. */
package com.metrokook.app;

import android.app.Activity;

import androidx.activity.result.ActivityResultRegistry;

import app.bridge.CompletionCallback;
import app.bridge.ErrorCallback;
import app.bridge.ScriptOrToastTask;

public class BillingConnection {
    static final String NOT_PAID = "خرید انجام نشد";
    static final String NOTHING_TO_RESTORE = "خریدی پیدا نشد";

    private final MainActivity activity;
    private boolean connected;

    public BillingConnection(MainActivity activity) {
        this.activity = activity;
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void restorePro(ErrorCallback callback) {
        callback.onError(NOTHING_TO_RESTORE);
    }

    public void restoreSubscription(ErrorCallback callback) {
        callback.onError(NOTHING_TO_RESTORE);
    }

    public void buyPro(Activity activity, ActivityResultRegistry registry, ErrorCallback callback) {
        callback.onError(NOT_PAID);
    }

    public void subscribePro(Activity activity, ActivityResultRegistry registry, String productId, ErrorCallback callback) {
        callback.onError(NOT_PAID);
    }

    public void verifySubscription(CompletionCallback callback) {
        verify("subscription", callback);
    }

    public void verifyProOwnership(CompletionCallback callback) {
        verify("pro", callback);
    }

    private void verify(String type, CompletionCallback callback) {
        activity.handler.post(new ScriptOrToastTask(activity, "{\"type\":\"" + type + "\",\"owned\":false}", 2));
        callback.onDone();
    }
}
