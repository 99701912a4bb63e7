package com.app.rcn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.app.rcn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ravn";
  public static final int VERSION_CODE = 451;
  public static final String VERSION_NAME = "3.5.1.1";
}
