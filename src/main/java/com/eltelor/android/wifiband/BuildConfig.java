package com.eltelor.android.wifiband;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eltelor.android.wifiband";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "target";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "0.3.5";
}
