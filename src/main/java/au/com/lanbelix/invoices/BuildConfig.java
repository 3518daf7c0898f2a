package au.com.lanbelix.invoices;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "1.0.286";

    public static final String APPLICATION_ID = "au.com.lanbelix.invoices";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 286;
}
