/*
 * Holds the send settings as a JSON object. The constructor reads the encrypted cache
 * synchronously, then queues a server download on the executor, which is skipped while the cached
 * copy is fresh. Each download gets a cfgDownloadTimestamp added, which drives isFresh and
 * isUsable; isReady also needs a non-empty url. Analytics reads the batch size, minimum interval
 * and url through the getters.
 */
package app.analytics;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/* Lädt beim Start:
 * - Konfiguration aus dem Cache
 * - Konfiguration vom Server, falls die gespeicherte nicht mehr aktuell ist
 */

class RemoteConfig {
	
	RemoteConfig(Analytics analytics) {
		this.analytics = analytics;
		load();
		fetchFromServer();
	}
	
	/** Ist die geladene Konfiguration aktuell genug (nicht älter als configFreshSeconds)? */
	public boolean isFresh() {
		// A config without a timestamp counts as aged by the full epoch time, so it is neither
		// fresh nor usable.
		return config!=null && (analytics.currentTimeSeconds()-config.optLong("cfgDownloadTimestamp", 0))<Analytics.configFreshSeconds;
	}
	
	/** Ist die geladene Konfiguration alt, aber noch benutzbar? */
	public boolean isUsable() {
		return config!=null && (analytics.currentTimeSeconds()-config.optLong("cfgDownloadTimestamp", 0))<Analytics.configMaxAgeSeconds;
	}
	
	public int getMaxEventsPerRequest() {
		// Defaults to 10 when the key is absent. config must be non-null here, which scheduleSend
		// and sendEvents ensure by checking isReady first.
		return config.optInt("maxEventsPerRequest", 10);
	}
	
	public long getMinRequestIntervalSeconds() {
		return config.optLong("minRequestIntervalSeconds", 10);
	}
	
	public String getUrl() {
		return config.optString("url");
	}
	
	void load() {
		InputStream in = null;
		try {
			in = analytics.openDecryptingStream(analytics.settings.configFile);
			DataInputStream stream = new DataInputStream(in);
			
			// The whole config is one UTF string, matching what save() writes.
			String data = stream.readUTF();	
			
			config = new JSONObject(data);
			
			stream.close();
		} catch (Throwable e) {
			analytics.logError("Config.load()", e);
		} finally {
			try {
				in.close();
			} catch (Throwable t) {}
		}
	}
	
	void fetchFromServer() {
		if (TrackingManager.getInstance().isOptedOut()) return;
		
		analytics.executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (isFresh())
						return;
					
					OkHttpClient client = analytics.getHttpClient();
					
					Request.Builder req = new Request.Builder();
					req.url(analytics.settings.configPath);
					
					if (analytics.settings.userAgent!=null)
						req.header("User-Agent", analytics.settings.userAgent);
					
					Response res = client.newCall(req.build()).execute();
					
					int code = res.code();
					String contentStr = res.body().string();
					
					// A non-200 reply keeps the current config and its timestamp.
					if (code==200) {
						JSONObject object = new JSONObject(contentStr);
						// The download time is stored inside the object, so it survives save() and
						// load().
						object.put("cfgDownloadTimestamp", analytics.currentTimeSeconds());
						config = object;
						save();
					}
					
				} catch (Throwable e) {
					analytics.logError("Config.loadFromServer.run()", e);
				}
				
				
				
			}
			
		});
	}
	
	void save() {
		OutputStream out = null;
		try {
			out = analytics.openEncryptingStream(analytics.settings.configFile);
			
			DataOutputStream stream = new DataOutputStream(out);
			stream.writeUTF(config.toString());
			stream.flush();
			stream.close();
			
		} catch (Throwable e) {
			analytics.logError("Config.save()", e);
		} finally {
			try {
				out.close();
			} catch (Throwable t) {}
		}
	}

	public boolean isReady() {
		if (!isUsable()) return false;
		String url = getUrl();
		return url!=null && url.length()>0;
	}
	
	
	/**
	 * Null until the cache load or a download succeeds.
	 */
	protected JSONObject config;
	protected Analytics analytics;
	
	
}
