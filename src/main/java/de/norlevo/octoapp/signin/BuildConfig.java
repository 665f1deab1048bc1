package de.norlevo.octoapp.signin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "de.norlevo.octoapp.signin";
  public static final String BUILD_TYPE = "release";

  public static final String BENCHMARK_TEST_ENV = "";

  public static final Boolean BENCHMARK = false;
}
