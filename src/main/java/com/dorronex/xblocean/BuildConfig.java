package com.dorronex.xblocean;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorronex.xblocean";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11502;
  public static final String VERSION_NAME = "1.15.2";
}
