/*
 * Checks the screen's web view itself: where it sits and how it starts, and which lifecycle and
 * back-key events reach the page once it is ready. It also covers when the screen falls back to
 * XWalkView, how links are routed to other apps, and how the page's alert, confirm and prompt
 * dialogs answer. One helper fakes a main-frame request to the web view client; a receiver records
 * each dialog result.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallanor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xwalk.core.XWalkView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class WebViewScreenTest {
    // The bundled page, with its platform query, is the first URL the web view loads.
    private static final String PAGE = "file:///android_asset/www/index.html?platform=android";

    @Test
    public void startsHiddenWithTheBundledPageAndRunsScriptsOnceReady() {
        Screen screen = new Screen("120.0.6099.43");
        LinearLayout container = screen.activity.findViewById(R.id.webViewContainer);
        // The web view is placed as the first child of the container layout.
        assertEquals(screen.webView, container.getChildAt(0));
        assertFalse(screen.webView instanceof XWalkView);
        // It starts invisible, and the page shows or hides it through the interface.
        assertEquals(View.INVISIBLE, screen.webView.getVisibility());
        assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
        screen.page.showWebView();
        assertEquals(View.VISIBLE, screen.webView.getVisibility());
        screen.page.hideWebView();
        assertEquals(View.INVISIBLE, screen.webView.getVisibility());

        // Lifecycle events before ready() produce no scripts, so the page hears none of them.
        screen.controller.pause().resume();
        assertTrue(screen.scripts().isEmpty());
        screen.ready();
        // setup() has already resumed the activity, so this chain begins with a pause. The start
        // after restart adds no script of its own, which is why the list has no start trigger.
        screen.controller.pause().resume().pause().stop().restart().start().resume();
        // The back key reaches the page as triggerBackButton.
        screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("PlatformInterface.triggerAppPause();", "PlatformInterface.triggerAppResume();",
                "PlatformInterface.triggerAppPause();", "PlatformInterface.triggerAppStop();", "PlatformInterface.triggerAppRestart();",
                "PlatformInterface.triggerAppResume();", "PlatformInterface.triggerBackButton();"), screen.scripts());
    }

    @Test
    public void oldOrUnreadableWebViewsFallBackToCrosswalk() {
        // Version 49 counts as old and "beta" cannot be read as a version; both give an XWalkView
        // that loads the same page.
        for (String version : new String[]{"49.0.2623.105", "beta"}) {
            Screen screen = new Screen(version).ready();
            assertTrue(screen.webView instanceof XWalkView);
            assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
            // Stored values also work on that view, and setting one tells the page that local
            // settings changed.
            screen.page.setStoredValue("k", "v");
            assertEquals("v", screen.page.getStoredValue("k"));
            assertEquals("PlatformInterface.triggerLocalSettingsChanged();", screen.lastScript());
        }
    }

    // Builds a GET request for the main frame, with a gesture and no headers, and asks the web
    // view's client whether it takes over that URL; true means the web view does not load it.
    private static boolean overrides(Screen screen, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, request);
    }

    @Test
    public void linksLeaveThePageForTheirApps() {
        Screen screen = new Screen("120.0.6099.43");
        // A mailto link opens a chooser around an email intent that carries the address and the
        // subject from the query string.
        assertTrue(overrides(screen, "mailto:help@example.com?subject=Panel"));
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Panel", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Web links and tel links are handed to viewing activities.
        assertTrue(overrides(screen, "https://example.com/help"));
        assertEquals("https://example.com/help", shadowOf(screen.activity).getNextStartedActivity().getDataString());
        assertTrue(overrides(screen, "tel:5551234"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen.activity).getNextStartedActivity().getAction());
        // A custom-scheme link is taken over even when its app is missing, but nothing starts
        // until that package is installed.
        assertTrue(overrides(screen, "nestmobile://home"));
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        shadowOf(screen.activity.getPackageManager()).installPackage(nest);
        assertTrue(overrides(screen, "nestmobile://home"));
        assertEquals("nestmobile://home", shadowOf(screen.activity).getNextStartedActivity().getDataString());
        // Bundled asset pages stay in the web view.
        assertFalse(overrides(screen, "file:///android_asset/www/other.html"));
    }

    @Test
    public void dialogsAnswerThePage() {
        Screen screen = new Screen("120.0.6099.43");
        List<Object> answers = new ArrayList<>();
        // Prompts record their text and the other dialogs record their boolean, so a cancelled
        // prompt records null.
        JsResult.ResultReceiver receiver = result -> answers.add(result instanceof JsPromptResult
                ? ((JsPromptResult) result).getStringResult() : result.getResult());
        WebView view = screen.webView;

        shadowOf(view).getWebChromeClient().onJsAlert(view, PAGE, "Saved", new JsResult(receiver));
        // Pressing the alert's positive button confirms it, which is recorded as true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(view).getWebChromeClient().onJsConfirm(view, PAGE, "Disarm?", new JsResult(receiver));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, "Name?", "", new JsPromptResult(receiver));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Garage");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, "Name?", "", new JsPromptResult(receiver));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs queued main-looper work so that every answer is recorded before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, true, "Garage", null), answers);
    }
}
