package com.pribetor;

import android.app.Activity;

import androidkeystore.AndroidKeyStoreProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.teltedor.homeappnativebridge.HomeAppNativeBridgeModule;
import com.teltedor.homeappnativebridge.HomeAppNativeBridgePackage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part in tests: the device's keystore and native libraries, a started app, the
 * bridge module as React Native hands it out, and a promise that records what it gets.
 */
public final class Host {
    private Host() {
    }

    public static ActivityController<MainActivity> startMainActivity() {
        SoLoader.setInTestMode();
        AndroidKeyStoreProvider.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ReactApplicationContext reactContext(Activity activity) {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        return context;
    }

    public static HomeAppNativeBridgeModule bridge(Activity activity) {
        return (HomeAppNativeBridgeModule) new HomeAppNativeBridgePackage()
                .getModule("HomeAppNativeBridge", reactContext(activity));
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the main looper. */
    public static void awaitIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Each call as "resolve [value]" or "reject [code, message, ...]". */
    public static class Recorded {
        public final List<String> calls = new ArrayList<>();
        public final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });

        public String last() {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }
}
