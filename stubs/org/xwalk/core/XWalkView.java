package org.xwalk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Plain stand-in for the Crosswalk web runtime (not served): an XWalkView that hands on to the
 * platform android.webkit.WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class XWalkView extends WebView {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public XWalkView(Activity activity) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Only the URL-override decision reaches the client here; unlike Crosswalk, load started, load
     * finished, progress and load error callbacks are never called.
     */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(XWalkView.this, url);
            }
        });
    }

    /**
     * Only JavaScript alert, confirm and prompt reach the client here; unlike Crosswalk, page load
     * and title callbacks are never called.
     */
    public void setUIClient(final XWalkUIClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return client.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT,
                        url, message, null, wrap(result));
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return client.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM,
                        url, message, null, wrap(result));
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return client.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_PROMPT,
                        url, message, defaultValue, wrap(result));
            }
        });
    }

    private static XWalkJavascriptResult wrap(final JsResult result) {
        return new XWalkJavascriptResult() {
            @Override
            public void confirm() {
                result.confirm();
            }

            @Override
            public void confirmWithResult(String value) {
                if (result instanceof JsPromptResult) {
                    ((JsPromptResult) result).confirm(value);
                } else {
                    result.confirm();
                }
            }

            @Override
            public void cancel() {
                result.cancel();
            }
        };
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * The body is empty, so activity results are dropped, unlike Crosswalk, which passes them on
     * to the view.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Loads the manifest's start_url, relative to the manifest. Content, when given, is the
     * manifest itself.
     */
    public void loadAppFromManifest(String manifestUrl, String content) {
        try {
            if (content == null) {
                try (InputStream in = getContext().getAssets().open(manifestUrl.substring(ASSET_PREFIX.length()))) {
                    content = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
            }
            String base = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1);
            loadUrl(base + new JSONObject(content).getString("start_url"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load the app manifest " + manifestUrl, e);
        }
    }
}
