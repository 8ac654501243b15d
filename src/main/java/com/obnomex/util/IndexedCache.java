package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

/**
 * An app-private cache file of string and binary entries keyed by int.
 */
public class IndexedCache extends EncryptedCache {

    public IndexedCache(Context context, String name, byte[] key) {
        super(context, name, key);
    }

    /**
     * The stored string, or null.
     */
    public String readString(int id) {
        byte[] data = getRecord(id);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public void writeString(int id, String value) {
        putRecord(id, value.getBytes(StandardCharsets.UTF_8));
    }

    public void removeString(int id) {
        removeRecord(id);
    }

    /**
     * A stream over the stored bytes, or null when absent.
     */
    public DataInputStream readData(int id) {
        byte[] data = getRecord(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public void writeData(int id, byte[] data) {
        putRecord(id, data);
    }

    public void removeData(int id) {
        removeRecord(id);
    }
}
