package com.drabetec.utility;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drabetec.utility";
  public static final String BUILD_TYPE = "release";
  public static final String CONSOLE_FIRMWARE_URL = "https://downloads.example/ic_console/v1";
  public static final String GEN_2_FIRMWARE_URL = "https://downloads.example/powermeter/v2/firmware";
  public static final String GEN_3_FIRMWARE_URL = "https://downloads.example/powermeter/firmware";
  public static final boolean DEVELOPER_MODE_POSSIBLE = false;
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.4.0";
}
