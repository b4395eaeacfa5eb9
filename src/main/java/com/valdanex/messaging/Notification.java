/*
 * Holds a message built from a bundle: the title falls back to a fixed string, the message may be
 * null, and the unread count is parsed from its string form.
 */
package com.valdanex.messaging;

import android.os.Bundle;

public class Notification {
    public static final int NOTIFICATION_ID = 13843098;
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TITLE = "title";
    public static final String KEY_UNREAD = "unread";

    private String title;
    private String message;
    private int unreadCount;

    public Notification(Bundle bundle) {
        title = bundle.getString(KEY_TITLE, "Valdanex Alert");
        message = bundle.getString(KEY_MESSAGE);
        unreadCount = Integer.parseInt(bundle.getString(KEY_UNREAD));
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
