package com.ixvoro.theme;

public final class BuildConfig {
  public static final String FLAVOR = "FractalArt";
  public static final String APPLICATION_ID = "com.ixvoro.fractal.art";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.2";
}
