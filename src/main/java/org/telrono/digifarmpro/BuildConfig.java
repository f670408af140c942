package org.telrono.digifarmpro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.telrono.digifarmpro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30010;
  public static final String VERSION_NAME = "3.0.10";
}
