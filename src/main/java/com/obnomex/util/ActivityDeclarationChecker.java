package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks if your Activity class is declared in AndroidManifest
 *
 */
public class ActivityDeclarationChecker {


    /**
     * Checks if activity class is declared in the AndroidManifest
     */
    public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        context = context.getApplicationContext();
        ComponentName cn = new ComponentName(context, activityClass);
        try {
            // Throws when the component is absent from the manifest. Any failure is reported as
            // not declared.
            context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }


}
