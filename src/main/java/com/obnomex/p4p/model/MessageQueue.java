package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The server's hello, update, end-of-life and tutorial messages from the app config's
 * "helloMessages" object. A message counts as new until it is marked shown; the texts shown last
 * are kept in the app preferences, so a changed text is new again.
 */
public class MessageQueue {

	private String hello;
	private String newHello;
	private String update;
	private String eol;
	private String tutorial;

	/**
	 * An inactive queue or a missing object gives a queue without messages.
	 */
	public static MessageQueue fromJson(JSONObject helloMessages, boolean active) {
		MessageQueue queue = new MessageQueue();
		if (helloMessages != null && active) {
			queue.hello = helloMessages.optString("hello", null);
			queue.newHello = helloMessages.optString("newHello", null);
			queue.update = helloMessages.optString("update", null);
			queue.eol = helloMessages.optString("eol", null);
			queue.tutorial = helloMessages.optString("tutorial", null);
		}
		return queue;
	}

	private static boolean isNew(String message, String key) {
		return message != null && message.length() > 0 && !message.equals(App.getPrefs().getString(key, null));
	}

	private static void markShown(String message, String key) {
		App.getPrefsEditor().putString(key, message).commit();
	}

	public String getHelloMessage() {
		return hello;
	}

	/**
	 * The hello message for a first start on this device.
	 */
	public String getNewHelloMessage() {
		return newHello;
	}

	public String getUpdateMessage() {
		return update;
	}

	public String getEolMessage() {
		return eol;
	}

	public String getTutorialMessage() {
		return tutorial;
	}

	public boolean hasNewHello() {
		return isNew(hello, "msgHelloShown");
	}

	public boolean hasNewUpdate() {
		return isNew(update, "msgUpdateShown");
	}

	public boolean hasEolMessage() {
		return isNew(eol, "msgEolShown");
	}

	public void markHelloShown() {
		markShown(hello, "msgHelloShown");
	}

	public void markUpdateShown() {
		markShown(update, "msgUpdateShown");
	}

	public void markEolShown() {
		markShown(eol, "msgEolShown");
	}
}
