package org.xwalk.core;

/**
 * Plain stand-in for the Crosswalk web runtime (not served): decides URL loads for an XWalkView.
 */
public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
