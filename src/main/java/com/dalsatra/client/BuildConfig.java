package com.dalsatra.client;

public final class BuildConfig {
  public static final String VERSION_NAME = "0.7.6-double-tap-96";
  public static final int VERSION_CODE = 96;
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.dalsatra.client.dragonlab";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String M2_DATA_URL = "local";
  public static final boolean M2_DATA_BUNDLED = false;
  public static final int M2_DATA_VERSION = 4;
  public static final String M2_SERVER_MODE = "remote";
  public static final String M2_PROFILE = "dragonmt2-doubletap96";
  public static final String M2_SERVER_HOST = "203.0.113.10";
  public static final String M2_SERVER_LIST_URL = "";
  public static final String M2_DEV_URL = "";
  public static final int M2_AUTH_PORT = 39995;
  public static final int M2_CHANNEL_PORT = 23002;
  public static final int M2_GAME_PORT_OFFSET = 0;
  public static final String M2_UPDATE_CHANNEL = "";
  public static final String M2_UPDATE_MANIFEST_URL = "https://203.0.113.10/patch-test/mobile/lab85/manifest.json";
}
