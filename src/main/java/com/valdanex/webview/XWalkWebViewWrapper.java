/*
 * Adapts a Crosswalk XWalkView to the WebViewWrapper interface so that callers can use it in place
 * of the platform WebView. The constructor installs a resource client that lets the shared
 * mDelegate decide URL loading. It also installs a UI client that sends alert, confirm and prompt
 * dialogs to the delegate through PendingResult adapters, with fixed answers when no delegate is
 * set. The other methods pass lifecycle, timer, activity-result and script calls straight to the
 * view. Unlike the native wrapper, onHide, onShow and onActivityResult reach the view here, and
 * load starts from a Crosswalk manifest.
 */
package com.valdanex.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;

import com.valdanex.util.PendingResult;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * This class wraps the Crosswalk XWalkView so that it can be interrogated with the same interface
 * as an Android WebView.
 */
class XWalkWebViewWrapper extends WebViewWrapper {

    /**
     * Created in the constructor; getView returns this same instance for the caller to place in a
     * layout.
     */
    private XWalkView mView;

    XWalkWebViewWrapper(final Activity activity) {

        mView = new XWalkView(activity);

        // Create the client that will run before each page resource load.
        mView.setResourceClient(new XWalkResourceClient(mView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

                // Defer to the delegate when one is set, as the native wrapper does.
                return mDelegate != null ?
                        mDelegate.shouldOverrideUrlLoading(url) :
                        super.shouldOverrideUrlLoading(view, url);

            }
        });

        // Route JavaScript modal dialogs (alert, confirm, prompt) through the delegate, answering
        // with default values when no delegate is set.
        mView.setUIClient(new XWalkUIClient(mView) {
            // Crosswalk reports all three dialog kinds through this one callback, told apart by
            // type, so this method does the work of the native wrapper's three.
            @Override
            public boolean onJavascriptModalDialog(XWalkView view,
                                                   JavascriptMessageType type,
                                                   String url,
                                                   String message,
                                                   String defaultValue,
                                                   XWalkJavascriptResult jsResult) {

                // Assigned on every branch of the switch; true means this client took charge of
                // the dialog, and false leaves it unhandled here.
                boolean handled;

                // Both adapters are built before the switch, but only the one that matches the
                // type is used; both finish the same jsResult.
                PendingResult<Boolean> boolResult = new PendingResult<Boolean>() {
                    @Override
                    public void finishWithResult(Boolean result) {

                        // true confirms and false cancels the dialog, which lets the waiting
                        // script continue.
                        if (result)
                            jsResult.confirm();
                        else
                            jsResult.cancel();

                    }
                };

                PendingResult<String> stringResult = new PendingResult<String>() {
                    @Override
                    public void finishWithResult(String result) {

                        // confirmWithResult hands the string to the page as the return value of
                        // prompt().
                        jsResult.confirmWithResult(result);

                    }
                };

                switch (type) {
                    case JAVASCRIPT_ALERT:

                        if (mDelegate != null) {

                            mDelegate.onJsAlert(message, boolResult);

                        } else {

                            // With no delegate, an alert is acknowledged at once.
                            boolResult.finishWithResult(true);

                        }

                        handled = true;

                        break;

                    case JAVASCRIPT_CONFIRM:

                        if (mDelegate != null) {

                            mDelegate.onJsConfirm(message, boolResult);

                        } else {

                            // With no delegate, confirm() resolves as cancelled, matching the
                            // native wrapper.
                            boolResult.finishWithResult(false);

                        }

                        handled = true;

                        break;

                    case JAVASCRIPT_PROMPT:

                        if (mDelegate != null) {

                            mDelegate.onJsPrompt(message, stringResult);

                        } else {

                            // With no delegate, the prompt returns an empty string and
                            // defaultValue is ignored, as in the native wrapper.
                            stringResult.finishWithResult("");

                        }

                        handled = true;

                        break;

                    // Any other message type is not answered here, and false is returned for it.
                    default:

                        handled = false;

                        break;
                }

                return handled;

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

        // Forwarded to the view here, whereas the native wrapper does nothing on hide and show.
        mView.onHide();

    }

    @Override
    public void pauseTimers() {

        mView.pauseTimers();

    }

    @Override
    public void onShow() {

        mView.onShow();

    }

    @Override
    public void resumeTimers() {

        mView.resumeTimers();

    }

    @Override
    public void onDestroy() {

        mView.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarded so that the view receives activity results; the native wrapper ignores them.
        mView.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void executeJavascript(String code, ValueCallback<String> callback) {

        // No SDK check is needed here, so the callback is passed on in every case, unlike the
        // native wrapper below level 19.
        mView.evaluateJavascript(code, callback);

    }

    @Override
    public void enableDebugging() {

        // Sets a process-wide Crosswalk preference rather than a per-view option. It never throws,
        // although the base signature allows DebuggingUnavailableException.
        XWalkPreferences.setValue("remote-debugging", true);

    }

    @Override
    public void load() {

        // Loads the app described by the bundled manifest file rather than index.html directly, so
        // the start page comes from that manifest.
        mView.loadAppFromManifest("file:///android_asset/xwalk_manifest.json", null);

    }

}
