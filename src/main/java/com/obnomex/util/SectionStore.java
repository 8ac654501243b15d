package com.obnomex.util;

/**
 * A file of binary sections keyed by int. With auto load on (the default), the first section
 * read loads the file.
 */
public class SectionStore extends EncryptedCache {

    private boolean autoLoad = true;
    private boolean autoLoaded = false;

    public SectionStore(String path, byte[] key) {
        super(path, key);
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * The section's bytes, or null when absent.
     */
    public synchronized byte[] getSection(int id) {
        if (autoLoad && !autoLoaded) {
            autoLoaded = true;
            load();
        }
        return getRecord(id);
    }

    public void putSection(int id, byte[] data) {
        putRecord(id, data);
    }
}
