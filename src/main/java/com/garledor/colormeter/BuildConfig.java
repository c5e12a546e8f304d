package com.garledor.colormeter;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.4.20";
    public static final int VERSION_CODE = 20420;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.garledor.colormeter";
}
