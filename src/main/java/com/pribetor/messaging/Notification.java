/*
 * Wraps an alert payload map, reading the title, message and unread count once when the object is
 * built.
 */
package com.pribetor.messaging;

import java.util.Map;

public class Notification {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_UNREAD = "unread";

    private final String title;
    private final String message;
    private final int unreadCount;

    public Notification(Map<String, String> data) {
        title = data.get(KEY_TITLE);
        message = data.get(KEY_MESSAGE);
        String number = data.get(KEY_UNREAD);
        // An absent unread value becomes 0, while a value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        unreadCount = number == null ? 0 : Integer.parseInt(number);
    }

    /**
     * All three keys must be present with non-null values. Their content is not checked, so an
     * empty title passes.
     */
    public static boolean isValidData(Map<String, String> data) {
        return data.get(KEY_TITLE) != null &&
               data.get(KEY_MESSAGE) != null &&
               data.get(KEY_UNREAD) != null;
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
