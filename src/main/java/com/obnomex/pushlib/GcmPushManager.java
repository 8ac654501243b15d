/*
 * Holds the push token and the on/off push state in a persistent store and keeps them in step with
 * the push server. Each server call runs on a new thread, does nothing when no push server URL is
 * configured, and updates stored values only when the JSON reply has errorCode "OK". getInstance
 * returns null until init runs. State changes are announced on the event bus: "evPushStateUpdated"
 * after a fetch, "evPushStateSaved" or "evPushStateSaveFailed" after a set.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CacheManager;
import com.obnomex.util.HttpClient;
import com.obnomex.util.PersistentStore;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Registers the push token and reads and saves the push state on the push
 * server
 * 
 */
public class GcmPushManager extends PersistentStore {
	private String token;
	/**
	 * Written by worker threads and read by callers on other threads, hence volatile.
	 */
	private volatile boolean pushEnabled;
	private static GcmPushManager instance;

	protected GcmPushManager(String storePath, byte[] storeKey) {
		super(storePath, storeKey);
	}

	/**
	 * Replaces any earlier instance and returns whether stored values could be loaded.
	 */
	public static boolean init(String storePath, byte[] storeKey) {
		instance = new GcmPushManager(storePath, storeKey);
		return instance.load();
	}

	public static GcmPushManager getInstance() {
		return instance;
	}

	/**
	 * The token is kept and saved only after the server accepts it; on any failure the old token
	 * stays.
	 */
	public void registerToken(final String token) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (App.getInstance() == null || App.getInstance().getState() == null
							|| App.getInstance().getState().getConfig() == null
							|| App.getInstance().getState().getConfig().getPushServerUrl() == null
							|| App.getInstance().getState().getConfig().getPushServerUrl().length() == 0) {
						return;
					}
					// newsstand is "1" when the app config is offline, else "0".
					String newsstand = (AppConfig.instance.offline ? "1" : "0");
					String name = URLEncoder.encode(AppConfig.instance
							.getDefaultName(), "utf-8");
					final String urlParams = "opcode=register" + "&token="
							+ URLEncoder.encode(token) + "&appid=" + name + "&newsstand=" + newsstand;
					HttpClient.Response<String> resp = HttpClient.get(App.getInstance()
							.getState().getConfig().getPushServerUrl()
							+ "?" + urlParams);
					if (resp.isOk()) {
						String response = resp.getResult();
						JSONObject json = new JSONObject(response);
						if (json.getString("errorCode").equalsIgnoreCase("OK")) {
							GcmPushManager.this.token = token;
							GcmPushManager.this.save();
						}
					}
				} catch (Exception ex) {}
			}
		}).start();
	}

	/**
	 * On success stores the new state, saves, posts "evPushStateSaved" and calls the listener. A
	 * non-OK reply or any exception posts "evPushStateSaveFailed" with the unchanged state; a
	 * missing server URL returns without posting.
	 */
	public void setPushState(final boolean state, final PushStateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (App.getInstance() == null || App.getInstance().getState() == null
							|| App.getInstance().getState().getConfig() == null
							|| App.getInstance().getState().getConfig().getPushServerUrl() == null
							|| App.getInstance().getState().getConfig().getPushServerUrl().length() == 0) {
						return;
					}
					String newsstand = (AppConfig.instance.offline ? "1" : "0");
					String name = URLEncoder.encode(AppConfig.instance
							.getDefaultName(), "utf-8");
					String opcode = state ? "setpushstateon" : "setpushstateoff";
					final String urlParams = "opcode=" + opcode + "&appid=" + name
							+ "&newsstand=" + newsstand;
					HttpClient.Response<String> resp = HttpClient.get(App.getInstance()
																		 .getState()
																		 .getConfig()
																		 .getPushServerUrl()
																		 + "?" + urlParams);
					if (resp.isOk()) {
						String response = resp.getResult();
						JSONObject json = new JSONObject(response);
						if (json.getString("errorCode").equalsIgnoreCase("OK")) {
							GcmPushManager.this.pushEnabled = state;
							GcmPushManager.this.save();
							EventBus.post("evPushStateSaved", new Boolean(pushEnabled));
							if (listener != null) {
								listener.onPushStateChanged(pushEnabled);
							}
							return;
						}
						// something went wrong, the state could be
						// inconsistent
						// so post an update notification
					}
				} catch (Exception ex) {}
				EventBus.post("evPushStateSaveFailed", new Boolean(pushEnabled));
			}
		}).start();
	}

	/**
	 * The returned value is the state cached before the request, not the fetched one; the fetched
	 * state arrives through the listener and the "evPushStateUpdated" event, which
	 * DirectPushManager uses to retry.
	 */
	public boolean fetchPushState(final PushStateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (App.getInstance() == null || App.getInstance().getState() == null
							|| App.getInstance().getState().getConfig() == null
							|| App.getInstance().getState().getConfig().getPushServerUrl() == null
							|| App.getInstance().getState().getConfig().getPushServerUrl().length() == 0) {
						return;
					}
					String newsstand = (AppConfig.instance.offline?"1":"0");
					final String name = URLEncoder.encode(AppConfig.instance
							.getDefaultName(), "utf-8");
					String urlParams = "opcode=getpushstate&appid=" + name+"&newsstand="+newsstand;
					HttpClient.Response<String> resp = HttpClient.get(App.getInstance()
																		 .getState()
																		 .getConfig()
																		 .getPushServerUrl()
																		 + "?" + urlParams);
					if (resp.isOk()) {
						String response = resp.getResult();
						JSONObject json = new JSONObject(response);
						if (json.getString("errorCode").equalsIgnoreCase("OK")) {
							// Only a state of "true", in any case, counts as enabled; any other
							// value turns push off.
							GcmPushManager.this.pushEnabled = json.getString("state")
																  .equalsIgnoreCase("true");
							GcmPushManager.this.save();
							EventBus.post("evPushStateUpdated", new Boolean(pushEnabled));
							if (listener != null) {
								listener.onPushStateChanged(pushEnabled);
							}
							return;
						}
					}
				} catch (Exception ex) {
					Log.e("GCMPushManager", "getCurrentPushState FAILED", ex);
				}
			}
		}).start();
		return pushEnabled;
	}

	public void setPushState(boolean state) {
		setPushState(state, null);
	}

	public interface PushStateListener {
		public void onPushStateChanged(boolean state);
	}

	@Override
	public synchronized boolean load() {
		boolean res = super.load();
		if (!res) {
			res = loadFrom(CacheManager.getInstance().getPushCache());
		}
		if (res) {
			token = getString(2, (String) null);
			if (token != null && token.length() == 0) {
				token = null;
			}
			pushEnabled = getBoolean(1, true);
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean save() {
		try {
			putString(2, token == null ? "" : token);
			putBoolean(1, pushEnabled);
			return super.save();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Same as fetchPushState without a listener, so it also returns the cached state.
	 */
	public boolean refreshPushState() {
		return fetchPushState(null);
	}

	public boolean isPushStateOn() {
		return pushEnabled;
	}
}
