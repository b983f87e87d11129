/*
 * Hosts one full-screen WebView that runs the app's bundled HTML page and connects it to native
 * code. onCreate builds and configures the WebView. It installs clients that log load errors and
 * hand web and mail links to other apps, exposes a StorageBridge to page scripts as
 * window.AndroidBridge, then loads the page from assets. The lifecycle methods pass pause, resume
 * and destroy on to the WebView and tell the page when the app returns. The back key is offered to
 * the page first and closes the activity only when the page declines it.
 */
package com.pelsazo.xraydroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    /**
     * Null until onCreate creates it, and stays null if creation throws; each method below checks
     * it before use.
     */
    private WebView webView;
    private StorageBridge storageBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Add crash safeguards
        try {
            // Prints uncaught exceptions on any thread, then hands them on to the previous handler.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The default handler is process-wide; handing the throwable to the saved handler
            // keeps whatever it did before, so the exception is printed but not swallowed.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    throwable.printStackTrace();
                    if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
                }
            });
        } catch (Throwable t) {}
        
        // Color the status and navigation bars
        try {
            Window window = getWindow();
            if (window != null) {
                // The status and navigation bar colours set below only take effect while this flag
                // is set.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#0A0A0C"));
                window.setNavigationBarColor(Color.parseColor("#0A0A0C"));
                
                // Keep content clear of the system bars
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // setDecorFitsSystemWindows exists only from Android 11, so older versions
                    // skip it.
                    window.setDecorFitsSystemWindows(true);
                }
            }
        } catch (Throwable t) {}

        // Create WebView programmatically
        try {
            webView = new WebView(this);
            setContentView(webView);
            
            WebSettings settings = webView.getSettings();
            // JavaScript is needed for the bridge calls and the back and resume hooks below; DOM
            // storage and the database setting give the page persistent local storage.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            
            // Support local file loading; keep insecure content out of the page
            try {
                // Scripts in the file: page may read other file: URLs but not other origins, since
                // universal access stays off.
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(false);
            } catch (Throwable t) {}
            try {
                // With NEVER_ALLOW an https page cannot pull in http subresources.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            } catch (Throwable t) {}
            
            // Wide viewport plus overview mode honour the page's viewport settings and fit content
            // to the screen width.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            
            // Match background color
            webView.setBackgroundColor(Color.parseColor("#0A0A0C"));
            
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Only defers to the base class, so console messages are handled as a plain
                    // WebChromeClient handles them.
                    return super.onConsoleMessage(consoleMessage);
                }
            });
            
            // Log load errors and open web and mail links externally
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("XrayDroid", "WebView error (" + errorCode + "): " + description + " at " + failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the URL itself; only http,
                    // https and mailto go to another app, and anything else, including file:
                    // pages, loads inside the WebView.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:"))) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            // If no app can take the link, startActivity throws and returning
                            // false lets the WebView try to load it instead.
                            return false;
                        }
                    }
                    return false;
                }
            });
            
            // Setup native Javascript Interface
            try {
                storageBridge = new StorageBridge(this);
                // Added before loadUrl so the interface is present when the page first runs;
                // scripts call its @JavascriptInterface methods through window.AndroidBridge.
                webView.addJavascriptInterface(storageBridge, "AndroidBridge");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
            // Load index.html from the assets directory
            webView.loadUrl("file:///android_asset/www/index.html");
            
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            try {
                // Call JavaScript function handleAndroidBack()
                webView.evaluateJavascript("if (window.handleAndroidBack) { window.handleAndroidBack(); } else { false; }", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        // If result is false/null, perform default native app close
                        if ("false".equals(result) || "null".equals(result) || result == null) {
                            // Qualified super call, because a bare super inside the anonymous
                            // ValueCallback would not refer to the Activity.
                            MainActivity.super.onBackPressed();
                        }
                    }
                });
            } catch (Throwable t) {
                // If evaluating the script throws, the press falls straight to the default
                // Activity behaviour, which finishes the activity.
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            try {
                webView.onResume();
                // Inform JavaScript that the application has returned to the foreground
                webView.evaluateJavascript("if (window.onAppResume) window.onAppResume();", null);
            } catch (Throwable t) {}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            try {
                webView.onPause();
            } catch (Throwable t) {}
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            try {
                // Destroyed before super.onDestroy runs; the field is not cleared afterwards.
                webView.destroy();
            } catch (Throwable t) {}
        }
        super.onDestroy();
    }
}
