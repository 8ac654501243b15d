/*
 * Base Firebase messaging service whose message and token callbacks do nothing; subclasses
 * override them to react.
 */
package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public void onNewToken(String s) {
	}

}
