package com.nordera.client;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.nordera.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 5200;
  public static final String VERSION_NAME = "5.2.0-full";
  public static final String GAME_DATA_VERSION = "1";
  public static final boolean INCLUDE_GAME_DATA = true;
  public static final int PACKAGED_ASSET_FILE_COUNT = 18690;
}
