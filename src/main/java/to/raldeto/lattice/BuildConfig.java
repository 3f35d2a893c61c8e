package to.raldeto.lattice;

public final class BuildConfig {
    public static final String CHANNEL = "prod";
    public static final String APPLICATION_ID = "to.raldeto.lattice";
    public static final String ACCOUNT_BASE_URL = "https://app.account.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
}
