package com.tormetra.android.pos;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BuildConfig {
    public static final AtomicBoolean IS_TESTING = new AtomicBoolean(false);
}
