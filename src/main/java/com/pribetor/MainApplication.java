package com.pribetor;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.braritra.keepawake.KCKeepAwakePackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.gallanor.android.BuildConfig;
import com.teltedor.homeappnativebridge.HomeAppNativeBridgePackage;
import com.valdanex.ValdanexApplication;
import com.valdanex.messaging.GcmIntentService;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends ValdanexApplication implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(
                    new MainReactPackage(),
                    new HomeAppNativeBridgePackage(),
                    new KCKeepAwakePackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AppLifecycleHandler());
        // The channel that push alerts are posted to, as GcmIntentService creates it with sound on.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(GcmIntentService.NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName("Alerts")
                        .setDescription(getString(R.string.notification_channel_desc))
                        .build());
    }
}
