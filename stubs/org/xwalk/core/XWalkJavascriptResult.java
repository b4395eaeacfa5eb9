package org.xwalk.core;

/**
 * Plain stand-in for the Crosswalk web runtime (not served): the answer to a page's dialog.
 */
public interface XWalkJavascriptResult {
    void confirm();

    void confirmWithResult(String result);

    void cancel();
}
