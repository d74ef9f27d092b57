package com.tellavan.wonderai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tellavan.wonderai";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.4.2";
}
