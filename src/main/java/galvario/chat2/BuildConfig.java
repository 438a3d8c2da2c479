package galvario.chat2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "galvario.chat2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String apiDomainName = "http://%1$s.app.example/restapi/";
  public static final String termsURL = "http://app.example/SOFTWARE-SERVICE-AGREEMENT.html";
  public static final String registerURL = "https://app.example";
}
