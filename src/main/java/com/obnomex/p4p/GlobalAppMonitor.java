/*
 * Counts how many app components are currently running, using broadcasts sent only within this
 * app. It calls the App's launch setup when the first one starts, and calls onInvalidated after a
 * quiet delay once none remain. Components send start and stop broadcasts from their lifecycle,
 * and the single receiver instance created by init adjusts the count in onReceive. Each time the
 * count reaches zero or below, a background thread sleeps for stopDelayMillis. Under the instance
 * lock it then marks the app stopped and invalidates it, unless another start arrived meanwhile.
 * init must run before broadcasts are counted, because the constructor registers with the context
 * init stores.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.obnomex.util.PackageUtils;

/**
 * can be used by app/activities/services to inform about their status, run this like app.onInvalidate if needed to reload anything (inform user, etc..)
 */
public class GlobalAppMonitor extends BroadcastReceiver {

	private static final String logTag = GlobalAppMonitor.class.getSimpleName();

	/**
	 * Created once by init; until then isAnyComponentActive reports false.
	 */
	private static GlobalAppMonitor instance;
	private static Context appContext;
	/**
	 * Quiet period each idle thread waits before invalidating, here 10 * 1000 = 10000 ms.
	 */
	public static int stopDelayMillis = 10 * 1000;
	/**
	 * Starts true so that the first start broadcast triggers onLaunchSetup.
	 */
	private volatile boolean stopped = true;
	/**
	 * Raised per start and lowered per stop broadcast; read and written under this instance's lock
	 * in onReceive and the idle thread.
	 */
	private volatile int activeComponentCount = 0;

	/**
	 * Requires appContext to be set already, which init does before constructing.
	 */
	protected GlobalAppMonitor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a runtime receiver must declare whether it is exported; not exported
			// means other apps cannot deliver to it.
			appContext.registerReceiver(this, this.buildFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(this, this.buildFilter());
		}
	}

	private IntentFilter buildFilter() {
		return new IntentFilter(getActionName(appContext));
	}

	public static void sendStartBroadcast(Context context) {
		Intent i = createBroadcastIntent(context);
		i.putExtra("componentStart", true);
		context.sendBroadcast(i);
	}

	public static void sendStopBroadcast(Context context) {
		Intent i = createBroadcastIntent(context);
		i.putExtra("componentStop", true);
		context.sendBroadcast(i);
	}


	public static boolean isAnyComponentActive() {
		if (instance==null) return false;
		return (instance.activeComponentCount>0);
	}

	private static Intent createBroadcastIntent(Context context) {
		Intent intent = new Intent(getActionName(context));
		// Restricts delivery to receivers inside this app's package.
		intent.setPackage(context.getPackageName());
		return intent;
	}
	

	private static String getActionName(Context context){
		// Sender and filter both derive the action from the package, so they match; for package
		// "a.b" it is "a.b.GlobalAppMonitor".
		return context.getPackageName() + ".GlobalAppMonitor";
	}

	public static void init(Context ctx){
		// Keeps the application context, so an activity passed in is not retained; later calls
		// never replace it.
		if (appContext== null) appContext = ctx.getApplicationContext();
		if (instance == null){
			instance = new GlobalAppMonitor();
		}
	}

	public static boolean isMainProcess(Context context){
		String procName = PackageUtils.getCurrentProcessInfo(context).processName;
		return procName.equals(context.getPackageName());
	}

	private class IdleStopThread extends Thread{
		@Override
		public void run() {
			try {
				Thread.sleep(stopDelayMillis);
			} catch (Throwable th) {

			}
			try {
				synchronized (GlobalAppMonitor.this) {
					// A start received during the sleep raised the count, so this thread gives up
					// without invalidating.
					if (activeComponentCount>0) {
						return;
					}
					stopped = true;
					App.getInstance().onInvalidated();
				}
			} catch (Throwable th) {

			}
		}
	}

	@Override
	public synchronized void onReceive(Context arg0, Intent intent) {
		try {
			// If both extras are present, the start branch wins.
			if (intent.getBooleanExtra("componentStart", false)){
				activeComponentCount++;
				if (stopped){
					if (activeComponentCount > 0) {
						stopped = false;
						App.getInstance().onLaunchSetup();
					}
				}
			} else if (intent.getBooleanExtra("componentStop", false)){
				activeComponentCount--;
			}
		} catch (Throwable th){

		} finally {
			// Runs for every broadcast, so each one leaving the count at zero or below starts its
			// own idle thread, and several may be pending, each rechecking the count after its
			// sleep.
			Log.i(logTag,"activeCmpCount: "+activeComponentCount);
			if (activeComponentCount <= 0) {
				Thread t = new IdleStopThread();
				t.start();
			}
		}
	}

}
