/*
 * Adapts the platform android.webkit.WebView to the WebViewWrapper interface. The constructor
 * configures the view's settings and installs a WebViewClient and a WebChromeClient. Their
 * callbacks send URL loading decisions and JavaScript alert, confirm and prompt dialogs to the
 * shared mDelegate, and use fixed answers when it is null. Dialog answers come back through
 * PendingResult objects that confirm or cancel the page's pending JsResult, so a delegate may
 * answer later. Timer and destroy calls are forwarded to the view, while onHide, onShow and
 * onActivityResult do nothing; executeJavascript and enableDebugging branch on the SDK level.
 */
package com.valdanex.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdanex.util.PendingResult;

/**
 * Makes the native Android OS webview implementation expose the same interface
 * as the Crosswalk webview
 */
class NativeWebViewWrapper extends WebViewWrapper {

    /**
     * The single view every method acts on; getView hands this same instance to callers for
     * placing in a layout.
     */
    private WebView mView;

    /**
     * Level 17 is needed for setMediaPlaybackRequiresUserGesture, which the constructor calls.
     */
    @RequiresApi(17)
    NativeWebViewWrapper(Activity activity) {

        mView = new WebView(activity);

        WebSettings settings = mView.getSettings();

        // The loaded pages run JavaScript, so we need to enable JS support.
        settings.setJavaScriptEnabled(true);

        // This allows scripts to bypass the default behavior that requires user input before
        // playing media on an auto-playing media tag.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Allow scripts loaded from file URLs to access other file URLs.
        settings.setAllowFileAccessFromFileURLs(true);

        // Allow scripts loaded from file URLs to access content from any origin.
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Keep text at 100% regardless of the system font size setting.
        settings.setTextZoom(100);

        // Android 24 and up use the WebResourceRequest overload of shouldOverrideUrlLoading.
        if (Build.VERSION.SDK_INT >= 24)
            mView.setWebViewClient(new WebViewClient() {
                // The framework asks this before navigating; returning true stops the WebView from
                // loading the URL itself, so the delegate decides which URLs stay in this view.
                @Override
                @TargetApi(24)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    // The request carries a Uri, turned into a string so that both SDK branches
                    // give the delegate the same type.
                    String url = request.getUrl().toString();

                    return mDelegate != null ?
                            mDelegate.shouldOverrideUrlLoading(url) :
                            super.shouldOverrideUrlLoading(view, request);

                }
            });
        else
            mView.setWebViewClient(new WebViewClient() {
                // Older SDK levels call only this String overload, so the same delegate check is
                // repeated here.
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    return mDelegate != null ?
                            mDelegate.shouldOverrideUrlLoading(url) :
                            super.shouldOverrideUrlLoading(view, url);

                }
            });

        // Route JavaScript dialogs (alert, confirm, prompt) through the delegate, answering with
        // default values when no delegate is set.
        mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult) {

                // Adapts the delegate's Boolean answer to the JsResult: true confirms and false
                // cancels, and the page's script waits until one of them is called.
                PendingResult<Boolean> pendingResult = new PendingResult<Boolean>() {
                    @Override
                    public void finishWithResult(Boolean result) {

                        if (result)
                            jsResult.confirm();
                        else
                            jsResult.cancel();

                    }
                };

                // mDelegate is read when the dialog opens, so a delegate set after construction
                // still receives later dialogs.
                if (mDelegate != null) {

                    mDelegate.onJsAlert(message, pendingResult);

                } else {

                    // With no delegate the alert is dismissed at once, as if the user had
                    // acknowledged it.
                    pendingResult.finishWithResult(true);

                }

                // Returning true tells the WebView that this client handles the dialog, so the
                // WebView shows no default dialog of its own.
                return true;

            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult jsResult) {

                PendingResult<Boolean> pendingResult = new PendingResult<Boolean>() {
                    @Override
                    public void finishWithResult(Boolean result) {

                        if (result)
                            jsResult.confirm();
                        else
                            jsResult.cancel();

                    }
                };

                if (mDelegate != null) {

                    mDelegate.onJsConfirm(message, pendingResult);

                } else {

                    // With no delegate, confirm() resolves to false, the same as the user choosing
                    // cancel.
                    pendingResult.finishWithResult(false);

                }

                return true;

            }

            @Override
            public boolean onJsPrompt(WebView view,
                                      String url,
                                      String message,
                                      String defaultValue,
                                      JsPromptResult jsResult) {

                PendingResult<String> pendingResult = new PendingResult<String>() {
                    @Override
                    public void finishWithResult(String result) {

                        // The string passed to confirm becomes the return value of prompt() in the
                        // page.
                        jsResult.confirm(result);

                    }
                };

                if (mDelegate != null) {

                    mDelegate.onJsPrompt(message, pendingResult);

                } else {

                    // With no delegate the prompt answers with an empty string; the page's
                    // defaultValue is not used.
                    jsResult.confirm("");

                }

                return true;

            }

        });

    }

    @Override
    public View getView() {

        return mView;

    }

    @Override
    public void addJavascriptInterface(Object interfaceObject, String globalName) {

        mView.addJavascriptInterface(interfaceObject, globalName);

    }

    @Override
    public void onHide() {
        // no-op
    }

    @Override
    public void pauseTimers() {

        // WebView.pauseTimers pauses JavaScript and layout timers for every WebView in the
        // process, not only this one.
        mView.pauseTimers();

    }

    @Override
    public void onShow() {
        // no-op
    }

    @Override
    public void resumeTimers() {

        mView.resumeTimers();

    }

    @Override
    public void onDestroy() {

        // destroy releases the view's internal state, and later calls on mView would act on a
        // destroyed view.
        mView.destroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no-op
    }

    @Override
    public void executeJavascript(String code, ValueCallback<String> callback) {

        // evaluateJavascript exists from level 19. On older levels the code runs through a
        // javascript: URL and callback is never called, so callers get no result there.
        if (Build.VERSION.SDK_INT >= 19)
            mView.evaluateJavascript(code, callback);
        else
            mView.loadUrl("javascript:" + code);

    }

    @Override
    public void enableDebugging() throws DebuggingUnavailableException {

        // setWebContentsDebuggingEnabled exists only from level 19, so older levels get a checked
        // exception instead. The setting is static and covers every WebView in the app.
        if (Build.VERSION.SDK_INT < 19)
            throw new DebuggingUnavailableException(
                    "Remote debugging is not available in the native WebView on " +
                            "Android versions lower than 4.4");
        else
            WebView.setWebContentsDebuggingEnabled(true);

    }

    @Override
    public void load() {

        // Loads the bundled index page from the app's assets and passes platform=android to the
        // page in the query string.
        mView.loadUrl("file:///android_asset/www/index.html?platform=android");

    }

}
