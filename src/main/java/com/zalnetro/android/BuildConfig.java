package com.zalnetro.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zalnetro.android";
  public static final String BUILD_TYPE = "publicBeta";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "1.0.51";
  public static final String OPENAI_API_KEY = "";
  public static final Boolean DIRECT_OPENAI_ENABLED = false;
  public static final Boolean PLAY_DISTRIBUTION = false;
}
