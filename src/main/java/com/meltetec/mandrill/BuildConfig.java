package com.meltetec.mandrill;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
