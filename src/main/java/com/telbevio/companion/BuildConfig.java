package com.telbevio.companion;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.telbevio.companion";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "124";
    public static final int VERSION_CODE = 124;

    public static final String LOCAL_SERVER_URL = "https://relay.example/";

    public static final String TUNNEL_SERVER_URL = "http://relay.example/";

    public static final String API_BASE_URL = "https://service.example/";
}
