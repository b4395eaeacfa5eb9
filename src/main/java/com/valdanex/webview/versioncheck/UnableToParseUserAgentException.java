package com.valdanex.webview.versioncheck;

/**
 * Exception to be thrown when the system cannot parse the user agent string.
 */
public class UnableToParseUserAgentException extends Exception {

    UnableToParseUserAgentException(String message) {

        super(message);

    }

}
