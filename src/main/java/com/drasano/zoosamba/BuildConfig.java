package com.drasano.zoosamba;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
