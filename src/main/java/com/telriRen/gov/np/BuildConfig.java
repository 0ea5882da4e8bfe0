package com.telriRen.gov.np;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.diginepal.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.0.32";
  public static final boolean SMS_IMPORT = false;
  public static final String NEPCONNECT_API_BASE_URL = "https://backend.example";
  public static final String NEPCONNECT_ICE_SERVERS = "";
}
