package com.zalvitia.fgv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
