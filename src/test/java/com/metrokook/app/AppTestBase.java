package com.metrokook.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.JsBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and hands the tests the bridge that the page sees. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected ShadowWebView web;
    protected JsBridge bridge;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        web = shadowOf(activity.webView);
        bridge = (JsBridge) web.getJavascriptInterface("Android");
    }

    /** Runs what the main thread has queued and returns the script the page was given last. */
    protected String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Waits for work that the code under test started on its own threads. */
    protected String waitForScript(String part) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String script = lastScript();
            if (script != null && script.contains(part)) return script;
            Thread.sleep(10);
        }
        throw new AssertionError("The page was not given " + part + "; last: " + web.getLastEvaluatedJavascript());
    }
}
