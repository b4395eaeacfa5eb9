/*
 * Boots the app as Android would from its launcher icon. The launcher activity is found through
 * the package manager rather than named directly, and Robolectric's setup drives it. The module
 * list then comes from the application's React Native host: names are taken from each turbo
 * package's module-info map without building the modules, and the other packages' modules are
 * built against a React context made from the started activity, so names from both kinds of
 * package can be checked.
 */
package com.pribetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidkeystore.AndroidKeyStoreProvider;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the manifest's launcher activity through create, start and resume, and
 * prints the application, the activity and the native modules its React host registers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheLauncherActivityWithItsNativeModules() throws Exception {
        // Native library loading is put in test mode and the keystore provider installed before
        // the activity starts, the same two steps Host.startMainActivity takes.
        SoLoader.setInTestMode();
        AndroidKeyStoreProvider.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Restricting the intent to the app's own package limits resolution to its own manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        List<String> modules = new ArrayList<>();
        // The cast requires the application class to implement ReactApplication; otherwise the
        // test fails here with a ClassCastException.
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof TurboReactPackage) {
                modules.addAll(((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            } else {
                for (NativeModule module : reactPackage.createNativeModules(Host.reactContext(activity))) {
                    modules.add(module.getName());
                }
            }
        }
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " resumed=" + !activity.isFinishing());
        System.out.println("Native modules: " + modules);

        assertEquals(MainActivity.class, activity.getClass());
        assertTrue(modules.contains("HomeAppNativeBridge"));
        assertTrue(modules.contains("ReactNativeKCKeepAwake"));
    }
}
