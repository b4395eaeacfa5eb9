package com.valdanex.webview;

import com.valdanex.util.PendingResult;

/**
 * Decides URL loads and answers the page's JavaScript dialogs for a WebViewWrapper.
 */
public interface WebViewWrapperDelegate {
    boolean shouldOverrideUrlLoading(String url);

    void onJsAlert(String message, PendingResult<Boolean> pendingResult);

    void onJsConfirm(String message, PendingResult<Boolean> pendingResult);

    void onJsPrompt(String message, PendingResult<String> pendingResult);
}
