package com.bralador.ams.notifier;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralador.ams.notifier";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String VERSION_NAME = "3.50";
  // Field from default config.
  public static final int VERSION_CODE = 46;
}
