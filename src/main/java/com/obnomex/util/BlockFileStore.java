package com.obnomex.util;

/**
 * A file of binary blocks keyed by int, stored plain unless encryption is switched on.
 */
public class BlockFileStore extends EncryptedCache {

    public BlockFileStore(String path, byte[] key) {
        super(path, key);
        encrypted = false;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * The block's bytes, or null when absent.
     */
    public byte[] getBlock(int id) {
        return getRecord(id);
    }

    public void putBlock(int id, byte[] data) {
        putRecord(id, data);
    }
}
