package com.telbeno.frevolverfreev;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
