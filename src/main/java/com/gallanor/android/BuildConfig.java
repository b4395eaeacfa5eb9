package com.gallanor.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallanor.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phoneArmv7";
  public static final int VERSION_CODE = 502000;
  public static final String VERSION_NAME = "5.2.0";
  public static final String FLAVOR_app = "phone";
  public static final String FLAVOR_architecture = "armv7";
}
