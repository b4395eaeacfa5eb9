package com.valdanex.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the WebView-era screen with the device's WebView package of the given version, and plays
 * its page: the script interface it registered, and every script the screen ran. Tests that use
 * it run with @Config(shadows = {RecordingWebView, PlayServices}, instrumentedPackages = PLAY_SERVICES).
 */
public class Screen {
    public static final String PLAY_SERVICES = "com.google.android.gms.common";

    /** Records every script a web view evaluates, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Play services' availability check, which answers as the test sets it. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        static int answer;

        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return answer;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final MainActivity.WebAppInterface page;

    public Screen(String webViewVersion) {
        this(webViewVersion, ConnectionResult.SUCCESS);
    }

    public Screen(String webViewVersion, int playServicesAnswer) {
        PlayServices.answer = playServicesAnswer;
        AndroidKeyStoreProvider.install();
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.webViewWrapper.getView();
        page = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidAppInterface");
    }

    /** The page tells the screen its script interface is ready, as index.html does. */
    public Screen ready() {
        page.notifyScriptInterfaceReady();
        return this;
    }

    public List<String> scripts() {
        return RecordingWebView.SCRIPTS;
    }

    public String lastScript() {
        return RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1);
    }
}
