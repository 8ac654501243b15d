/*
 * Holds the per-account device identity in a settings store opened with a key derived from account
 * id and Android ID, and derives a device key from the Wi-Fi MAC address. init builds the single
 * instance for an account, plus a DataCache under a matching name; getInstance then returns it.
 * getDeviceKey hashes the MAC, which is found through the Wi-Fi manager, /sys, the wlan0 interface
 * and existing settings file names. It stores the key so later instances reuse it. Static helpers
 * cover language choice, version info, network checks and MD5 hex strings.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.model.DataCache;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.util.HttpClient;
import com.obnomex.util.SettingsStore;
import lib.billing.BillingLibrary;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceIdentity extends SettingsStore {

	/**
	 * Returned by getLocaleTag for any stored language it does not list.
	 */
	public static String defaultLocaleTag = "de_DE" ;
	
	public static String defaultLanguage = "de" ;
	/**
	 * List getLanguage3 matches the system language against; setSupportedLanguages replaces it,
	 * and being static the change applies to every instance.
	 */
	private static String[] supportedLanguages = {"de", "en", "fr", "cs", "es", "pl", "tr"} ;
	private static String fallbackLanguage = "de" ;
	
	/**
	 * Set to false when a probe starts and to the probe's outcome once HttpClient reports back.
	 */
	private static AtomicBoolean firstCheck = new AtomicBoolean(true) ;
	/**
	 * MAC found by getWifiMac; once non-null it is returned without asking the system again for
	 * the rest of the process.
	 */
	private static String cachedMac = null ;
	/**
	 * MD5 of the MAC in the opposite letter case plus defaultName, set while resolving the MAC and
	 * shown by getDeviceLabel.
	 */
	private static String macSuffix = null ;
	
	/**
	 * Filled by isNetworkAvailable and cleared at the start of each call, so it only holds the
	 * latest check.
	 */
	private static StringBuffer debugLog = new StringBuffer() ;
	
	public static DeviceIdentity getInstance() {
		return instance ;
	}
	
	/**
	 * Returns the device OS version
	 */
	    public static String getOsVersion() {
	        return android.os.Build.VERSION.RELEASE;
	    }

	
	private static DeviceIdentity instance ;
	/**
	 * Memoised device key; see getDeviceKey.
	 */
	private String cachedId = null ;
	private String accountId ;
	/**
	 * MAC seen when this instance was created; init compares it with the current one to decide
	 * whether to rebuild.
	 */
	private String wifiMac ;
	/**
	 * In secure builds, the account id that cachedId was last computed from.
	 */
	private String deviceKey ;
	
	private DeviceIdentity(String deviceName, byte[] key) {
		super(App.getInstance().getApplicationContext(), deviceName, key) ;
        String url = AppConfig.instance.urlA ;
		Calendar c = Calendar.getInstance() ;
		long t = System.currentTimeMillis() ;
		// When stored settings exist, the last MAC is restored from them.
		if(load())
			onLoaded() ;
	}
	
	/**
	 * The suffix separates the stores of one account on one device, e.g. "settings" and "p4pcache"
	 * give two distinct names.
	 */
	public static String storageName(String accountId, String suffix) {
		return md5(accountId + getDeviceAndroidId() + suffix) ;
	}
	
	public static boolean init(Context context, String accountId) {
		String mac = getWifiMacWithRetry(context) ;
		String androidId = getDeviceAndroidId() ;
		// An existing instance for the same account is kept unless a MAC was read now, one was
		// stored before, and the two differ. A new account or a missing instance always gets a
		// fresh instance.
		if(instance != null && instance.accountId.equals(accountId)) {
			if(mac == null)
				return false ;
			String lastMac = instance.wifiMac ;
			if(lastMac == null || lastMac.equals(mac))
				return false ;
		}
		// The cached user agent holds the device key, so it is rebuilt for the new identity; both
		// stores use a key derived from account id plus Android ID.
		AppConfig.instance.clearUserAgentCache() ;
		String settingsFile = storageName(accountId, "settings") ;
		instance = new DeviceIdentity(settingsFile, AppConfig.instance.encryptWithKeyQ(accountId + androidId)) ;
		instance.accountId = accountId ;
		instance.wifiMac = mac ;
		// Key 201 is the slot onLoaded reads the MAC back from.
		instance.putString(201, mac) ;
		DataCache.initialize(storageName(accountId, "p4pcache"), defaultLanguage, AppConfig.instance.encryptWithKeyQ(accountId + androidId)) ;
		return true ;
	}
	
	/**
	 * Stores the token under key 11 and saves. Listeners hear of it only when a non-null token
	 * replaces none or differs, ignoring case, from the previous one; clearing with null never
	 * notifies.
	 */
	public void setSessionValue(String newToken) {
		String lastToken = getStoredToken() ;
		putString(11, newToken)  ;
		save() ;
		if((newToken != null && (lastToken != null && !lastToken.equalsIgnoreCase(newToken) || lastToken == null))) {
			App.getInstance().notifyAppIdChanged(newToken, lastToken) ;
		}
	}
	
	/**
	 * Takes the stored Wi-Fi MAC as the last known one.
	 */
	private void onLoaded() {
		wifiMac = getValue(201) ;
	}
	
	public void onSkip(String session) {
		
	}
	
	public void setSupportedLanguages(String[] langs) {
		supportedLanguages = langs ;
	}
	
	/**
	 * Puts urlB first for groups whose country is "ch" in any case, and urlA first otherwise,
	 * including when the country is null.
	 */
	public String[] getServerUrls(ProductGroup g) {
		String c = g.getProperties().getCountry() ;
		String urlAA = AppConfig.instance.urlA, urlBB = AppConfig.instance.urlB ;
		if(c != null && c.equalsIgnoreCase("ch"))
			return new String[]{urlBB, urlAA} ;
		else
			return new String[]{urlAA, urlBB} ;
	}
	
	/**
	 * Stores the user id under key 15. The change is announced only when old and new differ,
	 * including a change to or from null; null to null stays silent.
	 */
	public void setUserId(String newId) {
		String oldId = getStoredEmail() ;
		putString(15, newId)  ;
		save() ;
		if((newId != null || oldId != null) && (newId == null || !newId.equals(oldId)))
			App.getInstance().notifySsoIdChanged(newId) ;
	}
		
	public void setLastSession(String newSession) {
		putString(16, newSession) ;
		save() ;
	}
	
	public String getMacDisplay() {
		return macSuffix ;
	}
	
	public String getStoredToken() {
		return getString(11, (String) null) ;
	}

	public String getStoredLanguage() {
		return getString(1, defaultLanguage) ;
	}
	
	/**
	 * Maps the stored language code to a locale tag; unlisted codes such as "en" or "fr" get
	 * defaultLocaleTag.
	 */
	public String getLocaleTag() {
		String language = getStoredLanguage() ;
		if(language.equals("de"))
			return "de_DE" ;
		else if(language.equals("ch"))
			return "de_CH" ;
		else if(language.equals("at"))
			return "de_AT" ;
		else if(language.equals("cz"))
			return "cs_CZ" ;
		else if(language.equals("es"))
			return "es_ES" ;
		else if(language.equals("pl"))
			return "pl_PL" ;
		else if(language.equals("tr"))
			return "tr_TR" ;
		else return defaultLocaleTag ; 
	}
	
	public String getStoredEmail() {
		return getString(15, (String) null) ;
	}
	
	public Date getServerDate() {
		return App.getInstance().getCurrentDate() ;
	}

	public static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getDeviceAndroidId() {
		return getAndroidId(App.getInstance()) ;
	}
	
	
	/**
	 * Secure builds derive the key from the account id alone, recomputing only when it changes.
	 * Otherwise the key comes from key 17 if stored, with the display suffix from key 18. Failing
	 * that, it is computed as MD5 of the MAC plus defaultName.
	 */
	public String getDeviceKey() {
		if(App.getInstance().isSecureBuild()) {
			if(!accountId.equals(deviceKey)){
				deviceKey = accountId ;
				cachedId = md5(deviceKey + AppConfig.instance.defaultName) ;
			}
			return cachedId ;
		}
		if(cachedId == null) {
			if(contains(17)) {
				cachedId = getValue(17) ;
				if(contains(18))
					macSuffix = getValue(18) ;
			}
			else {
				String mac = getWifiMacWithRetry(App.getInstance().getApplicationContext()) ;
				// A null MAC hashes the text "null" plus defaultName, so the key is non-null but
				// not stored, and a later instance computes it again.
				cachedId = md5(mac + AppConfig.instance.defaultName) ;
				// neither a missing address nor the placeholder is persisted
				if(mac != null && !mac.equalsIgnoreCase("02:00:00:00:00:00")) {
					putString(17, cachedId) ;
					if(macSuffix != null)
						putString(18, macSuffix) ;
					save() ;
				}
			}
		}
		return cachedId ;
	}
	
	public String getDeviceLabel() {
		if(macSuffix == null)
			return getDeviceKey() ;
		return getDeviceKey() + " ( " + getMacDisplay() + " )" ;
	}
	
	// Get WifiManger and from this the current used Mac-Adress of
	// the Device
	private static String getWifiMac(WifiManager manager) {
		// Any exception, including missing connection info, yields null without caching, so
		// callers can retry.
		if(cachedMac != null) return cachedMac ;
		try {
			String mac = manager.getConnectionInfo().getMacAddress() ;//NullPointerException  
			// On API levels above 22, or when the manager gives the placeholder, its value is
			// replaced by the address from /sys or wlan0. The case variant matching an existing
			// settings file is preferred.
			if(Build.VERSION.SDK_INT > 22 || mac.equalsIgnoreCase("02:00:00:00:00:00")) {
				String rawMac = readSysMac() ;
				String resolved = null ;
				if(rawMac != null) {
					resolved = resolveMac(rawMac) ;
				}
				if(resolved != null) {
					//resolved ok
					cachedMac = resolved ;
					return resolved ;
				}
				else {
					String interfaceMac = readInterfaceMac() ;
					if(interfaceMac != null) {
						rawMac = interfaceMac ;
						resolved = resolveMac(interfaceMac) ;
					}
					// When neither case matches a settings file, the raw value is used upper-cased
					// on Samsung devices and lower-cased elsewhere, with macSuffix built from the
					// opposite case.
					if(resolved == null && rawMac != null) {
						if(Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung") ) {
							resolved = rawMac.toUpperCase() ;
							macSuffix = md5(resolved.toLowerCase() + AppConfig.instance.defaultName);
						}
						else {
							resolved = rawMac.toLowerCase() ;
							macSuffix = md5(resolved.toUpperCase() + AppConfig.instance.defaultName) ;
						}
					}
					// May be null when neither source gave an address; then nothing is cached and
					// the next call tries again.
					mac = resolved ;
				}
			}
			cachedMac = mac ;
			return mac ;
		}
		catch (Exception e) {
			return null ;
		}
	}
	
	
	/**
	 * If no MAC is found and Wi-Fi can be switched on, polls up to 50 times at 50 ms intervals
	 * (about 2.5 s), then restores the Wi-Fi state read before the switch.
	 */
	public static String getWifiMacWithRetry(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService("wifi");
		String a = getWifiMac(manager) ;
		boolean wasEnabled = manager.isWifiEnabled() ;
		if(a == null) {
			// temporarily enable wifi to read the address, then restore the previous state
			if(manager.setWifiEnabled(true)) {
				int counter = 50 ;
				do {
					counter -- ;
					try {Thread.sleep(50);}catch(Exception e) {}
					a = getWifiMac(manager) ;
				} while(a == null && counter > 0) ;
				manager.setWifiEnabled(wasEnabled) ;
				return a ;
			} else return a ;
		}
		return a ;
	}
	
	
	
	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		int version = -1 ;
		try {
			info = manager.getPackageInfo(
			    context.getPackageName(), 0);
			            version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
		    // run by ourselves. Should never happen 
			e1.printStackTrace();
		}
		return version ;
	}
	
	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String name = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(
			    context.getPackageName(), 0);
			            name = info.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		    // run by ourselves. Should never happen 
			e1.printStackTrace();
		}
		return name ;
	}
	
	/**
	 * Lowercase hex MD5 of the string's default-charset bytes. Each byte is padded to two digits,
	 * e.g. 0x0a becomes "0a", so the result has 32 characters; it is null only if MD5 is
	 * unavailable.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5") ;
			digest.update(s.getBytes()) ;
			byte[] hash = digest.digest() ;
			StringBuffer hex = new StringBuffer() ;
			for(int i = 0; i < hash.length; ++i) {
				String h = Integer.toHexString(hash[i] & 0xff) ;
				while(h.length() < 2)
					h = "0" + h ;
				hex.append(h) ;
			}
			return hex.toString() ;
		} catch(NoSuchAlgorithmException e) {
			return null ;
		}
	}
	
	/**
	 * firstCheck is false while the probe runs and then takes its result; the callback returns -1
	 * once online and 10000 while offline.
	 */
	public static void probeNetwork(String url) {
		firstCheck.set(false) ;
		HttpClient.probe(url, true, new HttpClient.ProbeCallback() {
			@Override
			public int onProbeResult(boolean online, int lastInterval) {
				firstCheck.set(online) ;
				return online ? -1 : 10000 ;
			}
		});
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) ;
		final NetworkInfo n = cm.getActiveNetworkInfo() ;
		clearLog() ;
		log("NI: " + (n == null ? "NULL" : "OK")) ;
		if(n != null) {
			log("Available: " + n.isAvailable()) ;
			log("isConnected: " + n.isConnected()) ;
			log("isConnecting: " + n.isConnectedOrConnecting()) ;
		}
		boolean netResult = n != null && n.isConnected() && n.isAvailable() ;
		log("netResult: " + netResult) ;
		return netResult ;
	}
	
	public static void clearLog() {
		debugLog.setLength(0) ;
	}
	
	public static void log(String s) {
		debugLog.append(s) ;
		debugLog.append('\n') ;
	}
	
	/**
	 * Formats wlan0's hardware address as lowercase colon-separated hex; 17 characters cover six
	 * bytes. Returns null if wlan0 is absent, has no address, or anything throws.
	 */
	public static String readInterfaceMac() {
		String result = null ;
		try {
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(!ni.getName().equalsIgnoreCase("wlan0"))
					continue ;
				byte[] hardwareAddress = ni.getHardwareAddress() ;
				if(hardwareAddress == null)
					return null ;
				StringBuilder builder = new StringBuilder() ;
				for(byte b : hardwareAddress) {
					builder.append(String.format("%02X:", b)) ;
				}
				if(builder.length() > 0)
					builder.deleteCharAt(builder.length() - 1) ;
				return builder.toString().toLowerCase().substring(0, 17) ;
			}
		} catch(Exception e) {}
		return result ;
	}
	
	/**
	 * Reads the first line of the sysfs address file, truncated to 17 characters; a missing file
	 * gives null.
	 */
	public static String readSysMac() {
		String mac = null ;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address")) ;
			mac = reader.readLine() ;
			mac = mac.substring(0, 17) ;
			reader.close() ;
		} catch(FileNotFoundException e) {
			e.printStackTrace() ;
		} catch(IOException e) {
			e.printStackTrace() ;
		}
		return mac ;
	}
	
	/**
	 * Tries the lowercase form, then the uppercase form. The first whose settings file name (MD5
	 * of billing account UID, address and ".settings") opens in app storage wins, and macSuffix is
	 * set from the opposite case. Returns null when neither opens.
	 */
	public static String resolveMac(String mac) {
		String saveName ;
		String resultMac = null ;
		String buId ;
		// Without a billing library instance, a fixed UID string is used in the file name.
		if(BillingLibrary.getInstance() == null) {
			buId = "NULL_ACCOUNT_UID" ;
		} else
			buId = BillingLibrary.getInstance().getAccountUid() ;
		// the variant whose settings file exists is the one used before
		try  {
			String candidate = mac.toLowerCase() ;
			saveName = settingsName(buId, candidate) ;
			App.getInstance().openFileInput(saveName).close() ;
			resultMac = candidate ;
			macSuffix = md5(candidate.toUpperCase() + AppConfig.instance.defaultName) ;
		} catch(Throwable t ) {
			try {
				String candidate = mac.toUpperCase() ;
				saveName = settingsName(buId, candidate) ;
				App.getInstance().openFileInput(saveName).close() ;
				resultMac = candidate ;
				macSuffix = md5(candidate.toLowerCase() + AppConfig.instance.defaultName) ;
			} catch(Throwable t2) {
			}
		}
		return resultMac ;
	}
	
	private static String settingsName(String userId, String macToken) {
		return md5(userId + macToken + ".settings") ;
	}
	
	
	
	/**
	 * Only a token of exactly 10 characters survives; any other stored token is dropped with the
	 * rest.
	 */
	@Override
	public synchronized void reset() {
		// keep the stored token across the reset
		String token = getString(11, (String) null) ;
		super.reset() ;
		if(token != null && token.length() == 10) {
			putString(11, token) ;
		}
	}
	
	/**
	 * Falls back to CacheManager's settings cache when the store's own file cannot be loaded.
	 */
	@Override
	public synchronized boolean load() {
		if(super.load()) {
			return true ;
		}
		boolean success = loadFrom(CacheManager.getInstance().getSettingsCache()) ;
		return success ;
	}
	
	/**
	 * Catalan maps to Spanish. An empty or unsupported system language gives fallbackLanguage,
	 * e.g. "ca" gives "es" and "it" gives "de".
	 */
	public static String getLanguage3() {
		String lang = Locale.getDefault().getLanguage() ;
		if(lang == null || lang.length() == 0) lang = fallbackLanguage ;
		if(lang.equals("ca"))
			lang = "es" ;
		for(int i = 0; i < supportedLanguages.length; ++i) {
			if(supportedLanguages[i].equals(lang)) {
				return lang ;
			}
		}
		return fallbackLanguage ;
	}
	
}
