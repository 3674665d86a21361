package com.branofen.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000001";

  public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002";

  public static final String ADMOB_NATIVE_ID = "ca-app-pub-0000000000000000/0000000003";

  public static final String GOOGLE_API_KEY = "QUp6IXH0HCZaX7mLNAO8JRaSI1YLRJmaC1JuKbCUVXKuV7u6qL3h";

  public static final boolean SHOW_ADMOB = false;

  public static final boolean SHOW_LOG = false;

  public static final String APPLICATION_ID = "com.branofen.android";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.8.8";

  public static final int VERSION_CODE = 288;
}
