package com.obdaro.android.mln;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obdaro.android.mln.MLN_59f96f678c5db0f78623668f06311f06";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4908052;
  public static final String VERSION_NAME = "v4.33.3.4";
  public static final String APP_ID = "2205";
  public static final String APP_NAME = "Local News App";
  public static final Boolean APP_TINT_INVERTED = Boolean.parseBoolean("false");
  public static final String APP_SHARE_LOCATION = "https://play.google.com/store/apps/details?id=com.obdaro.android.mln.MLN_59f96f678c5db0f78623668f06311f06";
  public static final Double DEFAULT_LATITUDE = Double.parseDouble("29.4721483");
  public static final Double DEFAULT_LONGITUDE = Double.parseDouble("-98.5246762");
  public static final String DEBUG_SENTRY_DSN = "";
  public static final Boolean HAS_CUSTOM_PUSH_SOUND = Boolean.parseBoolean("false");
  public static final String FILE_PROVIDER = "com.obdaro.android.mln.MLN_59f96f678c5db0f78623668f06311f06.fileprovider";
  public static final Boolean HAS_SPONSORED_SPLASH = Boolean.parseBoolean("false");
  public static final String MARKETPLACE_ID = "1";
  public static final Boolean TEST_MODE = Boolean.parseBoolean("false");
  public static final Boolean TOOLED_MODE = Boolean.parseBoolean("false");
  public static final String BUILD_DATE = "August 01 2019";
}
