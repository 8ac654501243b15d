/*
 * Base Firebase messaging service that turns push messages into system notifications and keeps the
 * push token registered. Messages from the sender held in userAgentCache become a notification
 * when the app is in the background and the message is not taken for auto download, then go to
 * onPushMessage; messages from other senders are matched against receiverClasses. Subclasses
 * supply the activity, title, icon and foreground check. Token updates from onNewToken or
 * refreshToken go to GcmPushManager for server registration and to App.
 */
package com.obnomex.pushlib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.DebugLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {
	/**
	 * Used both as notification id and PendingIntent request code; the alternate id is used when
	 * the message carries an action, so such notifications do not replace the plain one.
	 */
	public static int defaultNotificationId = 124;
	public static int alternateNotificationId = 123;
	/**
	 * Maps a sender to the component class that messages from it are addressed to.
	 */
	private static Hashtable<String, Class<?>> receiverClasses = new Hashtable<>();

	protected NotificationManager notificationManager;
	protected NotificationChannel notificationChannel;

	/**
	 * Reads the "acction" entry as JSON; null when it is missing or not a JSON object.
	 */
	public static JSONObject parseAction(Map<String, String> data) {
		try {
			String action = data.get("acction");
			return new JSONObject(action);
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * Cancels only the notification with the default id.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(defaultNotificationId);
	}

	/**
	 * Fetches the instance token asynchronously; a failed task is ignored and a thrown error is
	 * only logged.
	 */
	public static void refreshToken(final Context context) {
		try {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(Task<InstanceIdResult> task) {
							if (!task.isSuccessful()) {
								return;
							}

							// Get new Instance ID token
							String token = task.getResult().getToken();
							// GcmPushManager may not be initialized yet, in which case only App is
							// told.
							if (GcmPushManager.getInstance() != null) {
								GcmPushManager.getInstance().registerToken(token);
							}

							App.getInstance().onAppIdSet(token);
						}
					});
			return;
		} catch (Throwable ex) {
			Log.e("PushService", "startServiceFailed!", ex);
		}
	}

	/**
	 * A deeplink in the action turns the intent into a VIEW intent carrying the link as data URI.
	 */
	public Intent createLaunchIntent(Context context, Map<String, String> data) {
		Intent i = new Intent(context, getActivityClass());
		JSONObject action = parseAction(data);
		if (action != null) {
			String deeplink = action.optString("deeplink", null);
			if (deeplink != null) {
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(deeplink));// activity needs to read the data URI
				// to determine what kind of launch this is
			}
		}
		return i;
	}

	public abstract Class<?> getActivityClass();

	public abstract String getTitle(Context c);

	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (!AppConfig.isLiveStage) {
			DebugLog.d(
					"PushService",
					"PushService.onMessageReceivedwith: from=" + message.getFrom()
							+ "\nwith data=" + message.getData().toString());
		}
		// Messages whose getFrom() equals userAgentCache become notifications; all others are looked up
		// in receiverClasses by the same value.
		if (AppConfig.instance.userAgentCache != null
				&& message.getFrom().equals(AppConfig.instance.userAgentCache)) {
			// there is a normal push message, handle like normal push message
			String push = message.getData().get("message");
			// A "sound" of 0 turns sound and vibration off; a missing or non-numeric value keeps
			// them on.
			boolean withSoundAndVibration = true;
			try {
				withSoundAndVibration = Integer.parseInt(message.getData().get("sound")) != 0;
			} catch (Throwable t) {}
			// Text falls back from "message" to getDefaultMessage, then to the "alert" of the
			// "apps" JSON.
			if (push == null || push.length() == 0) {
				push = getDefaultMessage();
			}
			if (push == null) {
				String apps = message.getData().get("apps");
				try {
					JSONObject appsObj = new JSONObject(apps);
					push = appsObj.optString("alert");
					int contentAvailable = appsObj.optInt("content-available", 0);
				} catch (Throwable t) {}
			}
			JSONObject action = parseAction(message.getData());
			// Auto download is checked for every message from this sender, even when the app is in
			// the foreground.
			boolean autoDownload = isAutoDownload(message.getData());
			// onPushMessage runs whenever the app is in the background and the message is not for
			// auto download, even when there is no text to show.
			if (!isAppInForeground() && !autoDownload) {
				if (push != null) {
					try {

						String title = getTitle(App.getInstance());
						String ticker = title != null ? title + ": " + push : push;

						Intent i = createLaunchIntent(App.getInstance(), message.getData());
						// All message data is copied into the launch intent, plus markers telling
						// that it came from a push and what was displayed.
						for (Map.Entry<String, String> e : message.getData().entrySet()) {
							i.putExtra(e.getKey(), e.getValue());
						}
						i.putExtra("extraIsPushOriginatedIntent", true);
						i.putExtra("extraNotificationDisplayedTitle",
									title);
						i.putExtra("extraNotificationDisplayedMessage",
									push);
						// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent
						// with the same request code, so tapping opens the latest message.
						PendingIntent pi = PendingIntent.getActivity(App.getInstance(),
																	 action == null ? defaultNotificationId : alternateNotificationId, i,
																	 PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(),
																	getChannelId());
						builder.setWhen(System.currentTimeMillis());
						builder.setAutoCancel(true);
						if (!withSoundAndVibration) {
							builder.setDefaults(Notification.DEFAULT_LIGHTS);
						} else {
							builder.setDefaults(Notification.DEFAULT_SOUND
									| Notification.DEFAULT_VIBRATE
									| Notification.DEFAULT_LIGHTS);
						}
						builder.setTicker(ticker);
						builder.setContentTitle(title);
						builder.setContentText(push);
						NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
						big.bigText(push);
						builder.setStyle(big);
						builder.setContentIntent(pi);
						builder.setSmallIcon(getSmallIconResId());
						Notification n = builder.build();

						// Reusing the same id makes a new message replace the previous
						// notification of its kind.
						notificationManager.notify(
								action == null ? defaultNotificationId : alternateNotificationId, n);
					} catch (Exception e) {
						// something is not right, there should be no crash
						// triggered by notifications
						Log.e("PushService",
									"Error showing push notification!", e);
					}
				}
				onPushMessage(push, message.getData());
			}
		} else {
			try {
				// there is a push message directed at the host app
				Class<?> cl = receiverClasses.get(message.getFrom());
				if (cl == null) {
					return;
				}
				Bundle bndl = new Bundle();
				for (Map.Entry<String, String> e : message.getData().entrySet()) {
					bndl.putString(e.getKey(), e.getValue());
				}
				// The sender is added under "from" next to the message data.
				bndl.putString("from", message.getFrom());
				Intent i = new Intent();
				i.putExtras(bndl);
				i.setAction("com.google.android.c2dm.intent.RECEIVE");
				i.setComponent(new ComponentName(App.getInstance(), cl));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public abstract int getSmallIconResId();

	public abstract void onPushMessage(String push, Map<String, String> data);

	/**
	 * The decision is left to AutoDownloadService.processPush.
	 */
	public boolean isAutoDownload(Map<String, String> data) {
		if (AutoDownloadService
				.processPush(data)) {
			return true;
		}
		return false;
	}

	public abstract boolean isAppInForeground();

	@Override
	public void onCreate() {
		super.onCreate();
		// getChannelId and the notification code rely on this manager.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public String getChannelId() {
		String CHANNEL_ID = "miscellaneous";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationChannel != null) {
				CHANNEL_ID = notificationChannel.getId();
			} else {
				CharSequence name = "General messages";
				String description = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				notificationChannel = new NotificationChannel(
						"my_channel_01", name, importance);
				notificationChannel.setDescription(description);
				// Register the channel with the system. You can't change the
				// importance
				// or other notification behaviors after this.
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationManager.createNotificationChannel(notificationChannel);
				CHANNEL_ID = notificationChannel.getId();
			}
		}
		return CHANNEL_ID;
	}

	@Override
	public void onNewToken(String s) {
		// never ever forget this call
		// this is where push tokens get refreshed
		super.onNewToken(s);
		// Same path as refreshToken.
		if (GcmPushManager.getInstance() != null) {
			GcmPushManager.getInstance().registerToken(s);
		}

		App.getInstance().onAppIdSet(s);
	}

	/**
	 * Returns null, so the "apps" alert is used when "message" is empty; subclasses can override.
	 */
	protected String getDefaultMessage() {
		return null;
	}
}
