package org.xwalk.core;

/**
 * Plain stand-in for the Crosswalk web runtime (not served): answers a page's dialogs for an
 * XWalkView.
 */
public class XWalkUIClient {
    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT,
        JAVASCRIPT_CONFIRM,
        JAVASCRIPT_PROMPT
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
                                           String message, String defaultValue, XWalkJavascriptResult result) {
        return false;
    }
}
