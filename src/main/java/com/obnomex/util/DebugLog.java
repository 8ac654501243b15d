package com.obnomex.util;

import com.obnomex.p4p.AppConfig;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Logging helper whose output depends only on AppConfig.stage.
 */
public class DebugLog {

    private static final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static HashMap cache = new HashMap();

    /**
     * Currently has no effect.
     */
    public static void setDebugEnabled(boolean enabled) {
    }



    /**
     * Writes a log message unless the build stage is LIVE.
     *
     * @param tag  The tag.
     * @param text The text.
     */
    public static void d(String tag, String text) {
        // Nothing is logged at the LIVE build stage. Other stages log at info level despite the
        // method name.
        if (AppConfig.stage == AppConfig.BuildStage.LIVE) {
            return;
        }
        android.util.Log.i("FLog-DISABLED-" + tag, text);
    }

    public static void d(String tag, String text, Throwable e) {
        if (AppConfig.stage == AppConfig.BuildStage.LIVE) {
            return;
        }
        if (e == null) {
            android.util.Log.i("FLog-DISABLED-" + tag, text);
        } else {
            android.util.Log.i("FLog-DISABLED-" + tag, text, e);
        }
    }

}
