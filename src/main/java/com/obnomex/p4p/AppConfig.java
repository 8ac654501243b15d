/*
 * Holds the app's configuration: the build stage and static feature flags, identity strings, keys
 * and server URLs fixed in the constructor, and per-publication URL templates that
 * setPublicationId fills in. CacheManager reads the static instance and gets its 16-byte cache
 * keys from the three encryptWith methods. Each of those passes one constructor key and a caller
 * string to the private xorCipher mixer. getUserAgent, getDeviceInfo and getScreenClass describe
 * the device from the Android configuration and display metrics, which they read through App's
 * singleton. The name and version getters prefer override strings and fall back to constructor
 * values.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lib.billing.BillingLibrary;
import billing.google.GoogleBilling;
import app.res.LayoutResources;
import app.res.ServerSettings;

public class AppConfig {

	/**
	 * Shared configuration read by CacheManager; nothing in this class assigns it, so it stays
	 * null until set elsewhere, and while it is null the CacheManager getters fail into their
	 * catch blocks and return null.
	 */
	public static AppConfig instance = null;
	
	/**
	 * Rebuilds the four URL templates from baseUrl and the id, so call it again after any id
	 * change; until the first call the templates are null. The placeholders are for String.format:
	 * the cover templates take three %d, thumbUrl takes three %d plus a %s page and has no
	 * /published segment, and fileUrl takes two %d and a %s file name.
	 */
	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
		this.coverBigUrl  = baseUrl + "/pdf/published/company/" + this.publicationId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
		this.coverUrl     = baseUrl + "/pdf/published/company/" + this.publicationId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
		this.thumbUrl     = baseUrl + "/pdf/company/" + this.publicationId + "/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg";
		this.fileUrl     = baseUrl + "/pdf/published/company/" + this.publicationId + "/pdfplace/%d/files/%d/%s";
	}

	public static enum BuildStage {STA, PRE_PROD, PROD, LIVE}
	
	/**
	 * Fixed from ServerSettings when the class initialises, and isLiveStage is computed once from
	 * it, so neither can change at run time.
	 */
	public static final BuildStage stage = ServerSettings.buildStage;
	
	public static final boolean isLiveStage = stage == BuildStage.LIVE;

	/**
	 * Count of one-second network waits made by AvHtmlTemplateUpdateThread and ResourceSyncThread,
	 * so with 10 each waits about ten seconds at most.
	 */
	public static int retryCount = 10;

	public static boolean cloudSyncEnabled = false;
	public static boolean cloudBookmarksEnabled = false;
	public static boolean sharedProductsEnabled = false;
	public static boolean pendingIssuePurchasesEnabled = false;
	public static boolean previewDownloadsEnabled = false;
	public static boolean integrationEnabled = false;
	public static boolean postponePurchases = false;
	public static boolean releaseSubscriptions = false;
	public static boolean useSupplements = false;
	public static boolean useMagazineLayout = false;
	public static boolean useRequestMaintenance = false;
	public static boolean bundlesEnabled = false;
	public static boolean ppdServiceEnabled = false;
	public static boolean lastReadPageEnabled = false;
	public static boolean includeAppIdInFeedback = false;

	public static int defaultTimeoutMillis = 60000;

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

	public static final SimpleDateFormat dotDateFormat=new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat isoDateFormat=new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * A regular expression: any text containing the literal yyyy_MM_dd matches, because the dots
	 * match any character and the underscores are literal.
	 */
	public static String datePattern=".*yyyy_MM_dd.*";

	public static int minSdk=1;

	public static int inappDialogLayoutResId= LayoutResources.in_app_message_dialog;
	public static int helloDialogLayoutResId= LayoutResources.in_app_message_dialog;
	public static int inappDialogContainerId= 0;
	public static int helloDialogContainerId= 0;

	public static boolean debugEnabled=false;

    public final String versionName;
    public final String appName;
    public final String defaultName;
    public final String keyR;
    public final String keyS;
    public final String keyT;
    public final String keyU;
    public final String keyV;
    public final String couponPrefix;
    public final long timeoutX;
    public final String defaultSource;

    public final long refreshIntervalMillis;
    public final long cacheMaxAgeMillis;
    public final String baseUrl;
    public final String companiesUrl;
    public final String urlA;
    public final String urlB;
    public final String restoredPrefix;

	/**
	 * Collected by addSources in call order, with duplicates kept; getSources hands out this same
	 * list.
	 */
	static private List<String> sources=new ArrayList<String>();

	/**
	 * Outside the live stage, the debug hosts the tracker reports to besides the endpoint hosts.
	 */
	static private List<String> trackingHosts=null;

	public final SimpleDateFormat isoFormatLong;

    public String coverBigUrl;
    public String coverUrl;
    public String thumbUrl;
    public String fileUrl;

    public int publicationId;

    private String overrideName =null;
    private String overrideVersion =null;

    public boolean optionEnabled = false;

    public boolean offline = false;

	public static com.obnomex.p4p.model.Product.ProductTexts store;

	public AppConfig(String defaultName, String version, String name, String keyR, String keyU, String keyV, String keyW, String baseUrl,
		int timeOutSeconds, String urlA, String urlB, String keyS, String keyT, String keyX, String refreshHours, String maxAgeDays, String restoredPrefix, String companiesPath){
        this.versionName =version;
        this.appName =name;
        this.defaultName = defaultName;
        this.keyR=keyR;
        this.keyS=keyS;
        this.keyT=keyT;
        this.keyU=keyU;
        this.keyV=keyV;
        // The product is computed in int before it is widened to long, so 60 seconds gives 60000
        // ms, but inputs above 2,147,483 seconds overflow.
        this.timeoutX = timeOutSeconds *1000;
		this.couponPrefix ="COUPON-";
        this.defaultSource= AppConstants.defaults.source;

		// A null prefix falls back to the built-in restored-subscription prefix.
		if(restoredPrefix!=null){
			this.restoredPrefix=restoredPrefix;
		} else {
			this.restoredPrefix="Restored-Abo-";
		}

        this.baseUrl=baseUrl;

        // The path is appended directly to baseUrl with no separator added, so it must begin with
        // a slash, as the default path does.
        if(companiesPath!=null) {
            this.companiesUrl = this.baseUrl+companiesPath;
        } else {
            this.companiesUrl = this.baseUrl+"/pdf/companies_v2.json";
        }

        // A null URL becomes an empty string, so later string use never meets null here.
        this.urlA = urlA!=null ? urlA.replace("https://","http://") : "";
        this.urlB = urlB!=null ? urlB.replace("https://","http://") : "";

		this.isoFormatLong =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 12 h is 43,200,000 ms and 7 days is 604,800,000 ms; both are fixed here whatever is
        // passed to the constructor.
        this.refreshIntervalMillis = 12L * 60*60*1000; //12 hours
        this.cacheMaxAgeMillis = 7L * 24*60*60*1000; //7 days
	}
    /**
     * Ignores a null or empty varargs array; null elements inside a non-empty array are still
     * added.
     */
    public static void addSources(String ... sources){
        if(sources!=null && sources.length>0){
            for(String f:sources){
                AppConfig.sources.add(f);
            }
        }
    }

    // derives resultLen bytes by mixing the bytes of both inputs
    private static byte[] xorCipher(String keyA, String keyB, int resultLen){
        byte[] chars=keyA.getBytes(),chars2=keyB.getBytes();
        // x first holds keyA's length and is then overwritten with keyB's length, and the wrap at
        // the bottom of the loop relies on that. y starts at keyA's length mod 7, z at keyB's last
        // index and p at a third of resultLen. Both keys must be non-empty, or the first index
        // throws; the CacheManager callers turn that into a null cache.
        int x=0,y=(x=chars.length)%7,z=(x=chars2.length)-1,p=resultLen/3,len=resultLen*5;
        byte[] ret=new byte[resultLen];
        // Runs resultLen*5 steps with p cycling over the output, so for 16 bytes there are 80
        // steps, each byte is touched five times, and the first step lands on p=5.
        for(int i=0;i<len;i++){
            int mod= p%3;
            // Which input a byte mixes in depends only on its index mod 3: indices 0, 3, 6 and so
            // on XOR a keyA byte, indices 1, 4, 7 and so on XOR a keyB byte, and indices 2, 5, 8
            // and so on add the difference of the two.
            switch (mod){
                case 2:
                    // The compound assignment narrows back to byte, so the sum wraps modulo 256.
                    ret[p]+=chars[y]-chars2[z];
                    break;
                case 1:
                    ret[p]^= chars2[z];
                    break;
                case 0:
                    ret[p]^=chars[y];
                    break;
            }
            // keyB is walked backwards and keyA forwards, each wrapping at its own length, so keys
            // of different lengths keep drifting against each other.
            if(--z<0){
                z=x-1;
            }
            if(++y>=chars.length)y=0;
            if(++p>=resultLen)p=0;
        }
        return ret;
    }
    /**
     * Returns the live list, so callers that change it change the configuration.
     */
    public static List<String> getSources(){
        return sources;
    }
    /**
     * Arrays.asList gives a fixed-size list backed by the given array, and a null array throws.
     */
    public static void setDebugHosts(String[] hosts){
        trackingHosts=java.util.Arrays.asList(hosts);
    }
    /**
     * Null until setDebugHosts has been called.
     */
    public static List<String> getExtraTrackingHosts(){
        return trackingHosts;
    }
    /**
     * Purchases are verified with the server except in a staging build.
     */
    public static boolean isServerVerification() {
        return !isStagingBuild();
    }
	/**
	 * True only when debugEnabled is set and the billing library instance is a GoogleBilling.
	 */
	public static boolean isStagingBuild() {
		if(debugEnabled) {
			if(BillingLibrary.getInstance() instanceof GoogleBilling)
				return true;
			BillingLibrary.getInstance();
		}
		return false;
	}

	/**
	 * Returns the constructor's versionName whatever context is passed.
	 */
	public String getAppVersionName(Context applicationContext) {
        try {
            return versionName;
        } catch (Throwable e) {
            Log.e("getAppVersion", "Error", e);
        }
        return "0.0.0";
    }
	/**
	 * Reads the installed package's version name, and returns "0.0.0" when the package manager
	 * lookup throws.
	 */
	public String getPackageVersionName(Context applicationContext) {
		try {
			return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (Throwable e) {
			Log.e("getAppVersion", "Error", e);
		}
		return "0.0.0";
	}

	/**
	 * Set from the remote config: true when it names a downloads report URL.
	 */
	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * getDefaultName returns this value whenever it is non-empty.
	 */
	public void setUrlOverride(String desc){
		this.overrideName=desc;
	}
	
	/**
	 * Falls back in order: overrideVersion, then overrideName, then defaultName, and the first
	 * non-null, non-empty value wins.
	 */
	public String getCustomVersion() {
		if(overrideVersion==null || overrideVersion.length()==0) return getDefaultName();
		return overrideVersion;
	}
	
	public String getDefaultName() {
		if(overrideName==null||overrideName.length()==0) {
			return this.defaultName;
		}
		return overrideName;
	}
	
	/**
	 * Derives 16 bytes from keyS and the given string.
	 */
	public byte[] encryptWithKeyR(String key){
		return xorCipher(this.keyS,key,16);
	}
	
	/**
	 * Derives 16 bytes from keyT and the given string.
	 */
	public byte[] encryptWithKeyS(String key) {
		return xorCipher(this.keyT,key,16);
	}
	
	/**
	 * Derives 16 bytes from keyR and the given string.
	 */
	public byte[] encryptWithKeyQ(String something) {
		return xorCipher(this.keyR,something,16);
	}
	
	private String cachedUserAgent=null;
	public String userAgentCache = "";
	
	public void clearUserAgentCache() 
	{
		cachedUserAgent=null;
	}
	
	/**
	 * Builds a string of the form appName versionName (platform release;size-density;locale;maker
	 * / model) - deviceKey. A missing device key is written as "unknown udid".
	 */
	public String getUserAgent() 
	{
        try{
		// Each call first replaces the cached value with the data component's agent, so a built
		// string is reused only when this lookup throws; a non-null result is returned as is.
		cachedUserAgent = App.getInstance().getDataComponent().getUserAgent();
        } catch(Throwable t){

        }
		if(cachedUserAgent!=null) return cachedUserAgent;
		
		StringBuilder ua = new StringBuilder(appName);
		
		ua.append(' ');
		ua.append(versionName);
		ua.append(' ');
		ua.append(App.getInstance().isSecureBuild() ? "(Amazon/Android " : "(Android ");
		ua.append(getOsVersion());
		ua.append(';');
		
		// An undefined size bucket appends nothing, which leaves ";-" before the density.
		switch (App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL: ua.append("small"); break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: ua.append("normal"); break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE: ua.append("large"); break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: ua.append("xlarge"); break;
		}
		ua.append('-');
		
		DisplayMetrics m = App.getInstance().getResources().getDisplayMetrics();
		String dt;
		// Coarser buckets than getScreenClass: 120 gives ldpi, 160 gives mdpi, 240 gives hdpi, and
		// everything above, such as 480, gives xhdpi.
		if(m.densityDpi<=120) dt="ldpi";
		else if(m.densityDpi<=160) dt="mdpi";
		else if(m.densityDpi<=240) dt="hdpi";
		else dt="xhdpi";
		
		ua.append(dt);
		ua.append(';');
		ua.append(App.getInstance().getResources().getConfiguration().locale.toString());
		ua.append(';');
		ua.append(getDeviceModel());
		ua.append(')');
		ua.append(" - ");
		String deviceKey = null;
		if(DeviceIdentity.getInstance()!=null) {
			deviceKey = DeviceIdentity.getInstance().getDeviceKey();
		}
		ua.append((deviceKey!=null && deviceKey.length()> 0) ? deviceKey : "unknown udid"); 
		
		cachedUserAgent = ua.toString();
		
		return cachedUserAgent;
	}

	/**
	 * A secure build takes precedence over debug mode, and the plain "android" name is used only
	 * when neither holds.
	 */
	public String getPlatformName() {
		return App.getInstance().isSecureBuild() ? "KindleAndroid" : App.getInstance().isDebugMode() ? "BlackberryAndroid" : "android";
	}

	public String getDeviceModel() {
		return Build.MANUFACTURER + " / " + Build.MODEL;
	}

	public String getDeviceInfo() {
		return android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL + " ( " + getScreenClass() + " )";
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Uses thresholds of 140, 180, 260 and 340 dpi under each size bucket, so a normal screen at
	 * 320 dpi gives "normal-xhdpi" and one at 480 dpi gives "normal-xxhdpi". A size outside the
	 * four buckets gives "unknown screen".
	 */
	public String getScreenClass() {
		int sl = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int dp = App.getInstance().getResources().getDisplayMetrics().densityDpi;
		switch (sl ) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				if(dp <= 140)
					return "small-ldpi";
				if(dp <= 180)
					return "small-mdpi";
				if(dp <= 260)
					return "small-hdpi";
				if(dp <= 340)
					return "small-xhdpi";
				
				return "small-xxhdpi";
				
				
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				if(dp <= 140)
					return "normal-ldpi";
				if(dp <= 180)
					return "normal-mdpi";
				if(dp <= 260)
					return "normal-hdpi";
				if(dp <= 340)
					return "normal-xhdpi";
				
				return "normal-xxhdpi";

			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if(dp <= 140)
					return "large-ldpi";
				if(dp <= 180)
					return "large-mdpi";
				if(dp <= 260)
					return "large-hdpi";
				if(dp <= 340)
					return "large-xhdpi";
				
				return "large-xxhdpi";
			
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				if(dp <= 140)
					return "xlarge-ldpi";
				if(dp <= 180)
					return "xlarge-mdpi";
				if(dp <= 260)
					return "xlarge-hdpi";
				if(dp <= 340)
					return "xlarge-xhdpi";
				
				return "xlarge-xxhdpi";
		}
		return "unknown screen";
	}

}
