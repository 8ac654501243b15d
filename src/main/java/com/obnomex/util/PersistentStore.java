package com.obnomex.util;

/**
 * A small persistent store of strings and flags keyed by int.
 */
public class PersistentStore extends SettingsStore {

    protected PersistentStore(String path, byte[] key) {
        super(path, key);
    }

    public boolean getBoolean(int id, boolean def) {
        String value = getValue(id);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public void putBoolean(int id, boolean value) {
        putString(id, Boolean.toString(value));
    }
}
