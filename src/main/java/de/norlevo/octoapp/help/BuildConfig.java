package de.norlevo.octoapp.help;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BENCHMARK_TEST_ENV = "";

  public static final Boolean BENCHMARK = false;

  public static final String LIBRARY_PACKAGE_NAME = "de.norlevo.octoapp.help";

  public static final String BUILD_TYPE = "release";
}
