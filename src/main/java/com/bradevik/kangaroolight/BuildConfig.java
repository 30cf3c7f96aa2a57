package com.bradevik.kangaroolight;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
