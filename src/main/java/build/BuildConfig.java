package build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE = "net.renraren.android";
  public static final String BUILD_TYPE = "release";
  public static final String ENVIRONMENT = "production";
  public static final String COMMIT_HASH = "";
  public static final String BUILD_DATE = "";
  public static final String VERSION_NAME = "red5-android-sdk-2.1.0.2-release.b112.red5cloud";
}
