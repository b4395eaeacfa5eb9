/*
 * Checked exception reporting that remote web debugging cannot be enabled on this device.
 */
package com.valdanex.webview;

public class DebuggingUnavailableException extends Exception {

    DebuggingUnavailableException(String message) {

        super(message);

    }

}
