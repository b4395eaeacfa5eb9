package com.valdanex;

public final class Constants {
    // Logging-related
    public static final String APPTAG = "myValdanexMobile";

    /*
     * Define a request code to send to Google Play services This code is
     * returned in Activity.onActivityResult
     */
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

}
