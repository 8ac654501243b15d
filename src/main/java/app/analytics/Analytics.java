/*
 * Collects app events as small JSON records, keeps them in an encrypted file queue and posts them
 * in batches to a URL taken from a downloaded configuration. AnalyticsBuilder gathers the
 * settings, and its build() creates the shared instance. The constructor wires up an
 * EventReceiver, an EventQueue and a RemoteConfig, which share one single-thread scheduled
 * executor for background loading, saving, fetching and posting. trackEvent builds a record, and
 * enqueueEvent either stores it and calls scheduleSend or, in a secondary process, broadcasts it
 * to the main process. scheduleSend throttles sendEvents by the configured minimum interval, and
 * each successful post requests the next batch.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.AppConstants;

import okhttp3.Response;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the MessageListener that takes events relayed from secondary processes. trackEvent,
 * scheduleSend and sendEvents each return early when TrackingManager reports an opt-out.
 */
public class Analytics implements EventReceiver.MessageListener, TrackingManager.TrackingListener {

    final static public String tag = "e";

    /** Cache TTL */
    public static int configFreshSeconds = 4 * 60* 60;
   
    /** Maximale Lebensdauer der Konfiguration */
    public static int configMaxAgeSeconds = 24 * 60 * 60;
   
    /** Maximale Event-Queue-Größe */
    public static int maxQueuedEvents = 1000;
    
    /** HTTP Request Timeout in ms */
    public static int connectTimeoutMs = 60000, readTimeoutMs = 60000, writeTimeoutMs = 60000;
    
    final private static MediaType contentType = MediaType.get("application/json; charset=utf-8");
    
    /** Singleton Instance */
    protected static Analytics instance;
    /**
     * Null only in the instance made by the no-argument constructor; trackEvent and the log
     * helpers check it for that case.
     */
    protected AnalyticsBuilder settings;
    
    
    protected EventReceiver receiver;
    
    
    /**
     * A single worker thread, so queue loading, enqueues, saves, the config fetch and sends run
     * one after another in submission order.
     */
    protected ScheduledExecutorService executor;
    protected OkHttpClient httpClient;
   
    protected EventQueue eventQueue;
    protected RemoteConfig remoteConfig;
    
    /**
     * Epoch seconds of the last send attempt, successful or not. It starts at 0, so the first
     * throttle check sees a huge elapsed time and sends at once.
     */
    protected long lastSendAttempt;
    
    /**
     * Reused across sends: fillParams adds into the same map each time, so keys from earlier calls
     * stay unless the provider removes them.
     */
    protected Map<String,Object> commonParams = new HashMap<String,Object>();

    
    /**
     * Instanz ohne Einstellungen: Events werden verworfen.
     */
    protected Analytics() {
    	settings = null;
    }
    
    
    /**
     * Erstellt eine neue Analytics-Instanz mit den Einstellungen aus dem Builder.
     * Wird von AnalyticsBuilder.build() aufgerufen.
     **/
    protected Analytics(AnalyticsBuilder settings) {
    	this.settings = settings;
    	
        // Created first because EventQueue and RemoteConfig submit work to it from their
        // constructors.
        this.executor = Executors.newSingleThreadScheduledExecutor();
        
        this.receiver = new EventReceiver(this);
        this.receiver.addListener(this);
        
        new SessionTracker(this);
        
        // Built before RemoteConfig, so its file-load task is queued ahead of the config download
        // and of any enqueue submitted after construction.
        this.eventQueue = new EventQueue(this);
        
        this.remoteConfig = new RemoteConfig(this);
        
        TrackingManager.getInstance().addListener(this);
    }
    
    
    /**
     * Settings take effect only after build() is called on the returned builder.
     */
    public static AnalyticsBuilder newBuilder(Application app, ParamProvider params, boolean isProduction) {
    	return new AnalyticsBuilder(app, params, isProduction);
    }
    
   
    protected static void initialize(AnalyticsBuilder settings) {
    	instance = new Analytics(settings);
    }
    
    public static Analytics getInstance() {
        return instance;
    }
    
    
    /** Tester-Gerät, wenn die Markierungsdatei im externen App-Verzeichnis existiert */
    public static boolean isTesterDevice() {
    	// Any failure, including a call before build() while instance is null, yields false. The
    	// marker name is the fixed prefix followed by the package name.
    	try {
	    	File testdir = instance.settings.application.getExternalFilesDir(null);
	    	File testfile = new File(testdir, "is_p4plife_tester_"+instance.settings.application.getPackageName());
	    	
	    	if (testfile.exists()) return true;
    	} catch (Throwable t) {}
    	return false;
    }
    
    
    /** 
     * Schlüssel für die verschlüsselten Speicherfiles (statischer 64-bit Key).
     */
    byte[] getCipherKey() {
        // Returns a new array on each call; the stream methods copy it again before they mutate
        // their working key.
        return new byte[] { 
        		(byte) 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x00 };
    }
    

    public String getCarrierCode() {
    	Configuration config = settings.application.getResources().getConfiguration();
    	// Concatenates the mobile country and network codes without padding, e.g. mcc 123 and mnc
    	// 5 give "1235".
    	return Integer.toString(config.mcc)+Integer.toString(config.mnc);
    }
    
    
    public void logInfo(String msg) {
    	// Logs only when the builder's debug flag was set; an instance without settings logs
    	// nothing.
    	if (settings!=null && settings.debug)
    		Log.i(tag, msg);
    }
    public void logError(String msg, Throwable e) {
    	if (settings!=null && settings.debug)
    	Log.e(tag, msg, e);
    }


    /**
     * The element at index i of params is stored under paramKeys[i], which caps an event at eight
     * parameters.
     */
    private final static String[] paramKeys = {"p1","p2","p3","p4","p5","p6","p7","p8"};
    
    public final void trackNoParams(String event) {
    	// Passes an explicit null array so that trackEvent skips parameter handling.
    	trackEvent(event, (Object[]) null);
    }
        
    /**
     * Builds a record with "t" (epoch seconds), "c" (event name), "n" (network type) and the
     * params as strings under p1..p8. For example, trackEvent("buy", 3, "x") stores p1 "3" and p2
     * "x". A null element or a JSON error is caught and logged, and the event is dropped.
     */
    public void trackEvent(String event, Object... params) {
    	if (TrackingManager.getInstance().isOptedOut()) {
    		return;
    	}
    	
        if (settings==null) {
        	/* Noch nicht initialisiert bzw. Instanz ohne Einstellungen */
        	logInfo("NOT INITIALIZED -> dropping event: "+event);
        	return;
        }
    	
    	
    	// Checked before the try block, so this exception reaches the caller instead of being
    	// logged.
    	if (params!=null && params.length>8) {
    		throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( "+params.length+" )");
    	}
    	
        try {
    		JSONObject object = new JSONObject();
    		
    		object.put("t", Long.toString(currentTimeSeconds()));
    		object.put("c", event);
    		object.put("n", Integer.toString(getNetworkType()));
    		
    		if (params!=null) {
	    		
	    		for (int i=0;i<params.length;i++) {
	    			object.put(paramKeys[i], params[i].toString());
	    		}
    		}
    		
    		logInfo("trackEvent: "+object.toString());
    		
    		enqueueEvent(object);
    		
    	} catch (Throwable e) {
    		logError("trackEvent", e);
    	}
    }
    
    
    

	/**
	 * In the main process the record is persisted and a throttled send is requested. A secondary
	 * process sends the JSON text instead, which handle() in the main process parses and enqueues.
	 */
	protected void enqueueEvent(JSONObject object) {
		if (settings.mainProcess) {
			if (TrackingManager.getInstance().isOptedOut()) {
				return;
			}
		
    		/* Event lokal speichern */
			eventQueue.enqueue(object);
			
    		scheduleSend(false);
    	} else {
    		/* Über EventReceiver an main broadcasten */
    		receiver.broadcast("sendEventMultiprocess", object.toString());
    	}
	}
    
       
	
    /**
     * 
     * @param force - auch senden, wenn der Minimalabstand noch nicht erreicht ist
     */
    public void scheduleSend(boolean force) {
    	if (TrackingManager.getInstance().isOptedOut()) {
    		return;
    	}
    	
    	// Without a usable config that has a URL, nothing is scheduled; events stay queued until a
    	// later call finds the config ready.
    	if (remoteConfig==null || !remoteConfig.isUsable() || !remoteConfig.isReady()) {
    		/* Configuration noch nicht fertig (Server/Cache) */
    		return;
    	}
    	
    	// diff is the wait left before the minimum interval has passed. For example, an interval
    	// of 10 with the last attempt 4 s ago gives diff 6, so the send runs in 6 s. With no prior
    	// attempt, elapsed is the whole epoch time and diff is negative.
    	long elapsed = currentTimeSeconds()-getLastSendAttempt();
    	long diff = remoteConfig.getMinRequestIntervalSeconds()-elapsed;
    	
        // A forced send, or one whose wait is already over, is queued at once. Either way,
        // sendEvents rechecks the interval because other sends may have run in between.
        if (!force && diff>0) {
            executor.schedule(new Runnable() {
           	    public void run() { sendEvents(force); }
           	    }, diff, TimeUnit.SECONDS);
        } else {
            executor.execute(new Runnable() {
           	    public void run() { sendEvents(force); }
           	    });
        }
    }

    
    
    /** Nimmt Events aus anderen Prozessen entgegen */
    @Override
    public boolean handle(String action, String param) {
    	
    	// Only the relay action is claimed; returning true stops EventReceiver from offering it to
    	// later listeners. A secondary process still claims it but ignores it, and malformed JSON
    	// is dropped silently.
    	if (action.equals("sendEventMultiprocess")) {
    		if (settings.mainProcess) {
    			try {
	    			JSONObject jo = new JSONObject(param);
	    			eventQueue.enqueue(jo);
	    			scheduleSend(false);
    			} catch (Throwable t) {}
        	}
    		return true;
    	}
    	
    	return false; 
    }


    
    /** Simple en-/dekrypt, base64 nicht notwendig */
    OutputStream openEncryptingStream(File storage) throws IOException {
        final byte encryptionKey [] = getCipherKey();
    	
    	if (!storage.exists()) {
    		storage.createNewFile();
    	}
    	storage.canWrite();
    	
    	final FileOutputStream fileStream = new FileOutputStream(storage);
    	final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
    	
    	// A working copy, because the key changes while writing and every stream must start from
    	// the same initial key.
    	final byte cipherKey[] = new byte[encryptionKey.length];
        System.arraycopy( encryptionKey, 0, cipherKey, 0, encryptionKey.length );
        
    	OutputStream outputStream = new OutputStream() {
        	int nextByte = 0;
        	
    		@Override
    		public void write(int oneByte) throws IOException {
    			// For example, with a working key byte of 0x5A, input 0x41 becomes 0x1B; that
    			// value is written and later used to remix the key.
    			int realByte = ( cipherKey[nextByte] ^ oneByte) & 0x000000FF;
    			bufferedStream.write( realByte );
    			nextByte++;
    			// Only the last byte of each key-length block feeds the remix, so the reader must
    			// process exactly the same byte sequence.
    			if( nextByte >= cipherKey.length ) {
                    nextByte = 0;
                    for( int i = 0; i < cipherKey.length; ++i ) {
         				cipherKey[i] = (byte) ((cipherKey[i] ^ realByte) & 0x000000FF);
         			}
                }
    		}
    		
    		
    		@Override
    		public void close() throws IOException {
    			flush();
    			bufferedStream.close();
    			fileStream.close();
    		}
    		
    		@Override
    		public void flush() throws IOException {
    			bufferedStream.flush();
    		}
        };
    	return outputStream;
    }
    
    /**
     * Reverses openEncryptingStream byte by byte. End of file (-1) is passed through without
     * advancing the key position.
     */
    InputStream openDecryptingStream(File storage) throws FileNotFoundException {
        final byte encryptionKey [] = getCipherKey();
        
    	final FileInputStream fileStream = new FileInputStream(storage);
    	final BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
    	
    	final byte cipherKey[] = new byte[encryptionKey.length];
        System.arraycopy( encryptionKey, 0, cipherKey, 0, encryptionKey.length );
    	
    	InputStream inputStream = new InputStream() {
        	int nextByte = 0;
        	
			@Override
			public int read() throws IOException {
				int encodedByte = bufferedStream.read();
				if (encodedByte<0) {
					return encodedByte;
				} else {
					int realByte = ( cipherKey[nextByte] ^ encodedByte) & 0x000000FF;
					nextByte++;
					if( nextByte >= cipherKey.length ) {
	                    nextByte = 0;
	                    for( int i = 0; i < cipherKey.length; ++i ) {
	         				// Remixes with the encrypted byte, matching the writer, which mixed in
	         				// the byte it wrote.
	         				cipherKey[i] = (byte) ((cipherKey[i] ^ encodedByte) & 0x000000FF);
	         			}
	                }
					return realByte;
				}
			}
			
			@Override
			public void close() throws IOException {
				fileStream.close();
			}
        };
    	return inputStream;
    }
    
    
    public String getLanguage() {
        // Sent as "lang": the language code of the default locale.
        return Locale.getDefault().getLanguage();
    }
    
    
    /**
     * Rechecks opt-out, config readiness and the interval, then takes up to maxEventsPerRequest
     * queued events. It posts them as form fields, together with device data, the common params as
     * "cp" and the events as "ev". Every path after takeBatch acknowledges the batch, so it is
     * either removed on an "ok" reply or released to be taken again.
     */
    protected void sendEvents(boolean force) {
    	if (TrackingManager.getInstance().isOptedOut()) {
    		return;
    	}
    	
        if (remoteConfig==null || !remoteConfig.isUsable() || !remoteConfig.isReady()) {
    		/* Configuration noch nicht fertig (Server/Cache) */
    		return;
    	}
        
        
        try { 
        	long elapsed = currentTimeSeconds()-getLastSendAttempt();
        	long diff = remoteConfig.getMinRequestIntervalSeconds()-elapsed;
        	
        	// An unforced run that finds another attempt happened meanwhile just returns; that
        	// attempt reschedules itself if it succeeded.
        	if (!force && diff>0) {
        		logInfo("sendEventsImpl needs to wait "+diff+" seconds..");
        		return;
        	}
        	
        	String udid = settings.identityProvider.getUdid();
        	
        	settings.identityProvider.fillParams(commonParams);
        	
        	logInfo("sendEventsImpl( force="+force+" ) attempt to send..");
        	
        	// Set before the request, so a failed post still delays the next attempt by the
        	// minimum interval.
        	updateLastSendAttempt();
        	
        	// Returns the pending batch if one was never acknowledged, so a retried send posts the
        	// same events again.
        	JSONArray events = eventQueue.takeBatch(remoteConfig.getMaxEventsPerRequest());
        	
        	
        	
            if (events.length()==0) {
            	logInfo(" -> nothing to send..");
            	
            	// Releases the empty batch so that the next call builds a new one.
            	eventQueue.acknowledgeBatch(false);
            	return;
            }
            
           
            
            OkHttpClient client = getHttpClient();
            
            Request.Builder req = new Request.Builder();
            req.url(remoteConfig.getUrl());
            
            
            if (settings.userAgent!=null) {
            	req.header("User-Agent", settings.userAgent);
            }
            
            final FormBody.Builder form = new FormBody.Builder();
            
            form.add("udid", udid);
            form.add("application_id", settings.applicationId);
            form.add("pkg", settings.packageName);
            form.add("libv", "android-1");
            form.add("os", Build.VERSION.RELEASE);
            form.add("sys", "Android");
            form.add("app", settings.appVersion);
            form.add("dev", settings.deviceInfo);
            form.add("lang", getLanguage());
            form.add("car", getCarrierCode());
            form.add("time", Long.toString(currentTimeSeconds()));
            form.add("push", getPushStatus());
            
            JSONObject cpj = new JSONObject();
            
            // Null values are skipped; all others are sent as their string form.
            for (String key : commonParams.keySet()) {
            	Object object = commonParams.get(key);
            	if (object!=null)
            		cpj.put(key, object.toString());
            }
            
            // A "tester" key supplied through commonParams is removed unless the marker file
            // exists, so only isTesterDevice decides it.
            if (isTesterDevice()) {
            	cpj.put("tester", "1");
            } else {
            	cpj.remove("tester");
            }
            
            form.add("cp", cpj.toString());
            form.add("ev", events.toString());
            
            req.post(form.build());
            
            Response res = client.newCall(req.build()).execute();
			
			String contentStr = res.body().string();
			
			JSONObject resJson = new JSONObject(contentStr);
			// Success means the reply is JSON with status "ok" in any letter case. A missing
			// status, a non-JSON body or a network error all leave the events queued.
			boolean success = resJson.optString("status", "error").equalsIgnoreCase("ok");
            
            eventQueue.acknowledgeBatch(success);
			
            // Requests the next batch; because the attempt time was just set, it runs one minimum
            // interval later. For example, 25 queued events with 10 per request and a 10 s
            // interval go out in three posts about 10 s apart.
            if (success) {
            	scheduleSend(false);
            }
            
    		
        } catch (Throwable e) {
        	logError("sendEventsImpl", e);
    		// Releases the batch without removing any events, so the next send retries them.
    		eventQueue.acknowledgeBatch(false);
        }
    }
    
    /**
     * Sent as "push": "1" when notifications are enabled for the app, "0" otherwise.
     */
    public String getPushStatus() {
    	
    	NotificationManagerCompat managerCompat = NotificationManagerCompat.from(settings.application);
		
    	if (managerCompat.areNotificationsEnabled()) return "1";
    	
    	return "0";
	}

    
    /**
     * Built on first use and cached, so the timeouts and pins are read only once.
     */
    OkHttpClient getHttpClient() {
    	if (httpClient!=null)
    		return httpClient;
    	
        OkHttpClient.Builder bui = new OkHttpClient().newBuilder();
        bui.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        bui.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        bui.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);
        
        
        /* Einträge aus certificatePins an den Client übergeben */
        if (!settings.certificatePins.isEmpty()) {
        	CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
        	for (String key : settings.certificatePins.keySet()) {
        		String [] values = settings.certificatePins.get(key);
        		if (values==null || values.length==0) continue;
        		
        		for (int i=0;i<values.length;i++) {
        			pinnerBuilder.add(key, values[i]);
        		}
        	}
        	bui.certificatePinner(pinnerBuilder.build());
        }
        
        httpClient = bui.build();
        return httpClient;
    }
    
    /**
     * Synchronized because scheduleSend may read this on the caller's thread while sendEvents
     * writes it on the executor.
     */
    protected synchronized long getLastSendAttempt() {
    	return lastSendAttempt;
    }
    
    protected synchronized void updateLastSendAttempt() {
    	lastSendAttempt = currentTimeSeconds();
    }

    /**
     * Returns 2 for mobile, 3 for Wi-Fi, 1 for any other connected network, and 0 when offline or
     * on error. The value is stored as "n" in each event.
     */
    public int getNetworkType(){
        try {
            ConnectivityManager connMgr = (ConnectivityManager) settings.application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    return 2;
                else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    return 3;
                else
                    return 1;
            }
        } catch (Throwable e) {
            logError("getNetworkType", e);
            return 0;
        }
        return 0;
    }

    public long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    

	/**
	 * Sammelt die Einstellungen für Analytics.
	 * build() muss am Ende aufgerufen werden, um fehlende Werte mit Defaults zu belegen und die Einstellungen zu fixieren.
	 */
	public static class AnalyticsBuilder {
	    /**
	     * Once true, every setter returns without changes and build() does nothing.
	     */
	    protected boolean built = false;
	    /**
	     * Cleared by markAsSecondaryProcess. It decides whether events are queued locally or
	     * relayed, and whether EventReceiver registers.
	     */
	    protected boolean mainProcess = true;


	    /**
	     * Production and staging use different file names, so their queues and configs never share
	     * a file.
	     */
	    protected File eventsFile, configFile; /* Cache Orte */
	    protected Application application;

	    protected ParamProvider identityProvider;

	    protected boolean production;
	    
	    /* Formularfelder */
	    protected String applicationId = null;
	    protected String packageName = null;
	    protected String appVersion = null;
	    protected String deviceInfo = null;
	    protected String configPath;
	    protected Map<String, String[]> certificatePins;
	    protected String userAgent;
	    protected String mainHost;
	    protected String[] hosts;

	    protected String deviceDescriptor = null;
	    
	    protected boolean debug = false;
	    
	    protected AnalyticsBuilder(Application app, ParamProvider identityProvider, boolean isProduction) {
	    	this.application = app;

	            
	        // TrackingManager is initialized here if needed, since Analytics checks its opt-out
	        // state on every track and send.
	        if (TrackingManager.getInstance()==null) TrackingManager.init(this.application); 
	        	
	    	this.identityProvider = identityProvider;
	    	
	    	this.eventsFile = new File(application.getFilesDir(), isProduction?"p4plife.anq":"p4plife-sta.anq");
	    	this.configFile = new File(application.getFilesDir(), isProduction?"p4plife.anc":"p4plife-sta.anc");
	    	
	    	this.certificatePins = new HashMap<String, String[]>();
	    	this.userAgent = null;
	    	
	    	production = isProduction;
	    }

	    public AnalyticsBuilder setApplicationId(String applicationId) {
	    	if (built) return this;
	    	this.applicationId = applicationId;
	    	return this;
	    }
	    
	    public AnalyticsBuilder addCertificatePins(String key, String... values) {
	    	if (built) return this;
    		// A second call with the same key replaces the earlier values.
    		this.certificatePins.put(key, values);
    		return this;
    	}
	    
	    
	    /**
	     * The hosts of the app's own servers, the main one first.
	     */
	    public AnalyticsBuilder setHosts(String mainHost, String... hosts) {
	    	if (built) return this;
	    	this.mainHost = mainHost;
	    	this.hosts = hosts;
	    	return this;
	    }
	    
	    public AnalyticsBuilder setDebug(boolean debug) {
	    	if (built) return this;
	    	this.debug = debug;
	    	return this;
	    }
	    
	    
	    
	    /**
	     * Cached after the first call in the form manufacturer;model;WxH;dpi. For example,
	     * 1080x1920 pixels at density 3.0 and 480 dpi give "...;360x640;480".
	     */
	    public String getDeviceDescriptor() {
	        if( deviceDescriptor == null ) {
	            String manufacturer = Build.MANUFACTURER;
	            String model = Build.MODEL;
	            int screenSize[] = getScreenSize();
	            deviceDescriptor = manufacturer +";"+ model +";"+ screenSize[0] +"x"+ screenSize[1] +";"+ screenSize[2];
	        }
	        return deviceDescriptor;
	    }
	    
	    public int[] getScreenSize() {
	    	// Holds the short side and long side in density-independent pixels, plus densityDpi;
	    	// on any error the entries stay 0.
	    	int[] screenSize = new int[3];
	    	
	    	try {
		        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        DisplayMetrics metrics = new DisplayMetrics();
		        display.getMetrics(metrics);
		        // On API 17 and later, the real metrics replace the earlier values and include the
		        // system bars.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            display.getRealMetrics(metrics);
		        }
		        float density = application.getResources().getDisplayMetrics().density;
		        int realHeight = Math.round( ((float) metrics.heightPixels) / density );
		        int realWidth = Math.round( ((float) metrics.widthPixels) / density );
		        // The smaller side always comes first, so the result does not depend on
		        // orientation.
		        if( realWidth > realHeight ) {
		            screenSize[0] = realHeight;
		            screenSize[1] = realWidth;
		        } else {
		            screenSize[0] = realWidth;
		            screenSize[1] = realHeight;
		        }
		        screenSize[2] = metrics.densityDpi;
	    	} catch (Throwable e) {}
	        
	        return screenSize;
	    }
	    
	    /**
	     * Fills in defaults and creates the shared instance; it must run before getInstance is
	     * used. configPath is the production or staging base from AppConstants with applicationId
	     * and ".config.json" appended, e.g. id "a.b" yields the base followed by
	     * "a.b.config.json".
	     */
	    public void build() {
	    	if (built) return;
	    	built = true;
	    	
	    	
	    	// AppConstants is loaded on demand because configPath needs its base URLs.
	    	if(AppConstants.instance==null)
	    		AppConstants.load(application);
	    	
	    	configPath = production?AppConstants.instance.productionConfigBaseUrl:AppConstants.instance.stagingConfigBaseUrl;
	    	
	    	if (packageName==null) packageName = application.getPackageName();
	    	if (applicationId==null) applicationId = application.getPackageName();
	    	
	    	configPath += applicationId+".config.json";
	    	
	    	if (appVersion==null) {
	    		// This fallback stays if the package lookup fails; otherwise the value is
	    		// versionName(versionCode), e.g. "2.1(21)".
	    		appVersion = "0.0.0(0)";
	    		
	    		try {
		    		PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
		    		appVersion = info.versionName+"("+info.versionCode+")";
	    		} catch (Throwable t) {}
	    	}
	    	
	    	if (deviceInfo==null) {
	    		deviceInfo = getDeviceDescriptor();
	    	}

	    	// Ab API 15 vollständige Instanz, sonst Instanz ohne Einstellungen
	    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
	    		initialize(this);
	    	} else {
	            instance = new Analytics();
	    	}
	    }


		/* Kennzeichnet einen Nebenprozess: Events werden per Broadcast an den Hauptprozess gesendet. */
		public AnalyticsBuilder markAsSecondaryProcess() {
	    	// Must be called before build(), since the Analytics constructor and EventReceiver
	    	// read mainProcess at construction.
	    	if (built) return this;
	    	this.mainProcess = false;
	    	return this;
		}

	}
}
