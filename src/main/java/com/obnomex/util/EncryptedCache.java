package com.obnomex.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file of byte records keyed by int, AES-GCM-encrypted with the given key behind a fresh IV at
 * the file's start (plain when the key is null or encryption is off). The stores extend it; on
 * its own it opens an older data file as a read source for their loadFrom.
 */
public class EncryptedCache {

    private static final int IV_LENGTH = 12;
    protected final File file;
    private final byte[] key;
    protected boolean encrypted = true;
    private TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
    private boolean loaded = false;

    public EncryptedCache(String path, byte[] key) {
        this.file = new File(path);
        this.key = key;
    }

    /**
     * A file in the app's private files directory.
     */
    public EncryptedCache(Context context, String name, byte[] key) {
        this(new File(context.getFilesDir(), name).getAbsolutePath(), key);
    }

    /**
     * True when the file exists and can be read with the key.
     */
    public boolean isValid() {
        return loaded || load();
    }

    /**
     * Reads all records from the file, replacing the ones in memory; false when the file is
     * missing or cannot be read.
     */
    public synchronized boolean load() {
        if (!file.exists()) {
            return false;
        }
        DataInputStream in = null;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            if (isEncrypting()) {
                byte[] iv = new byte[IV_LENGTH];
                new DataInputStream(is).readFully(iv);
                is = new CipherInputStream(is, cipher(Cipher.DECRYPT_MODE, iv));
            }
            in = new DataInputStream(is);
            TreeMap<Integer, byte[]> read = new TreeMap<Integer, byte[]>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                read.put(id, data);
            }
            records = read;
            loaded = true;
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable t) {
            }
        }
    }

    public synchronized boolean save() {
        DataOutputStream out = null;
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            if (isEncrypting()) {
                byte[] iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                os.write(iv);
                os = new CipherOutputStream(os, cipher(Cipher.ENCRYPT_MODE, iv));
            }
            out = new DataOutputStream(os);
            out.writeInt(records.size());
            for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
                out.writeInt(record.getKey());
                out.writeInt(record.getValue().length);
                out.write(record.getValue());
            }
            out.close();
            out = null;
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Takes over the records of an older file; false when there is none or it cannot be read.
     */
    public synchronized boolean loadFrom(EncryptedCache source) {
        if (source == null || !source.isValid()) {
            return false;
        }
        records = new TreeMap<Integer, byte[]>(source.records);
        loaded = true;
        return true;
    }

    protected synchronized byte[] getRecord(int id) {
        return records.get(id);
    }

    protected synchronized void putRecord(int id, byte[] data) {
        records.put(id, data);
    }

    protected synchronized void removeRecord(int id) {
        records.remove(id);
    }

    protected synchronized void clearRecords() {
        records.clear();
    }

    private boolean isEncrypting() {
        return encrypted && key != null;
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AesKeyUtils.AES + "/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(AesKeyUtils.fitKeyLength(key), AesKeyUtils.AES),
                new GCMParameterSpec(128, iv));
        return cipher;
    }
}
