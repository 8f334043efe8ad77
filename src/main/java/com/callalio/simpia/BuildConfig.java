package com.callalio.simpia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callalio.simpia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024032975;
  public static final String VERSION_NAME = "1.8.115";
  
}
