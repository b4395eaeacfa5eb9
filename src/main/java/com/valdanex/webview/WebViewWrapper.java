/*
 * Defines the common interface the app uses to drive a web view, and chooses which engine backs
 * it. getImplementationForPlatform compares the installed Chrome WebView's major version with a
 * threshold of 52. It returns either the platform WebView wrapper or the Crosswalk wrapper. Both
 * subclasses read the shared mDelegate when the page navigates or opens a dialog. Callers work
 * only through the abstract methods, so they do not see which engine was chosen.
 */
package com.valdanex.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valdanex.webview.versioncheck.UnableToParseUserAgentException;
import com.valdanex.webview.versioncheck.Version;

public abstract class WebViewWrapper {

    /**
     * Null until setDelegate is called; while it is null, the subclasses' clients use fixed dialog
     * answers and default URL handling.
     */
    WebViewWrapperDelegate mDelegate;

    public static WebViewWrapper getImplementationForPlatform(Activity activity) {

        int XWALK_VERSION = 52;

        boolean shouldUseNativeWebView = true;

        try {

            if (Build.VERSION.SDK_INT >= 26) {

                PackageInfo packageInfo = WebView.getCurrentWebViewPackage();

                Version version = Version.getFromString(packageInfo.versionName);

                // For example, a versionName of 58.0.3029.83 gives major 58, which is at least 52,
                // so the native view is kept.
                shouldUseNativeWebView = version.getMajor() >= XWALK_VERSION;

            } else {

                PackageInfo packageInfo = activity.getPackageManager().
                        getPackageInfo("com.google.android.webview", 0);

                Version version = Version.getFromString(packageInfo.versionName);

                // Below level 26 the package is looked up by name. If its major version is under
                // 52, levels below 24 go straight to Crosswalk. On levels 24 and 25 a second check
                // reads the Chrome version from a temporary WebView's user agent, and the native
                // view is kept only if that version also reaches 52.
                if (version.getMajor() >= XWALK_VERSION)
                    shouldUseNativeWebView = true;
                else if (Build.VERSION.SDK_INT < 24)
                    shouldUseNativeWebView = false;
                else if (Version.getFromNougatActivity(activity).getMajor() < XWALK_VERSION)
                    shouldUseNativeWebView = false;
            }

        } catch (PackageManager.NameNotFoundException |
                UnableToParseUserAgentException error) {

            // A missing WebView package and an unparseable version string both lead to the
            // Crosswalk wrapper.
            Log.e("myValdanexMobile", error.getMessage());
            Log.e("myValdanexMobile", "Falling back to CrossWalk.");

            shouldUseNativeWebView = false;

        }

        return shouldUseNativeWebView ?
                new NativeWebViewWrapper(activity) :
                new XWalkWebViewWrapper(activity);

    }

    public abstract View getView();

    public void setDelegate(WebViewWrapperDelegate delegate) {

        mDelegate = delegate;

    }

    public abstract void addJavascriptInterface(Object interfaceObject, String globalName);

    public abstract void onHide();

    public abstract void pauseTimers();

    public abstract void onShow();

    public abstract void resumeTimers();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void executeJavascript(String code, ValueCallback<String> callback);

    public abstract void enableDebugging() throws DebuggingUnavailableException;

    public abstract void load();

}
