/*
 * Looks up the running process record for this app and builds InstalledAppInfo for a package from
 * PackageManager. The result uses the launch intent to decide whether the package counts as
 * installed.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obnomex.p4p.App;

public class PackageUtils {


	public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context ctx) {

		try {
			// The current process is found by matching its pid. null is returned if it is absent
			// or if any call fails, including a null process list.
			int pid = android.os.Process.myPid();

			ActivityManager mActivityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo rapi : mActivityManager.getRunningAppProcesses()) {
				if (rapi.pid == pid) {
					return rapi;
				}
			}
		} catch (Throwable e) {

		}

		return null;
	}


	public final static InstalledAppInfo getCurrentAppInfo() {

		// Uses the App singleton as the context and package name source.
		return getAppInfo(App.getInstance(), App.getInstance().getPackageName());
	}

	public final static InstalledAppInfo getAppInfo(Context ctx, String packageName) {
		PackageManager manager = ctx.getPackageManager();

		try {

			// A missing package throws here and lands in the catch, which yields an entry with no
			// launch intent.
			PackageInfo info = manager.getPackageInfo (
					packageName, PackageManager.GET_ACTIVITIES);

			Intent launchIntent = manager.getLaunchIntentForPackage(packageName);

			InstalledAppInfo result = new InstalledAppInfo(packageName, true, launchIntent);
			if (info != null) {
				result.setVersion(info.versionName, info.versionCode);
			}
			return result;

		} catch (Throwable e) {
			InstalledAppInfo result = new InstalledAppInfo(packageName, false, null);


			return result;
		}
	}


	public static class InstalledAppInfo {

		/**
		 * Only the launch intent is kept, and the isInstalled argument is not stored.
		 */
		private InstalledAppInfo(String packageName, boolean isInstalled, Intent launchInent) {
			this.launchIntent = launchInent;

		}

		void setVersion(String name, long code) {

		}

		private Intent launchIntent;

		/**
		 * A package that is installed but has no launch activity also reports false.
		 */
		public boolean isInstalled() {
			return launchIntent != null;
		}

		public Intent getLaunchIntent() {
			return launchIntent;
		}

	}
}
