package de.quarinex.pos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.quarinex.pos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direkt";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.6.1";

  public static final String UPDATE_KANAL = "stabil";
}
