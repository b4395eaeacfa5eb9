package com.valdanex.webview.versioncheck;

import android.app.Activity;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xwalk.core.XWalkView;

/**
 * Data object to hold the version of Chrome in the webview.
 */
public class Version {

    private int mMajor;
    private int mMinor;
    private int mBuild;
    private int mPatch;

    private Version(int major, int minor, int build, int patch) {

        mMajor = major;
        mMinor = minor;
        mBuild = build;
        mPatch = patch;

    }

    public int getMajor() {

        return mMajor;

    }

    public int getMinor() {

        return mMinor;

    }

    public int getBuild() {

        return mBuild;

    }

    public int getPatch() {

        return mPatch;

    }

    /**
     * Extracts a version number from a version string.
     * @param string a string containing a Chrome version number
     * @return a Version object storing the version number provided
     * @throws UnableToParseUserAgentException if no version number is found in the string
     */
    public static Version getFromString(String string) throws UnableToParseUserAgentException {

        Pattern chromeVersionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");

        Matcher versionMatcher = chromeVersionPattern.matcher(string);

        if (!versionMatcher.find()) {
            throw new UnableToParseUserAgentException("Unable to parse Chrome version from " +
                    "provided string: " + string);
        }

        String majorString = versionMatcher.group(1);
        String  minorString = versionMatcher.group(2);
        String  buildString = versionMatcher.group(3);
        String  patchString = versionMatcher.group(4);

        int major = Integer.parseInt(majorString);
        int minor = Integer.parseInt(minorString);
        int build = Integer.parseInt(buildString);
        int patch = Integer.parseInt(patchString);

        return new Version(major, minor, build, patch);

    }

    /**
     * Reads the Chrome version from the user agent of a temporary native WebView. A Crosswalk
     * view is created and destroyed before the WebView is created.
     * @param activity A Nougat activity
     * @return A Version object storing the version of Chrome on a Nougat device
     * @throws UnableToParseUserAgentException if no Chrome version is found in the user agent
     */
    public static Version getFromNougatActivity(Activity activity)
            throws UnableToParseUserAgentException {

        XWalkView mockWalkView = new XWalkView(activity);

        mockWalkView.onDestroy();

        WebView mockWebView = new WebView(activity);
        String userAgent = mockWebView.getSettings().getUserAgentString();

        mockWebView.destroy();

        Pattern chromeVersionPattern = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)");

        Matcher versionMatcher = chromeVersionPattern.matcher(userAgent);

        if (!versionMatcher.find()) {
            throw new UnableToParseUserAgentException("Unable to parse Chrome version from " +
                    "provided string: " + userAgent);
        }

        return Version.getFromString(versionMatcher.group(1));

    }

}
