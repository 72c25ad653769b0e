package com.dalrovik.zombeoandjuliet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
