package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Both overrides do nothing, so subclasses override only what they handle.
 */
public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void a(RemoteMessage message) {
	}

	@Override
	public void b(String s) {
	}

}
