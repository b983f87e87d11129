/*
 * Builds MainActivity through create, start and resume on Robolectric, then prints what its
 * WebView was given rather than asserting it. It prints the URL the WebView last loaded, whether
 * that page exists among the app's assets, and whether the AndroidBridge interface is registered,
 * along with its first telemetry JSON.
 */
package com.pelsazo.xraydroid;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app on Robolectric (mvn test -Dtest=Launch) and prints what its page first gets. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        String url = web.getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        File page = new File(url.substring("file:///android_asset/".length()));
        System.out.println("Page found in assets: " + Arrays.asList(activity.getAssets().list(page.getParent())).contains(page.getName()));
        StorageBridge bridge = (StorageBridge) web.getJavascriptInterface("AndroidBridge");
        System.out.println("AndroidBridge registered: " + (bridge != null));
        System.out.println("getTelemetry(): " + bridge.getTelemetry());
    }
}
