package ru.obsatec.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.obsatec.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10354;
  public static final String VERSION_NAME = "1.3.54-native";
}
