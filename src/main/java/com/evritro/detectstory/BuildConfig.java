package com.evritro.detectstory;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
