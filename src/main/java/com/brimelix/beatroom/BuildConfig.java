package com.brimelix.beatroom;

final class BuildConfig {
    static final boolean DEBUG = true;
    static final String VERSION_NAME = "1.1.0-test";
}
