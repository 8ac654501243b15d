package com.obnomex.util;

import android.content.Context;

/**
 * Holds the application context for the app's helpers.
 */
public class ContextHelper {

    private final Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }
}
