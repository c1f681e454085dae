package com.symelor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dkgame.gplay.crisisactiontw";
  public static final String BUILD_TYPE = "releaseGp";
  public static final String FLAVOR = "cmgeTW";
  public static final int VERSION_CODE = 329;
  public static final String VERSION_NAME = "3.16.9";
  public static final boolean LOG_DEBUG = false;
}
