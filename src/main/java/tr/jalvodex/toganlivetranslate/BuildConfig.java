package tr.jalvodex.toganlivetranslate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tr.jalvodex.toganlivetranslate.audiofix";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 160;
  public static final String VERSION_NAME = "1.6.0-test";
  public static final String TOKEN_ENDPOINT = "https://service.example/api/live-token.php";
  public static final String UPDATE_ENDPOINT = "https://translate.service.example/api/update.php?platform=android";
  public static final String API_GUIDE_URL = "https://translate.service.example/gemini-api.php";
  public static final String GOOGLE_WEB_CLIENT_ID = "";
}
