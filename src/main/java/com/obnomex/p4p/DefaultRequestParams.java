/*
 * Collects device, locale, app and identity values from the app singletons and the Android system,
 * and turns them into default request parameters in two forms: pairs appended to a URI query by
 * appendDefaultParams, or entries written into a map by putDefaultParams. It also builds a
 * semicolon-separated user agent. The user agent, the device string and the version code are each
 * cached after first use. P4PHttp calls appendDefaultParams for its signed requests and
 * getUserAgent for every request it builds.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 This class is used for getting default parameters
 and the user agent for http requests
 **/

public class DefaultRequestParams implements app.analytics.TrackingManager.TrackingListener {
    /**
     * Built once by getDeviceInfo; volatile so a value written on one thread is seen by others,
     * though two threads may both build it on first use.
     */
    protected volatile String cachedDeviceInfo;
    /**
     * -1 means not yet read; it stays -1 if the package lookup fails, so the next
     * getAppVersionCode call tries again.
     */
    protected int cachedVersionCode = -1;
    /**
     * Built once by getUserAgent and reused for every later request header.
     */
    protected volatile String cachedUserAgent;

    DefaultRequestParams(){
    }

    public String getAppId(){
        return DeviceIdentity.getInstance().getStoredToken();
    }

    /**
     * append default params to provided Uri
     * @param url
     * @return
     */
    public Uri appendDefaultParams(Uri url){
        // The builder starts from the given URL, so its existing query is kept and the new pairs
        // go after it.
        Uri.Builder builder = url.buildUpon();
        //get encoded params
        try {
            // Every value is read and encoded before the first append, so a getter or encoding
            // failure jumps to the catch with nothing added, and the URL comes back unchanged.
            String udid = URLEncoder.encode(this.getUdid(), "utf-8");
            // appid and ssoId may be null and are then left out below; every other getter must
            // return a non-null value, since URLEncoder.encode throws on null.
            String appid = this.getAppId() == null ? null : URLEncoder.encode(this.getAppId(), "utf-8");
            String ssoId = this.getSsoId() == null ? null : URLEncoder.encode(this.getSsoId(), "utf-8");
            String applicationId = URLEncoder.encode(AppConfig.instance.getCustomVersion(), "utf-8");
            String platform = URLEncoder.encode(this.getPlatform(), "utf-8");
            String lang = URLEncoder.encode(this.getLanguage(), "utf-8");
            String country = URLEncoder.encode(this.getCountry(), "utf-8");
            String os = URLEncoder.encode(this.getOsVersion(), "utf-8");
            String device = URLEncoder.encode(this.getDeviceInfo(), "utf-8");
            String appVersion = URLEncoder.encode(this.getAppVersionName(), "utf-8");
            String carrier = URLEncoder.encode(this.getCarrier(), "utf-8");

            // Appended with no presence check, so a URL that already has p4p_api gets it a second
            // time.
            builder.appendQueryParameter("p4p_api", "1");

            //add query params
            if(url.getQueryParameter("udid") == null){
                // Each key is added only when the incoming URL lacks it, so a value the caller put
                // in the URL wins over the default.
                builder.appendQueryParameter("udid", udid);
            }
            // Both spellings, appid and appId, carry the same value; each is checked on its own,
            // so a URL that has only one of them gets the other added.
            if(appid != null){
                if(url.getQueryParameter("appid") == null){
                    builder.appendQueryParameter("appid", appid);
                }
                if(url.getQueryParameter("appId") == null){
                    builder.appendQueryParameter("appId", appid);
                }

            }
            if(ssoId != null){
                if(url.getQueryParameter("p4pssoId") == null){
                    builder.appendQueryParameter("p4pssoId", ssoId);
                }
                if(url.getQueryParameter("ssoId") == null){
                    builder.appendQueryParameter("ssoId", ssoId);
                }
            }
            if(url.getQueryParameter("application_id") == null){
                builder.appendQueryParameter("application_id", applicationId);
            }
            if(url.getQueryParameter("applicationId") == null){
                builder.appendQueryParameter("applicationId", applicationId);
            }

            //add sys params
            if(url.getQueryParameter("sys") == null){
                // sys and os_type both take getPlatform; in the same way, os/os_version and
                // app_version/app below each share one value.
                builder.appendQueryParameter("sys", platform);
            }
            if(url.getQueryParameter("os_type") == null){
                builder.appendQueryParameter("os_type", platform);
            }
            if(url.getQueryParameter("language") == null){
                builder.appendQueryParameter("language", lang);
            }
            if(url.getQueryParameter("os") == null){
                builder.appendQueryParameter("os", os);
            }
            if(url.getQueryParameter("os_version") == null){
                builder.appendQueryParameter("os_version", os);
            }
            if(url.getQueryParameter("device_version") == null){
                builder.appendQueryParameter("device_version", device);
            }
            if(url.getQueryParameter("country") == null){
                builder.appendQueryParameter("country", country);
            }
            if(url.getQueryParameter("app_version") == null){
                builder.appendQueryParameter("app_version", appVersion);
            }
            if(url.getQueryParameter("app") == null){
                builder.appendQueryParameter("app", appVersion);
            }
            if(url.getQueryParameter("carrier") == null){
                builder.appendQueryParameter("carrier", carrier);
            }
        } catch(Throwable t){
            // ignore this error safely
        }
        return builder.build();
    }

    /**
     * Unlike appendDefaultParams, this overwrites keys already in map. It fills and returns the
     * same map, and leaves it unchanged if a getter throws while the values are being read. The
     * values go in plain; the form that sends them encodes them.
     */
    public Map<String, String> putDefaultParams(Map<String, String> map){
        try {
            String udid = this.getUdid();
            String appid = this.getAppId();
            String ssoId = this.getSsoId();
            String applicationId = AppConfig.instance.getCustomVersion();
            String platform = this.getPlatform();
            String lang = this.getLanguage();
            String country = this.getCountry();
            String os = this.getOsVersion();
            String device = this.getDeviceInfo();
            String appVersion = this.getAppVersionName();
            String carrier = this.getCarrier();
            // Values are stored unencoded and replace existing keys; appid, appId, p4pssoId and
            // ssoId are written only when non-null, so older values under those keys stay in the
            // map.
            map.put("p4p_api", "1");
            map.put("udid", udid);
            if(appid != null){
                map.put("appid", appid);
                map.put("appId", appid);
            }
            if(ssoId != null){
                map.put("p4pssoId", ssoId);
                map.put("ssoId", ssoId);
            }
            map.put("application_id", applicationId);
            map.put("applicationId", applicationId);
            map.put("sys", platform);
            map.put("os_type", platform);
            map.put("language", lang);
            map.put("os", os);
            map.put("os_version", os);
            map.put("device_version", device);
            map.put("country", country);
            map.put("app_version", appVersion);
            map.put("app", appVersion);
            map.put("carrier", carrier);
        } catch(Throwable t){
        }
        return map;
    }

    public String getPackageName(){
        return App.getInstance().getPackageName();
    }

    protected String buildUserAgent(boolean isTrackingOn){
        // Six fields, each followed by a semicolon: platform, OS release, package, version name,
        // language, country; the whole string is lowercased, e.g.
        // android;14;com.example.app;2.3.1;en;us;.
        String uaFormat = "%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;";
        if (!isTrackingOn) {
            return String.format(uaFormat, getPlatform(), getOsVersion(), getPackageName(), getAppVersionName(), getLanguage(), getCountry()).toLowerCase();
        } else {
            return String.format(uaFormat, getPlatform(), getOsVersion(), getPackageName(), getAppVersionName(), getLanguage(), getCountry()).toLowerCase();
        }
    }

    public String getAppVersionName(){
        return AppConfig.instance.versionName;
    }

    public int getAppVersionCode(){
        if(cachedVersionCode >= 0){
            return cachedVersionCode;
        }
        try {
            cachedVersionCode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch(Throwable t){
            // ignore this error
        }
        return cachedVersionCode;
    }
    public String getCarrier(){
        Resources rres = App.getInstance().getResources();
        Configuration conf = rres.getConfiguration();
        // Mobile country code and network code are joined as plain decimals, e.g. mcc 310 and mnc
        // 260 give 310260; a leading zero in mnc is dropped, and when both are undefined they are
        // 0, giving 00.
        return Integer.toString(conf.mcc) + Integer.toString(conf.mnc);
    }

    public String getCountry(){
        return this.getLocale().getCountry();
    }

    public String getLanguage(){
        return this.getLocale().getLanguage();
    }

    public Locale getLocale(){
        // Country and language come from the JVM default locale, not from the app's resource
        // configuration.
        return Locale.getDefault();
    }

    public String getDeviceInfo() {
        if(cachedDeviceInfo == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int[] dim = this.getScreenSize();
            // Format is manufacturer;model;short side x long side in dp;densityDpi, e.g. a
            // 1080x2400 px screen at density 2.75 and 440 dpi gives Maker;Model;393x873;440; a
            // failed size lookup yields 0x0;0, and that string is cached too.
            cachedDeviceInfo = manufacturer + ";" + model + ";" + dim[0] + "x" + dim[1] + ";" + dim[2];
        }
        return cachedDeviceInfo;
    }

    public int[] getScreenSize(){
        // Stays all zeros if any step below throws.
        int[] result = new int[3];
        try {
            WindowManager w = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 the real metrics, which include the system bar areas, replace the
                // values from getMetrics.
                d.getRealMetrics(metrics);
            }
            // px / density = dp
            float factor = App.getInstance().getResources().getDisplayMetrics().density;
            // Pixels are divided by the app's density and rounded: 2400 / 2.75 = 872.7, which
            // rounds to 873 dp.
            int h2 = Math.round(metrics.heightPixels / factor);
            int w2 = Math.round(metrics.widthPixels / factor);
            // [0] = smaller side, [1] = larger side
            if (w2 > h2) {
                result[0] = h2;
                result[1] = w2;
            } else {
                result[0] = w2;
                result[1] = h2;
            }
            // Index 2 keeps densityDpi as reported, without scaling.
            result[2] = metrics.densityDpi;
        } catch(Throwable t){
            // ignore this error
        }

        return result;
    }

    public String getPlatform(){
        // The secure-build flag is checked before debug mode, so a build with both set reports the
        // first label.
        if(App.getInstance().isSecureBuild()){
            return "KindleAndroid";
        } else if(App.getInstance().isDebugMode()){
            return "BlackberryAndroid";
        } else{
            return "android";
        }
    }

    public String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    public String getSsoId(){
        return DeviceIdentity.getInstance().getStoredEmail();
    }

    public String getUdid(){
        return DeviceIdentity.getInstance().getDeviceKey();
    }

    public String getUserAgent(){
        if(cachedUserAgent == null){
            // Built lazily and then cached, so later changes to locale or version don't reach the
            // string.
            cachedUserAgent = this.buildUserAgent(app.analytics.TrackingManager.getInstance().isTrackingOn());
        }
        return cachedUserAgent;
    }
}
