package com.obnomex.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Encrypted string settings keyed by int.
 */
public class SettingsStore extends EncryptedCache {

    public SettingsStore(Context context, String name, byte[] key) {
        super(context, name, key);
    }

    protected SettingsStore(String path, byte[] key) {
        super(path, key);
    }

    public boolean contains(int id) {
        return getRecord(id) != null;
    }

    /**
     * The stored string, or null.
     */
    public String getValue(int id) {
        byte[] data = getRecord(id);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public String getString(int id, String def) {
        String value = getValue(id);
        return value == null ? def : value;
    }

    /**
     * A null value removes the entry.
     */
    public void putString(int id, String value) {
        if (value == null) {
            removeRecord(id);
        } else {
            putRecord(id, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Drops all values in memory; save() writes the empty store.
     */
    public synchronized void reset() {
        clearRecords();
    }
}
