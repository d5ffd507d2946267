package com.metrokook.app;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way Android does (Robolectric is the host) and prints what the screen shows.
 * Run by name: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        ShadowWebView webView = shadowOf(activity.webView);
        if (activity.storageExportPending) {
            // What the WebView does on a first start: the old origin finishes loading, and its
            // localStorage, empty on a new install, is exported.
            webView.getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/");
            webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"[]\"");
        }
        ShadowWebView.LoadDataWithBaseURL load = webView.getLastLoadDataWithBaseURL();
        Map<String, Object> interfaces = ReflectionHelpers.getField(webView, "javascriptInterfaces");
        System.out.println("Activity: " + activity.getComponentName().flattenToShortString());
        System.out.println("Page: " + (load != null ? load.baseUrl : webView.getLastLoadedUrl()));
        System.out.println("JavaScript interfaces: " + new TreeSet<>(interfaces.keySet()));
    }
}
