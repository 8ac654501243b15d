/*
 * Parses JSON array text into Advertisement objects in array order and keeps the text for getJson;
 * as a BinaryWritable it adds no bytes to the output.
 */
package com.obnomex.p4p.model;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class AdvertisementList implements DataCache.BinaryWritable {
    private Vector<Advertisement> advertisements;
    private String json;

    public static AdvertisementList fromJson(final String json) throws JSONException {
        AdvertisementList result = new AdvertisementList();
        // A null argument counts as an empty array, and json then holds that array's text, so
        // getJson does not return null after fromJson.
        final JSONArray array = (json == null) ? new JSONArray() : new JSONArray(json);
        result.json = (json == null) ? array.toString() : json;
        result.advertisements = new Vector<Advertisement>();
        for (int i = 0; i < array.length(); i++) {
            Advertisement advertisement = Advertisement
                    .fromJson(array.getJSONObject(i));
            result.advertisements.add(advertisement);
        }
        return result;
    }

    String getJson() {
        return this.json;
    }

    @Override
    public void write(DataOutput output) {
        // writes nothing
    }
}
