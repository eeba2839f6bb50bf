package info.selnorex.tools;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
