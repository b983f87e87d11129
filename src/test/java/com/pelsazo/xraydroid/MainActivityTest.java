/*
 * Checks MainActivity's wiring on Robolectric: the asset page, AndroidBridge and bar colours it
 * sets at start, and the crash handler it chains. It also covers how the back key, pause and
 * resume reach the page's scripts, and how its WebViewClient sends outside links to other apps and
 * logs load errors. JUnit makes a fresh instance for each test, so each test gets its own
 * activity, set up through the fields below.
 */
package com.pelsazo.xraydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs the activity through create, start, post-create, resume and visible, so each
     * test starts from a shown activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The WebView is read as the first child of android.R.id.content, which is where the activity
     * is expected to place it.
     */
    private final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final ShadowWebView web = shadowOf(webView);

    @Test
    public void startLoadsPageWithBridgeAndDarkBars() {
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("AndroidBridge") instanceof StorageBridge);
        assertEquals(Color.parseColor("#0A0A0C"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#0A0A0C"), activity.getWindow().getNavigationBarColor());

        // The crash handler set at start hands uncaught exceptions on to the one before it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler goes in first so that the second activity built next wraps it. The
        // shared default handler is restored before the assertion, so a failing check does not
        // leave the test's handler in place for later tests.
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen[0] = e);
        Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(crash, seen[0]);
    }

    @Test
    public void backKeyAsksThePageAndClosesOnFalse() {
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.handleAndroidBack()"));
        // The callback gets the page's result as a string: "true" means the page handled back and
        // the activity stays open, and "false" lets it finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheWebViewAndPage() {
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        assertTrue(web.getLastEvaluatedJavascript().contains("window.onAppResume()"));
    }

    @Test
    public void outsideLinksOpenInAnotherAppAndErrorsAreLogged() {
        WebViewClient client = web.getWebViewClient();
        for (String url : new String[] {"https://example.org/help", "mailto:someone@example.org"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // An asset URL returns false and stays in the WebView instead of starting an intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/index.html"));
        client.onReceivedError(webView, -6, "refused", "file:///missing.html");
        assertTrue(ShadowLog.getLogsForTag("XrayDroid").get(0).msg.contains("file:///missing.html"));
    }
}
