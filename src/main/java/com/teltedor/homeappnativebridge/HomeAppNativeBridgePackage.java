/*
 * Registers HomeAppNativeBridgeModule for TurboModule loading. The runtime reads metadata from
 * getReactModuleInfoProvider under the module's name, then calls getModule with that name to get
 * an instance. Any other name gets null.
 */
package com.teltedor.homeappnativebridge;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class HomeAppNativeBridgePackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactApplicationContext) {
    // Each matching request builds a new module, so its lazily created services belong to that
    // instance.
    if (name.equals(HomeAppNativeBridgeModule.NAME)) {
      return new HomeAppNativeBridgeModule(reactApplicationContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // The map key and the info's name and class-name fields all use the module NAME.
      // isTurboModule set to true marks it for loading as a TurboModule.
      moduleInfos.put(
        HomeAppNativeBridgeModule.NAME,
        new ReactModuleInfo(
          HomeAppNativeBridgeModule.NAME,
          HomeAppNativeBridgeModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          true, // hasConstants
          false, // isCxxModule
          true // isTurboModule
        )
      );
      return moduleInfos;
    };
  }
}
