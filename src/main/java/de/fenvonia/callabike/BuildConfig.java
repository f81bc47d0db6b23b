package de.fenvonia.callabike;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.fenvonia.callabike";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "callabike";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "4.14.8";
  // Fields from build type: release
  public static final String SEARCH_AUTHORITY = "de.fenvonia.callabike.AddressSuggestionsProvider";
}
