/*
 * Singleton that maps ad tag keys to lists of issue strings. It is read from the config parameter
 * "adsMapping" or, failing that, from the asset file BaseApp names. The constructor loads once and
 * registers for "evAppInitDone", which triggers a reload once the config is available.
 * findMappingKey then picks the key whose list contains a given issue date, or else a key whose
 * list contains "default". Reloading does not clear the map, so keys from the new source overwrite
 * old ones while keys missing from it stay.
 */
package com.obnomex.epaper.access;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.AssetReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapping von issueDate auf spezifische Ad Tags
 */
public class AdsMapping implements EventReceiver {
    private static AdsMapping instance;

    public static AdsMapping getInstance() {
        if (instance == null) {
            instance = new AdsMapping();
        }

        return instance;
    }


    private AdsMapping() {
        EventBus.register("evAppInitDone", this);
        load();
    }

    /**
     * Field initializers run before the constructor body, so this map exists when the constructor
     * calls load().
     */
    private Map<String, List<String>> mapping = new HashMap<String, List<String>>();


    /**
     * The config value already fetched from the API wins over the bundled asset file.
     */
    private void load() {
        //Entweder bereits per API geladene Version aus dem Manifest lesen oder assets
        String joStr = null;

        if (BaseApp.getInstance() != null && BaseApp.getInstance().getState() != null
                && BaseApp.getInstance().getState().getConfig() != null &&  BaseApp.getInstance().getState().getConfig().getParameter("adsMapping") != null) {
            joStr = BaseApp.getInstance().getState().getConfig().getParameter("adsMapping");
        }

        if (joStr == null) {
            final AssetReader jsonHelper = new AssetReader(BaseApp.getInstance());
            String tagsFile = BaseApp.getInstance().getAdTagsFile();
            if (tagsFile != null) {
                joStr = jsonHelper.readFile(tagsFile);
            }
        }

        try {
            JSONObject jo = new JSONObject(joStr);
            Iterator<String> keys = jo.keys();

            while(keys.hasNext()) {
                String key = keys.next();

                if (key != null) {
                    JSONArray jsonArray = jo.optJSONArray(key);
                    // Keys whose value is not an array, or is an empty array, get no entry.
                    if (jsonArray != null && jsonArray.length() > 0) {

                        List<String> issueStrings = new ArrayList<String>();

                        for (int x = 0; x < jsonArray.length(); x++) {
                            String string = jsonArray.optString(x);

                            if (string != null) {
                                // Entries are trimmed and lower-cased so lookups match regardless
                                // of spacing and case.
                                issueStrings.add(string.trim().toLowerCase(Locale.getDefault()));
                            }
                        }

                        mapping.put(key, issueStrings);
                    }
                }
            }

        } catch (JSONException je) {
        }

    }


    /**
     * An exact match returns at once; otherwise the last key seen holding "default" is returned,
     * and null if none. HashMap order is unspecified, so when several keys qualify, which one wins
     * is not fixed.
     */
    public String findMappingKey(String issueDate) {
        String defaultKey = null;

        Iterator it = mapping.keySet().iterator();

        while (it.hasNext()) {
            String nextKey = (String)it.next();

            List<String> issueList = mapping.get(nextKey);

            if (issueDate != null && issueList.contains(issueDate.trim().toLowerCase(Locale.getDefault()))) {
                return nextKey;
            }

            if (issueList.contains("DEFAULT".trim().toLowerCase(Locale.getDefault()))) {
                defaultKey = nextKey;
            }
        }

        return defaultKey;
    }


    @Override
    public boolean onEvent(String key, Object payload) {

        if (key != null) {
            if (key.equals("evAppInitDone")) {
                load();
            }
        }

        // Every event is reported as handled.
        return true;
    }



}
