/*
 * Delegates to PushService to cancel the default push notification.
 */
package com.obnomex.pushlib;

import android.content.Context;

public class NotificationCanceller
{
	public static void cancel(Context context)
	{
		PushService.cancelNotification(context);
	}
}
