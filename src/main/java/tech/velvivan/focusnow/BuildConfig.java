package tech.velvivan.focusnow;

/** Build constants (what the Android build would generate): the domestic production build. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velvivan.focusnow";
  public static final String ENV = "prod";
  public static final String REGION = "cn";
}
