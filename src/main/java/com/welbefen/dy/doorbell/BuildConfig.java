package com.welbefen.dy.doorbell;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welbefen.dy.doorbell";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "木蚂蚁";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "";
}
