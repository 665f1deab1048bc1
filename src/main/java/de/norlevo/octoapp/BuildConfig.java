package de.norlevo.octoapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "de.norlevo.octoapp";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 302020;

  public static final String VERSION_NAME = "3.2.10";

  public static final Boolean BENCHMARK = false;

  public static final String BENCHMARK_TEST_ENV = "";
}
