/*
 * Keeps the list of DirectPush channels and each channel's subscription flag. initialize creates
 * or replaces the singleton when the push server's base URL changes, refreshes the push token and
 * state, and starts a background channel fetch when needed. The fetch stores the server's channel
 * list in private preferences, reports the locally subscribed channels back in one bulk request
 * and posts the list on the event bus. Subscription flags live in preferences under
 * "prefChannelSubscribed-" plus the channel id and are only seeded from the server, so local
 * choices survive later fetches. A false push state triggers delayed retries to switch push on.
 */
package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the DirectPush feature
 * 
 * 
 */
public class DirectPushManager implements EventReceiver {
	protected static DirectPushManager instance;
	protected List<Channel> channels;
	protected Map<String, Channel> channelMap;
	protected String baseUrl;

	/**
	 * Caps how many times onEvent schedules a new attempt to switch push on; it is never reset, so
	 * this instance makes at most five attempts.
	 */
	protected int remainingRetries = 5;

	protected DirectPushManager(String url) {
		// Every "/mobile" is removed from the push server URL, so a URL ending in "/api/mobile"
		// gives a base ending in "/api"; the channel URLs are built on this base.
		baseUrl = url.replace("/mobile", "");
	}

	/**
	 * Seeds a channel's subscription flag only when none is stored yet, so a value the user
	 * already chose is kept.
	 */
	public static void register(String channelId, boolean subscribed) {
		// Init the prefs
		String prefKey = "prefChannelSubscribed-" + channelId;
		if (!getPrefs().contains(prefKey)) {
			// save the new pref
			getPrefsEditor().putBoolean(prefKey, subscribed).commit();
		}
	}

	/**
	 * Always returns true; any failure during setup is swallowed.
	 */
	public static boolean initialize(AppState state) {
		try {
			String url = state.getConfig().getPushServerUrl();
			boolean fetchChannels = false;
			// A new manager replaces the old one on the first call or when the base URL differs,
			// and only the new one is registered for push state events; a new manager also forces
			// a channel fetch.
			if (instance == null || !instance.baseUrl.equals(url.replace("/mobile", ""))) {
				instance = new DirectPushManager(url);
				EventBus.register("evPushStateUpdated", instance);
				fetchChannels = true;
			}

			// No stored server response means the channel list was never fetched, so fetch even
			// with an unchanged manager.
			if (!getPrefs().contains("prefLastPushChannelsResponse")) {
				fetchChannels = true;
			}

			PushService.refreshToken(App.getInstance());
			// refreshPushState starts an asynchronous request and returns the state cached at call
			// time; if that cached state is off, push is requested on right away.
			if (!GcmPushManager.getInstance().refreshPushState()) {
				// push features disabled
				GcmPushManager.getInstance().setPushState(true);
			}

			if (fetchChannels) {
				// request channels from server
				instance.fetchChannels();
			}
		} catch (Throwable t) {}
		return true;
	}

	/**
	 * Parsing runs first, so an unparsable response leaves the held list, the map and the stored
	 * response untouched. Each channel's flag is seeded only if absent, then the raw response is
	 * kept so getChannels can rebuild the list after a restart.
	 */
	private synchronized void storeChannelsResponse(String response) {
		try {
			channels = parseChannels(response);

			channelMap = new HashMap<>();
			for (Channel channel : channels) {
				channel.saveIfAbsent();
				channelMap.put(channel.getId(), channel);
			}

			getPrefsEditor().putString("prefLastPushChannelsResponse", response).commit();
			return;
		} catch (Throwable ex) {}
	}

	private static SharedPreferences.Editor getPrefsEditor() {
		return getPrefs().edit();
	}

	public static DirectPushManager getInstance() {
		return instance;
	}

	private static SharedPreferences getPrefs() {
		SharedPreferences prefs = App.getInstance().getSharedPreferences(
				"prefStoreDirectPushManager", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Channel whose subscription flag is read from and written to preferences on every call; the
	 * subscribed field only supplies the initial value that saveIfAbsent stores.
	 */
	public class Channel {
		/**
		 * Channels not known from the server default to subscribed.
		 */
		public Channel(String id) {
			this.id = id;
			prefKey = "prefChannelSubscribed-" + id;
			subscribed = true;
			saveIfAbsent();
		}

		public Channel(String id, String name, boolean subscribed) {
			this.id = id;
			prefKey = "prefChannelSubscribed-" + id;
			this.subscribed = subscribed;
			saveIfAbsent();
		}

		protected String id;
		protected boolean subscribed;
		protected String prefKey;

		public String getId() {
			return id;
		}

		/**
		 * Writes only the preference, which isSubscribed reads; the field keeps its initial value.
		 */
		public void setSubscribed(boolean subscribed) {
			getPrefsEditor().putBoolean(getPrefKey(), subscribed).commit();
		}

		protected String getPrefKey() {
			return prefKey;
		}

		public synchronized boolean isSubscribed() {
			// A channel whose flag was never stored reads as not subscribed.
			return getPrefs().getBoolean(getPrefKey(), false);
		}

		public void saveIfAbsent() {
			if (!getPrefs().contains(getPrefKey())) {
				// save the new pref
				getPrefsEditor().putBoolean(getPrefKey(), subscribed).commit();
			}
		}
	}

	/**
	 * Linear search over the held list; an unknown id yields a new channel that is not added to
	 * the list but whose flag is seeded as subscribed if absent.
	 */
	public Channel getChannel(String channelId) {
		List<Channel> channels = getChannels();
		for (int i = 0; i < channels.size(); i++) {
			Channel ch = channels.get(i);
			if (ch.getId().equals(channelId)) {
				return ch;
			}
		}
		return new Channel(channelId);
	}

	/**
	 * Values are appended as given; the language parameter is left out when null.
	 */
	protected String buildChannelsUrl(String appId, String deviceId, String language) {
		String urlStr = baseUrl + "/directpush/puchannel?appid=" + appId;
		urlStr += "&udid=" + deviceId;
		if (language != null) {
			urlStr += "&lang=" + language;
		}
		return urlStr;
	}

	/**
	 * Background fetch: the channel list request is followed by a bulk subscribe request built
	 * from the local flags.
	 */
	class ChannelFetchTask extends BackgroundTask {
		@Override
		protected Boolean doWork() {
			String appId = AppConfig.instance.getCustomVersion();
			String deviceId = DeviceIdentity.getInstance().getDeviceKey();
			String language = App.getInstance().getTextsLanguage();

			String urlStr = buildChannelsUrl(appId, deviceId, language);

			StringBuilder sb = new StringBuilder();

			try {
				HttpClient.Response<String> resp = HttpClient.get(urlStr);
				// On a failed request the previously held channels are still used, so the server
				// still receives the current local subscriptions.
				if (resp.isOk()) {
					String rep = resp.getResult();
					storeChannelsResponse(rep);
				}

				List<Channel> channels = getChannels();

				// Joins subscribed ids with commas: channels a, b, c with only a and c subscribed
				// give "a,c"; with none subscribed the bulk request carries an empty channel
				// value.
				for (int i = 0; i < channels.size(); i++) {
					Channel c = channels.get(i);
					if (c.isSubscribed()) {
						sb.append(c.getId());
						sb.append(',');
					}
				}
				if (sb.length() > 0) {
					// remove the last comma
					sb.deleteCharAt(sb.length() - 1);
				}

				String subscribed = sb.toString();

				resp = HttpClient.get(buildBulkSubscribeUrl(appId, deviceId, subscribed));
				if (resp.isOk()) {
					// Success means only that the bulk subscribe request was answered OK.
					return true;
				}

			} catch (Exception ex) {}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The channel list is posted whatever the result.
			super.onPostExecute(result);
			// notify listeners about the current channel list
			EventBus.post("evPushchannelsUpdate", getChannels());
		}
	}

	protected String buildBulkSubscribeUrl(String appId, String deviceId, String channels) {
		String urlStr = baseUrl + "/directpush/puchannel?appid=" + appId;
		urlStr += "&udid=" + deviceId;
		urlStr += "&opcode=bulksubscribe";
		urlStr += "&channel=" + channels;
		return urlStr;
	}

	/**
	 * Lazily rebuilds the list from the stored response, "[]" when none, which yields an empty
	 * list; a parse failure also ends in an empty list. The map is reset empty here, not filled.
	 */
	public synchronized List<Channel> getChannels() {
		try {
			if (channels == null) {
				channels = parseChannels(getPrefs().getString("prefLastPushChannelsResponse", "[]"));
				channelMap = new HashMap<String, DirectPushManager.Channel>();
			}
		} catch (Throwable ex) {}
		if (channels == null) {
			channels = new ArrayList<>();
			channelMap = new HashMap<String, DirectPushManager.Channel>();
		}
		return channels;
	}

	/**
	 * Starts the fetch and returns at once with the list held before it completes; null when the
	 * app has no state yet or starting fails.
	 */
	public List<Channel> fetchChannels() {
		List<Channel> res = null;
		try {
			if (App.getInstance().getState() == null) {
				return res;
			}
			ChannelFetchTask fetch = new ChannelFetchTask();
			fetch.start();
			res = getChannels();
		} catch (Throwable t) {}
		return res;
	}

	/**
	 * Each array element is converted to text and parsed as an object; id and name are required
	 * and a missing one throws, while subscribed defaults to false. Building each Channel seeds
	 * its preference.
	 */
	protected List<Channel> parseChannels(String data) throws JSONException {
		List<Channel> channels = new ArrayList<>();
		JSONArray array = new JSONArray(data);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = new JSONObject(array.getString(i));
			channels.add(new Channel(obj.getString("id"), obj.getString("name"), obj.optBoolean(
					"subscribed", false)));
		}
		return channels;
	}

	@Override
	public boolean onEvent(String event, Object data) {
		// Reacts only to a false push state: while retries remain it schedules a request to turn
		// push on five minutes later and returns true; otherwise the event is left unhandled.
		if (event.equals("evPushStateUpdated") && !(Boolean) data) {
			// Push state is false, try again later...
			if (remainingRetries > 0) {
				remainingRetries--;
				App.getInstance().getScheduler().schedule(new Runnable() {
					@Override
					public void run() {
						try {
							GcmPushManager.getInstance().setPushState(true);
						} catch (Throwable t) {}
					}
				}, 5, TimeUnit.MINUTES);
				return true;
			}
		}
		return false;
	}
}
