/*
 * Hosts the app's single web view and connects it to native Android features. onCreate builds the
 * secure preferences and the geofence, fingerprint and Wi-Fi managers, then createWebview wraps a
 * platform web view, sends its navigation and JavaScript dialogs through a delegate, and exposes
 * WebAppInterface to page script as AndroidAppInterface. Script calls WebAppInterface methods, and
 * results come back through executePlatformJavascript, which runs PlatformInterface hooks on the
 * UI thread only after script has called notifyScriptInterfaceReady. Lifecycle callbacks report
 * pause, resume, stop and restart to those same hooks. Runtime permission checks go through the
 * generated MainActivityPermissionsDispatcher, which completes whichever PendingResult listener
 * the bridge stored last.
 */
package com.valdanex.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.net.UrlEscapers;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanex.Constants;
import com.valdanex.ValdanexApplication;
import com.valdanex.fingerprint.ValdanexFingerprintManager;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.LocationServiceState;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.messaging.Notification;
import android.util.Base64;
import com.valdanex.util.HTTPFetcher;
import com.valdanex.util.ImageSaver;
import com.valdanex.util.InstalledApplicationChecker;
import com.valdanex.util.PendingResult;
import com.valdanex.secure_preferences.SecurePreferences;
import com.valdanex.webview.DebuggingUnavailableException;
import com.valdanex.webview.WebViewWrapper;
import com.valdanex.webview.WebViewWrapperDelegate;
import com.valdanex.wifi.OnWifiScanCompleteListener;
import com.valdanex.wifi.WifiNetworkManager;
import com.gallanor.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.bullyboo.encoder.Encoder;
import ru.bullyboo.encoder.methods.AES;

@RuntimePermissions
public class MainActivity extends FragmentActivity {
    /**
     * Checked in two places: shouldOverrideUrlLoading checks it before following a nestmobile
     * link, and hasAppInstalled checks it when script asks for "nest".
     */
    private static final String NEST_PACKAGE_NAME = "com.nest.android";

    /**
     * Preference key for the versionCode in force when the push token was stored;
     * getRegistrationId compares it with the running versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "push_notification_token";
    /**
     * Passed to gcm.register in obtainPushNotificationToken when no usable token is cached.
     */
    protected String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Set in onResume and cleared in onPause. While it is null, showToastMessage drops its
     * messages, and the bridge's permission calls pass null to the dispatcher.
     */
    private static MainActivity currentActivity;

    protected WebViewWrapper webViewWrapper;
    /**
     * True only after the delayed task in onPause has hidden the wrapper, so onResume calls onShow
     * only when onHide was actually called.
     */
    private boolean isWebViewPaused;
    /**
     * Read by the delayed task in onPause, so a resume within the ten-second delay cancels the
     * pending timer pause.
     */
    private boolean isPaused;

    protected SecurePreferences prefs = null;
    protected GeofenceManager geofenceManager = null;
    protected ValdanexFingerprintManager valdanexFingerprintManager = null;
    protected WifiNetworkManager wiFiNetworkManager = null;
    protected Context context;


    /**
     * Holds only the latest request from WebAppInterface.saveImage; a second request before the
     * first completes replaces it, and the first callback is never invoked.
     */
    public PendingResult<String> currentExternalStoragePermissionListener;
    /**
     * Set by checkLocationPermissions and completed by locationPermissionGranted or
     * locationPermissionDenied; each new check replaces the previous listener.
     */
    public PendingResult<Boolean> currentLocationPermissionListener;


    protected GoogleCloudMessaging gcm;
    protected String regId;
    /**
     * Gate for executeJavascript. It is set from script through notifyScriptInterfaceReady, and
     * until then every native-to-script call is logged and dropped.
     */
    private boolean scriptInterfaceReady;

    /**
     * Returns the manifest versionCode of this package. Looking up the app's own package cannot
     * fail in practice, so the checked exception is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        Log.d("myValdanexMobile","Runtime Android SDK Version: " + Integer.toString(Build.VERSION.SDK_INT));

        // no title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Preferences are created before the managers and the web view, because the bridge and the
        // push token code read and write them.
        this.prefs = new SecurePreferences(this);

        this.context = getApplicationContext();

        this.geofenceManager = new GeofenceManager(this);

        // On SDKs below M the fingerprint manager stays null; the bridge's fingerprint methods
        // check for null and then report unavailable or do nothing.
        if(runtimeSDKSupportsFingerprintAPI()) {
            this.valdanexFingerprintManager = initializeFingerprintManager();
        }

        this.wiFiNetworkManager = initializeWifiNetworkManager();

        // Built last, so the managers that bridge methods use already exist when the page's script
        // starts calling in.
        this.createWebview();
    }

    protected void createWebview() {
        // Guards against building a second web view and bridge if this method is called again.
        if(this.webViewWrapper == null) {
            // Initialize webview
            this.webViewWrapper = WebViewWrapper.getImplementationForPlatform(this);

            // Remote debugging is turned on automatically only for builds with the debuggable
            // flag; where the wrapper can't support it, the exception is ignored.
            boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if(isDebuggable) {
                try {
                    this.webViewWrapper.enableDebugging();
                } catch(DebuggingUnavailableException e) { }
            }

            this.webViewWrapper.setDelegate(new WebViewWrapperDelegate() {
                // Returns true when native code takes the URL and false to let the web view load
                // it. The prefix checks run in order, so "http" also covers https. A nestmobile
                // link is consumed even when that app is missing, in which case nothing happens.
                public boolean shouldOverrideUrlLoading(String url) {
                    boolean shouldOverride = true;
                    if(url.startsWith("mailto:")){
                        startEmailActivity(url);
                    } else if(url.startsWith("nestmobile")){
                        if(InstalledApplicationChecker.isAppInstalled(MainActivity.this.context, NEST_PACKAGE_NAME)){
                            launchExternalActivity(url);
                        }
                    } else if(url.startsWith("http")){
                        launchExternalActivity(url);
                    } else if(url.startsWith("tel")){
                        launchExternalActivity(url);
                    } else {
                        shouldOverride = false;
                    }
                    return shouldOverride;
                }

                // Runs the dialog on the UI thread because the delegate may be called from another
                // thread. Both OK and dismissal with back finish with true, so script waiting on
                // the alert is always released.
                public void onJsAlert(final String message, final PendingResult<Boolean> pendingResult) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(message);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingResult.finishWithResult(true);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    pendingResult.finishWithResult(true);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }

                // OK finishes with true; the Cancel button and dismissal both finish with false,
                // so every way of closing the dialog answers the pending confirm.
                public void onJsConfirm(final String message, final PendingResult<Boolean> pendingResult) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(message);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingResult.finishWithResult(true);
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingResult.finishWithResult(false);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    pendingResult.finishWithResult(false);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }

                // A single-line text field supplies the answer: OK returns its text (possibly
                // empty), while Cancel or dismissal returns null, which lets script tell
                // cancellation apart from an empty entry.
                public void onJsPrompt(final String message, final PendingResult<String> pendingResult) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(message);

                            final EditText input = new EditText(MainActivity.this);
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(input);

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingResult.finishWithResult(input.getText().toString());
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingResult.finishWithResult(null);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingResult.finishWithResult(null);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
            });
            // The view starts invisible, and script reveals it through showWebView once its page
            // is ready.
            final View webView = this.webViewWrapper.getView();
            webView.setVisibility(View.INVISIBLE); // Initially hidden
            webView.setBackgroundColor(Color.WHITE);

            LinearLayout contentContainer = this.findViewById(R.id.webViewContainer);
            contentContainer.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Webview settings
            webView.setScrollbarFadingEnabled(true);
            webView.requestFocus(View.FOCUS_DOWN);

            // Initialize the JavaScript-Java bridge
            WebAppInterface webAppInterface = new WebAppInterface(this, this.webViewWrapper);
            // Registered before load so that AndroidAppInterface already exists when the page's
            // first script runs.
            this.webViewWrapper.addJavascriptInterface(webAppInterface, "AndroidAppInterface");

            this.webViewWrapper.load();
        }
    }

    /**
     * The listener reports the result as a JSON string in single quotes, for example
     * _invokeCallback('cb', '{"success":true,"wasIntentionallyCancelled":false}'); if building the
     * JSON fails, an empty object is sent.
     */
    private ValdanexFingerprintManager initializeFingerprintManager() {
        return new ValdanexFingerprintManager(new ValdanexFingerprintManager.OnAuthCompleteListener() {
            public void onAuthComplete(final String callbackName, boolean success, boolean wasIntentionallyCancelled) {
                final JSONObject json = new JSONObject();
                try {
                    json.put("success", success);
                    json.put("wasIntentionallyCancelled", wasIntentionallyCancelled);
                } catch(JSONException e) {

                }
                executePlatformJavascript("_invokeCallback('" + callbackName + "', '" + json.toString() + "')");
            }
        }, this, this.getFragmentManager());
    }

    /**
     * Scan results arrive through the listener, which turns the network names into a JSON array
     * string, for example ["Home","Office"], and passes it quoted to the callback that wifiScan
     * named.
     */
    private WifiNetworkManager initializeWifiNetworkManager() {
        final WifiManager wifi = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiNetworkManager wifiScanner = new WifiNetworkManager(this, wifi);

        wifiScanner.setOnWifiScanCompleteListener(new OnWifiScanCompleteListener() {
            @Override
            public void onEvent(String[] networks, String callbackName) {
                final String networksAsJson = new Gson().toJson(networks);
                executePlatformJavascript("_invokeCallback('" + callbackName + "', '" + networksAsJson + "')");
            }
        });

        return wifiScanner;
    }

    /**
     * Builds a send intent from only the mailto recipient and subject; any other mailto fields are
     * dropped. The chooser lets the user pick the mail app.
     */
    private void startEmailActivity(String mailUrl){
        MailTo mt = MailTo.parse(mailUrl);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
    }

    /**
     * Opens any URI with ACTION_VIEW, which covers the nestmobile, http and tel cases in
     * shouldOverrideUrlLoading.
     */
    private void launchExternalActivity(String urlString){
        Uri nestUri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, nestUri);
        startActivity(intent);
    }

    /**
     * Returns "" when no token is stored, or when the token was saved under a different
     * versionCode, so the caller registers again after an app update. The MIN_VALUE default makes
     * a missing version entry count as a mismatch.
     */
    private String getRegistrationId(Context context) {
        String registrationId = this.prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        int registeredVersion =
                this.prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    @SuppressLint("ApplySharedPref")
    private void storeRegistrationId(Context context, String regId) {
        final int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        executePlatformJavascript("triggerLocalSettingsChanged()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets the generated dispatcher map the result back to saveImage,
        // locationPermissionGranted or their denied handlers.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    /**
     * Called when the system is about to start resuming a previous activity.
     * This is typically used to commit unsaved changes to persistent data, stop animations
     * and other things that may be consuming CPU, and so on. It should do whatever it does
     * very quickly because the next activity will not be resumed until it returns.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.isPaused = true;
        // Script is told right away, but the web view itself keeps running for the ten-second
        // grace period below.
        this.executePlatformJavascript("triggerAppPause()");

        if(this.webViewWrapper != null) {
            // Pause webview updates after 10 seconds
            Handler handler = new Handler();
            // The Handler is bound to the main looper because onPause runs there. After ten
            // seconds, timers are paused and the wrapper is hidden only if no onResume has cleared
            // isPaused meanwhile.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(MainActivity.this.isPaused) {
                        MainActivity.this.webViewWrapper.pauseTimers();
                        MainActivity.this.webViewWrapper.onHide();
                        MainActivity.this.isWebViewPaused = true;
                    }
                }
            }, 10000);
        }

        // Clearing the static reference stops showToastMessage and the bridge's permission calls
        // from reaching a paused activity.
        currentActivity = null;
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point your activity is at the top of the activity stack, with user input going to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;

        if(this.webViewWrapper != null) {
            // Resume webview updates
            this.webViewWrapper.resumeTimers();
            if(this.isWebViewPaused) {
                this.webViewWrapper.onShow();
                this.isWebViewPaused = false;
            }
        }

        currentActivity = this;

        // May show a resolution dialog or finish the activity; the resume hook below is still
        // posted either way.
        checkGooglePlayServices();
        executePlatformJavascript("triggerAppResume()");
    }

    /**
     * Called when you are no longer visible to the user. You will next receive either onRestart(), onDestroy(),
     * or nothing, depending on later user activity. This may happen because the activity is being destroyed, or because another activity (resumed or new) has been resumed and is covering this one.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Assumes the wrapper exists, which onCreate guarantees.
        this.webViewWrapper.getView().setVisibility(View.GONE);
        this.executePlatformJavascript("triggerAppStop()");
    }

    /**
     *  Called after your activity has been stopped, prior to it being started again.
     *  Always followed by onStart().
     */
    @Override
    public void onRestart() {
        super.onRestart();
        this.executePlatformJavascript("triggerAppRestart()");

        // Toggle the visibility to force the web view to redraw itself.
        Handler handler = new Handler();
        // Runs 100 ms later, toggling visibility twice to force a redraw. Because onStop set the
        // view to GONE, it reaches the warning branch unless script has made the view visible or
        // invisible in the meantime.
        handler.postDelayed(new Runnable() {
            public void run() {
                View webView = MainActivity.this.webViewWrapper.getView();
                int currentVisibility = webView.getVisibility();
                if(currentVisibility == View.VISIBLE){
                    webView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                } else if(currentVisibility == View.INVISIBLE){
                    webView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    Log.w("myValdanexMobile", "Can't force the webview to redraw because its current state is unknown");
                }
            }
        }, 100);
    }

    /**
     *  The final call you receive before your activity is destroyed. This can happen either because the activity is
     *  finishing (someone called finish() on it), or because the system is temporarily destroying this instance of the activity to save space.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.webViewWrapper != null) {
            this.webViewWrapper.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(this.webViewWrapper != null) {
            // Forwards results so the wrapper can complete requests it started itself, such as a
            // file chooser.
            this.webViewWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void postNotification(Notification notification){
        showToastMessage(notification.getMessage());
    }

    /**
     * URLEncoder turns spaces into "+", so they are replaced with %20, and it percent-encodes
     * double quotes, so the text can't end the string literal. For example, "Hi there" becomes
     * bannerMessage("Hi%20there").
     */
    private static void showToastMessage(String message){
        if(currentActivity != null){
            try {
                String encodedMessage = URLEncoder.encode(message, "utf-8").replace("+", "%20");
                currentActivity.executePlatformJavascript("bannerMessage(\"" + encodedMessage + "\")");
            } catch (UnsupportedEncodingException e) {
                Log.e("myValdanexMobile", "Encoding exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true only when Play services are usable. A recoverable error shows the system
     * dialog, and any other error finishes the activity.
     */
    private boolean checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void saveImage(String base64EncodedJpeg) {
        ImageSaver imageSaver = new ImageSaver(this.context);
        imageSaver.saveBase64ImageData(base64EncodedJpeg);
        if(this.currentExternalStoragePermissionListener != null) {
            String message = "'{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}'";
            this.currentExternalStoragePermissionListener.finishWithResult(message);
        }
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void externalStoragePermissionDenied() {
        if(this.currentExternalStoragePermissionListener != null) {
            String message = "'{\"hasPermission\": false, \"message\": \"Cannot save screenshot without permission to write to device storage.\"}'";
            this.currentExternalStoragePermissionListener.finishWithResult(message);
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void locationPermissionGranted() {
        if(this.currentLocationPermissionListener != null) {
            this.currentLocationPermissionListener.finishWithResult(true);
        }
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    public void locationPermissionDenied() {
        if(this.currentLocationPermissionListener != null) {
            this.currentLocationPermissionListener.finishWithResult(false);
        }
    }

    /**
     * Back is always consumed and passed to script through triggerBackButton, so the system never
     * finishes the activity on back; every other key goes to the default handling.
     */
    public boolean onKeyDown(int key, KeyEvent evt) {
        boolean handled = false;
        if(key == KeyEvent.KEYCODE_BACK) {
            executePlatformJavascript("triggerBackButton()");
            handled = true;
        } else {
            handled = super.onKeyDown(key, evt);
        }
        return handled;
    }

    /**
     * Readiness is checked here, on the UI thread, when the posted code runs rather than when it
     * was queued.
     */
    private void executeJavascript(String code, ValueCallback<String> callback) {
        if(this.scriptInterfaceReady) {
            Log.d("myValdanexMobile", "Native code executing Javascript: " + code);
            this.webViewWrapper.executeJavascript(code, callback);
        } else {
            Log.w("myValdanexMobile", "Native code attempted to execute Javascript before script interface was ready: " + code);
        }
    }

    private void executePlatformJavascript(String hook) {
        executePlatformJavascript(hook, null);
    }

    /**
     * Wraps the hook as "PlatformInterface." + hook + ";", so "triggerAppPause()" runs as
     * PlatformInterface.triggerAppPause();. It posts to the UI thread because bridge calls and
     * background callbacks arrive on other threads.
     */
    private void executePlatformJavascript(final String hook, final ValueCallback<String> callback) {
        runOnUiThread(new Runnable() {
            public void run() {
                executeJavascript("PlatformInterface." + hook + ";", callback);
            }
        });
    }

    private boolean runtimeSDKSupportsFingerprintAPI() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Locks on the same object as saveStoredValue, so a read can't interleave with a write; a
     * missing key returns null.
     */
    private String retrieveStoredValue(final String key) {
        synchronized(this.prefs) {
            return this.prefs.getString(key, null);
        }
    }

    // Written on the calling thread, so that a read right after it sees the value.
    @SuppressLint("ApplySharedPref")
    private void saveStoredValue(final String key, final String value) {
        // The change notice is posted to the UI thread and runs only after the lock is released
        // and the commit has finished.
        synchronized(this.prefs) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString(key, value);
            editor.commit();
            executePlatformJavascript("triggerLocalSettingsChanged()");
        }
    }

    public class WebAppInterface {
        Context context;
        WebViewWrapper webViewWrapper;
        Handler enqueueInHandler;

        WebAppInterface(Context c, WebViewWrapper webViewWrapper) {
            this.context = c;
            this.webViewWrapper = webViewWrapper;
            // Created in createWebview on the UI thread, so enqueueIn callbacks run on the main
            // looper.
            this.enqueueInHandler = new Handler();
        }

        /**
         * The message is inserted unquoted as a script expression, so callers pass either a
         * single-quoted string or a bare literal such as true.
         */
        private void invokeCallback(final String callbackName, final String message) {
            executePlatformJavascript("_invokeCallback('" + callbackName + "', " + message + ")");
        }

        private void invokeCallback(final String callbackName) {
            executePlatformJavascript("_invokeCallback('" + callbackName + "')");
        }

        /**
         * Guava's fragment escaper leaves ' ( and ) unescaped, so they are encoded by hand so the
         * result can sit inside a single-quoted literal. For example, it's (ok) becomes
         * it%27s%20%28ok%29.
         */
        private String encodeURIComponent(String s) {
            return UrlEscapers.urlFragmentEscaper().escape(s).replaceAll("'", "%27").replaceAll("\\(", "%28").replaceAll("\\)", "%29");
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void enableRemoteDebugging() {
            // Enabling runs on the UI thread; the result is shown as a banner only when an
            // activity is resumed.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        WebAppInterface.this.webViewWrapper.enableDebugging();
                        showToastMessage("Remote debugging enabled.");
                    } catch(DebuggingUnavailableException exception) {
                        showToastMessage(exception.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void notifyScriptInterfaceReady() {
            // Must be called before any native-to-script traffic; until it is, executeJavascript
            // drops every hook, including the lifecycle triggers and callbacks.
            scriptInterfaceReady = true;
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void showWebView() {
            runOnUiThread(new Runnable() {
                public void run() {
                    View webView = WebAppInterface.this.webViewWrapper.getView();
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void hideWebView() {
            runOnUiThread(new Runnable() {
                public void run() {
                    View webView = WebAppInterface.this.webViewWrapper.getView();
                    webView.setVisibility(View.INVISIBLE);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setPlatformAttributes() {
            // Each setter goes through executePlatformJavascript, so script must have called
            // notifyScriptInterfaceReady first or these values are dropped.
            executePlatformJavascript("setBundleIdentifier('" + this.context.getPackageName() + "')");
            executePlatformJavascript("setPlatformName('" + "android" + "')");
            executePlatformJavascript("setManufacturer('" + Build.MANUFACTURER + "')");
            executePlatformJavascript("setModel('" + Build.MODEL + "')");
            executePlatformJavascript("setOsVersion('" + Build.VERSION.RELEASE + "')");
            // The device name is the model and serial joined by a space.
            executePlatformJavascript("setDeviceName('" + Build.MODEL + " " + Build.SERIAL + "')");
            executePlatformJavascript("setDeviceUUID('" + MainActivity.this.prefs.getUUID() + "')");

            try {
                // If the version lookup fails, setAppVersion is skipped and no error reaches
                // script.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                executePlatformJavascript("setAppVersion('" + version + "')");
            } catch(Exception exception) {

            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void exitApp() {
            final Activity activity = (Activity)this.context;
            activity.finish();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getStoredValue(String key) {
            return retrieveStoredValue(key);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setStoredValue(String key, String value) {
            saveStoredValue(key, value);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        @SuppressLint("ApplySharedPref")
        public void clearStoredValue(String key) {
            // Runs without the prefs lock that saveStoredValue and retrieveStoredValue use; the
            // commit is synchronous, and script is then told that settings changed.
            SharedPreferences.Editor editor = MainActivity.this.prefs.edit();
            editor.remove(key);
            editor.commit();
            executePlatformJavascript("triggerLocalSettingsChanged()");

        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        @SuppressLint("ApplySharedPref")
        public void clearStoredValues() {
            SharedPreferences.Editor editor = MainActivity.this.prefs.edit();
            // Clears every entry in the shared preferences, including the push token and its
            // version, so the next obtainPushNotificationToken registers again.
            editor.clear();
            editor.commit();
            executePlatformJavascript("triggerLocalSettingsChanged()");
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void saveImage(final String callbackName, final String data) {
            // Stored before the dispatcher runs, because the grant may complete synchronously when
            // the permission is already held.
            MainActivity.this.currentExternalStoragePermissionListener = new PendingResult<String>() {
                @Override
                public void finishWithResult(String response) {
                    invokeCallback(callbackName, response);
                }
            };

            // The dispatcher either calls saveImage(data) at once or requests the permission, and
            // the result later arrives through onRequestPermissionsResult.
            MainActivityPermissionsDispatcher.saveImageWithCheck(currentActivity, data);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void keepScreenOn() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The keep-screen-on flag belongs to the view, so it applies only while that
                    // view is shown in the window.
                    WebAppInterface.this.webViewWrapper.getView().setKeepScreenOn(true);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void allowScreenDimming() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebAppInterface.this.webViewWrapper.getView().setKeepScreenOn(false);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void obtainPushNotificationToken(){
            try {
                // Called on the bridge's thread; if Play services are unavailable, no token event
                // is sent to script.
                boolean hasGooglePlayServices = MainActivity.this.checkGooglePlayServices();
                if(hasGooglePlayServices) {
                    // Get push notification token
                    MainActivity.this.gcm = GoogleCloudMessaging.getInstance(this.context);

                    // Check if app was updated; if so, it must clear the registration ID
                    // since the existing regID is not guaranteed to work with the new
                    // app version.
                    MainActivity.this.regId = MainActivity.this.getRegistrationId(this.context);

                    if (MainActivity.this.regId.isEmpty()) {
                        // gcm.register blocks until registration finishes; the new token is stored
                        // with the current versionCode, which also fires
                        // triggerLocalSettingsChanged.
                        MainActivity.this.regId = MainActivity.this.gcm.register(MainActivity.this.SENDER_ID);
                        storeRegistrationId(this.context, MainActivity.this.regId);
                    }
                    // Fires with the cached token or the newly registered one. An IOException
                    // skips this, so script gets only the log entry.
                    executePlatformJavascript("triggerNotificationTokenObtained('" + MainActivity.this.regId + "')");
                }
            } catch (IOException ex) {
                Log.e("myValdanexMobile", "Unable to obtain a push notification token", ex);
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void clearNotifications() {
            // Cancels all notifications this app has posted.
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean isNotificationSoundConfigurable() {
            // On Android API 26 (8.0) and higher, we can't set the sound on a notification, so we
            // need to let the server know.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void hideSoftKeyboard() {
            // Uses the web view's window token, so it hides whatever keyboard that window has
            // shown.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.webViewWrapper.getView().getWindowToken(), 0);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void sendGoogleAnalyticsEvent(String event, String action, String label) {
            // Passes the values straight to the application-level helper.
            ValdanexApplication.sendGoogleAnalyticsEvent(event, action, label);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void sendGoogleAnalyticsTiming(String event, String action, String label, long duration) {
            ValdanexApplication.sendGoogleAnalyticsTiming(event, action, label, duration);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void checkLocationPermissions(final String callbackName) {
            // Boolean.toString yields a bare true or false, which invokeCallback inserts as a
            // script literal.
            MainActivity.this.currentLocationPermissionListener = new PendingResult<Boolean>() {
                @Override
                public void finishWithResult(Boolean response) {
                    invokeCallback(callbackName, Boolean.toString(response));
                }
            };

            // Completes through locationPermissionGranted or locationPermissionDenied, which
            // finish the listener set above.
            MainActivityPermissionsDispatcher.locationPermissionGrantedWithCheck(currentActivity);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void areLocationServicesEnabled(String callbackName) {
            LocationServiceState locationState = new LocationServiceState(this.context);
            // Reports true only when GPS, network location and high-accuracy mode are all on.
            invokeCallback(callbackName, Boolean.toString(locationState.gpsEnabled && locationState.networkEnabled && locationState.highAccuracyEnabled));
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void getLocationServicesWarningMessage(String callbackName) {
            LocationServiceState locationState = new LocationServiceState(this.context);

            // The literal holds backslash-n character pairs, not newline characters. When all
            // three services are on, the message is just this header.
            String message = "Geofencing needs some additional location services to be enabled to function properly:\\n\\n";
            if (!locationState.gpsEnabled) {
                message = message + "* GPS is not enabled.\\n";
            }
            if (!locationState.networkEnabled) {
                message = message + "* Network-based location is not enabled.\\n";
            }
            if (!locationState.highAccuracyEnabled) {
                message = message + "* High accuracy location mode is not enabled.\\n\\n";
            }

            JSONObject json = new JSONObject();
            try {
                json.put("message", message);
            } catch(JSONException e) {
                Log.e("myValdanexMobile", "Failed to create JSON from getLocationServicesWarningMessage");
                invokeCallback(callbackName, "{\"message\":null}");
                return;
            }

            // Sent as a single-quoted JSON string such as '{"message":"..."}'.
            invokeCallback(callbackName, "'" + json.toString() + "'");
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openAppSettings() {
            // Opens the details page for the fixed package com.gallanor.android and starts it as a
            // new task.
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.gallanor.android"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(i);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openLocationServiceSettings() {
            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(i);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openWifiSettings() {
            Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(i);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setGeofences(String jsonGeofences) {
            // Each element must have id, name, latitude, longitude, hrefAcknowledge, hrefEnter and
            // hrefExit as strings and radius as an int. A missing or mistyped field in any element
            // aborts the whole update, and the manager keeps its previous geofences.
            final ArrayList<SimpleGeofence> simpleGeofences = new ArrayList<SimpleGeofence>();
            try {
                JSONArray geofences = new JSONArray(jsonGeofences);
                for (int i = 0; i < geofences.length(); i++) {
                    JSONObject geofence = geofences.getJSONObject(i);
                    final SimpleGeofence simpleGeofence = new SimpleGeofence(geofence.getString("id"), geofence.getString("name"), geofence.getString("latitude"), geofence.getString("longitude"), geofence.getInt("radius"), geofence.getString("hrefAcknowledge"), geofence.getString("hrefEnter"), geofence.getString("hrefExit"));
                    simpleGeofences.add(simpleGeofence);
                }
            } catch(JSONException e) {
                Log.e("myValdanexMobile", "setGeofences called with invalid JSON: " + jsonGeofences);
                return;
            }
            geofenceManager.setGeofences(simpleGeofences);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void startGeofenceService() {
            geofenceManager.startGeofenceService();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void stopGeofenceService() {
            geofenceManager.stopGeofenceService();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getGeofenceCrossings() {
            // Returned synchronously as a JSON string, so script gets the value directly instead
            // of through a callback.
            return geofenceManager.getGeofenceCrossingsAsJSON();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean hasAppInstalled(String app) {
            String packageName;
            // Only "nest" maps to a real package name; any other name checks a package literally
            // called "unknown".
            switch(app) {
                case "nest":
                    packageName = NEST_PACKAGE_NAME;
                    break;

                default:
                    packageName = "unknown";
                    break;
            }

            return InstalledApplicationChecker.isAppInstalled(this.context, packageName);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void wifiScan(String callbackName) {
            // Returns at once; the names are reported later through the listener set in
            // initializeWifiNetworkManager.
            wiFiNetworkManager.startScan(callbackName);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void connectToWifiNetwork(String networkName, String networkPassword) {
            wiFiNetworkManager.connectToWifiNetwork(networkName, networkPassword);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean isFingerprintAuthAvailable() {
            // False on SDKs below M, where the manager is null.
            return (valdanexFingerprintManager != null && valdanexFingerprintManager.isFingerprintAuthAvailable());
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void authenticateWithFingerprint(String callbackName) {
            if(valdanexFingerprintManager != null) {
                // The outcome arrives through the listener built in initializeFingerprintManager,
                // keyed by callbackName.
                valdanexFingerprintManager.startAuth(callbackName);
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void cancelFingerprintAuthentication() {
            if(valdanexFingerprintManager != null) {
                valdanexFingerprintManager.cancelAuth();
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void nativeHTTPRequest(final String callbackName, String method, String url, String headersJson, String body) {
            Gson gson = new Gson();
            Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
            // The headers must be a flat JSON object of string to string, which Gson turns into
            // the map.
            Map<String, String> headers = gson.fromJson(headersJson, stringStringMap);

            try {
                new HTTPFetcher().request(method, url, headers, body, new PendingResult<HTTPFetcher.HTTPResult>() {
                    @Override
                    public void finishWithResult(HTTPFetcher.HTTPResult result) {
                        JSONObject json;
                        try {
                            json = result.toJSON();
                            String jsonString = json.toString();

                            // The result JSON is percent-encoded and single-quoted, so quotes and
                            // parentheses in the response body can't break the generated script.
                            invokeCallback(callbackName, "'" + encodeURIComponent(jsonString) + "'");
                        } catch (JSONException e1) {
                            Log.e("myValdanexMobile", "Failed to create JSON in nativeHTTPRequest");

                            invokeCallback(callbackName, "'" + encodeURIComponent("{\"error\":true,\"errorDescription\":\"Failed to create JSON from nativeHTTPGet\"}") + "'");
                        }
                    }
                });
            } catch(HTTPFetcher.UnsupportedMethodError e) {
                // A method HTTPFetcher rejects is reported to the same callback as an error
                // object; if even that JSON fails, no callback runs.
                try {
                    JSONObject json = new JSONObject();
                    json.put("error", true);
                    json.put("errorDescription", e.getMessage());
                    String jsonString = json.toString();

                    invokeCallback(callbackName, "'" + encodeURIComponent(jsonString) + "'");
                } catch(JSONException e1) { }
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void enqueueIn(final String callbackName, float timeoutMS) {
            // The callback bypasses executePlatformJavascript, so it runs whether or not
            // notifyScriptInterfaceReady has been called. The float delay is truncated, so 250.7
            // ms waits 250 ms.
            this.enqueueInHandler.postDelayed(new Runnable() {
                public void run() {
                    WebAppInterface.this.webViewWrapper.executeJavascript("PlatformInterface._invokeCallback('" + callbackName + "')", null);
                }
            }, (long) timeoutMS);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String encryptStringFor724OpenAuth(String secret, String value) {
            // Pads up to the next multiple of 16 chars, so the count is 1 to 16. For example, 20
            // chars give 12 padding chars: eleven zero chars followed by one char with value 12,
            // and a length already divisible by 16 gets a full block of 16.
            int paddingLength = 16 - (value.length() % 16);

            char[] padding = new char[paddingLength];

            if(paddingLength > 0) {
                padding[paddingLength - 1] = (char)paddingLength;
            }

            String paddedValue = value + new String(padding);

            // Encrypt using AES/ECB without padding
            String ciphertextBase64 = Encoder.BuilderAES()
                    .message(paddedValue)
                    .method(AES.Method.AES_ECB_NO_PADDING)
                    .key(secret)
                    .keySize(AES.Key.SIZE_128)
                    .encrypt();

            // Re-encode the result as URL-safe Base64
            byte[] ciphertextBytes = ciphertextBase64.getBytes();
            // The encoder returns standard Base64, which is decoded and re-encoded with the
            // URL-safe alphabet ("-" and "_" in place of "+" and "/"). Because NO_WRAP and
            // NO_PADDING aren't set, the output keeps "=" padding and line breaks.
            byte[] encodedBytes = Base64.decode(ciphertextBytes, Base64.DEFAULT);
            encodedBytes = Base64.encode(encodedBytes, Base64.URL_SAFE);
            String encoded = new String(encodedBytes);

            return encoded;
        }
    }
}
