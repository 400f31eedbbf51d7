package pro.zenrobex.connecttv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pro.zenrobex.connecttv";
    public static final String BUILD_TYPE = "release";
    public static final String SITE_URL = "https://vpn-site.example";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.9";
}
