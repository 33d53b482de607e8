package pl.telnenex;

public final class BuildConfig {
    public static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-3940256099942544/1033173712";
    public static final String PRIVACY_URL = "https://telnenex.example/privacy/";
    public static final String PLAY_LICENSE_KEY = "";
    public static final String REMOVE_ADS_PRODUCT = "remove_ads";
    public static final boolean MONETIZATION_ENABLED = true;

    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pl.telnenex";
}
