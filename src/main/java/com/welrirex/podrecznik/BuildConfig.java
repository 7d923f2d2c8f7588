package com.welrirex.podrecznik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.welrirex.podrecznik";
    public static final String BUILD_TYPE = "release";
    public static final String MANIFEST_URL = "https://plan.example/apka/manifest.json";
    public static final String START_URL = "https://plan.example/";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;
}
