package server;

/**
 * For tests: what the backend stand-in holds in memory and answers to no request of the app.
 */
public final class StandInState {
	private StandInState() {
	}

	private static Push push(BackendServer server) {
		for (BackendServer.Area area : server.areas) {
			if (area instanceof Push) {
				return (Push) area;
			}
		}
		throw new IllegalStateException("no push area");
	}

	/** The push token registered for the app id, or null. */
	public static String pushToken(BackendServer server, String appId) {
		return push(server).tokens.get(appId);
	}

	/** Whether the device has sent its DirectPush subscriptions and they include the channel. */
	public static boolean channelSubscribed(BackendServer server, String udid, String channel) {
		java.util.Set<String> channels = push(server).subscriptions.get(udid);
		return channels != null && channels.contains(channel);
	}

	/** Whether the device has confirmed the receipt of the push. */
	public static boolean receiptConfirmed(BackendServer server, String udid, String trackId) {
		return push(server).confirmed.contains(udid + "\n" + trackId);
	}
}
