/*
 * Static file helpers: a per-path timestamp kept in SharedPreferences, AES and rolling-XOR stream
 * wrappers, recursive deletes, zip extraction that rejects entries escaping the output directory,
 * and HTTP downloads through OkHttp. Download progress is posted to EventBus. downloadAndExtract
 * chains the helpers. It downloads into a temp file inside the output directory, can clear
 * everything else there, and then unzips and deletes the temp file. Most methods report failure as
 * false rather than throwing.
 */
package com.obnomex.util;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.events.EventBus;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {

    /**
     * Accepts names ending in ".json", ignoring case.
     */
    public static final FilenameFilter jsonFilter;

    static {
        // a zip filter is built here but not kept
        new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".zip");
            }
        };
        jsonFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".json");
            }
        };
    }

    /**
     * Stores the timestamp under the file's absolute path. apply() writes asynchronously. The
     * result is false only for a null file.
     */
    public static boolean setModified(File file, long timestamp) {
        if (file != null) {
            App.getInstance().getSharedPreferences("filesModified", Context.MODE_PRIVATE).edit().putLong(file.getAbsolutePath(), timestamp).apply();
            return true;
        } else return false;
    }

    /**
     * Returns 0 for a null file or for a path with no stored entry.
     */
    public static long getModified(File file) {
        return (file != null) ? App.getInstance().getSharedPreferences("filesModified", Context.MODE_PRIVATE).getLong(file.getAbsolutePath(), 0) : 0;
    }

    /**
     * The transformation names only the algorithm, so the provider's default mode and padding are
     * used; openEncrypted builds its cipher the same way, which is why its output can be read
     * here. The key bytes come from key.getBytes() in the platform charset. Closing the returned
     * stream closes the file through the wrapper chain.
     */
    public static InputStream openDecrypted(File file, String key) throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        InputStream is = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] bKey = AesKeyUtils.fitKeyLength(key.getBytes());
        SecretKeySpec secretKey = new SecretKeySpec(bKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return new CipherInputStream(bis, cipher);
    }

    /**
     * CipherOutputStream writes the final padded block only on close(), so a caller that just
     * flushes leaves the file incomplete.
     */
    public static OutputStream openEncrypted(File file, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (!file.exists()) file.createNewFile();
        file.canWrite();

        OutputStream os = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        byte[] bKey = AesKeyUtils.fitKeyLength(key.getBytes());
        SecretKeySpec secretKey = new SecretKeySpec(bKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return new CipherOutputStream(bos, cipher);
    }


    /**
     * The key is copied, so the caller's array is not changed by the rolling updates below. Each
     * byte is XORed with keyCopy[pos]. After every full pass over the key, every key byte is XORed
     * with the last raw input byte, which is the same encrypted byte that openXorOutput mixes in,
     * so both sides stay in step. For example, key {0x10,0x20} turns 01 02 03 into 11 22 31: after
     * 0x22 the key becomes {0x32,0x02}. Reading reverses this.
     */
    public static InputStream openXorInput(File file, byte[] key) throws FileNotFoundException {
        final FileInputStream is = new FileInputStream(file);
        final BufferedInputStream bis = new BufferedInputStream(is);

        final byte[] keyCopy = new byte[key.length];
        System.arraycopy(key, 0, keyCopy, 0, key.length);

        // Only the single-byte read() is overridden, so bulk reads go through InputStream's
        // default loop over read().
        return new InputStream() {
            int pos = 0;

            @Override
            public int read() throws IOException {
                int read = bis.read();
                if (read < 0) return read;

                int b = (keyCopy[pos] ^ read) & 0xFF;
                ++pos;
                if (pos >= keyCopy.length) {
                    // the key is mixed with the raw input byte
                    pos = 0;
                    for (int i = 0; i < keyCopy.length; ++i) {
                        keyCopy[i] = (byte) ((keyCopy[i] ^ read) & 0xFF);
                    }
                }
                return b;
            }

            @Override
            public void close() throws IOException {
                is.close();
            }
        };
    }

    public static OutputStream openXorOutput(File file, byte[] key) throws IOException {
        if (!file.exists()) file.createNewFile();
        file.canWrite();

        final OutputStream os = new FileOutputStream(file);
        final BufferedOutputStream bos = new BufferedOutputStream(os);

        final byte[] keyCopy = new byte[key.length];
        System.arraycopy(key, 0, keyCopy, 0, key.length);

        // Mirror of openXorInput: b is the encrypted byte by the time the key is updated, and it
        // must stay that way or decryption loses step.
        return new OutputStream() {
            int pos = 0;

            @Override
            public void write(int b) throws IOException {
                b = (b ^ keyCopy[pos]) & 0xFF;
                bos.write(b);
                ++pos;
                if (pos >= keyCopy.length) {
                    pos = 0;
                    for (int i = 0; i < keyCopy.length; ++i) {
                        keyCopy[i] = (byte) ((keyCopy[i] ^ b) & 0xFF);
                    }
                }
            }

            // Closing bos first writes its buffered bytes out before the file stream closes.
            @Override
            public void close() throws IOException {
                bos.close();
                os.close();
            }

            @Override
            public void flush() throws IOException {
                bos.flush();
            }
        };
    }

    /**
     * Same algorithm as FileOperation's node readChunk: it loops until the buffer is full or the
     * stream returns 0 or -1. download() uses it after its first plain read.
     */
    public static int readChunk(InputStream is, byte[] buffer) throws IOException {
        int len = buffer.length;
        int totalRead = 0;
        int read = is.read(buffer);
        if (read <= 0) return read;
        while (read > 0 && len > 0) {
            totalRead += read;
            len -= read;
            read = is.read(buffer, totalRead, len);
        }
        return totalRead;
    }

    /**
     * The root must be an existing directory, or the result is false. With thisOneToo the result
     * is only root.delete(), which fails if anything inside survived. Otherwise it is false if any
     * entry could not be removed.
     */
    public static boolean deleteContents(File root, boolean thisOneToo) {
        try {
            if (!root.exists() || !root.isDirectory()) return false;
            File[] files = root.listFiles();
            boolean success = true;
            if (files != null) {
                File f;
                for (int i = 0; i < files.length; ++i) {
                    f = files[i];
                    if (f.isDirectory()) {
                        if (!deleteContents(f, true)) {
                            success = false;
                        }
                        continue;
                    } else {
                        if (!f.delete()) {
                            success = false;
                        }
                        continue;
                    }
                }
            }
            if (thisOneToo) {
                return root.delete();
            } else return success;

        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * Failures on single entries are ignored; true means only that no exception was thrown, and
     * the tree may still be partly there.
     */
    public static boolean deleteRecursive(File root) {
        try {
            if (!root.exists() || !root.isDirectory()) return false;
            File[] files = root.listFiles();
            if (files != null) {
                File f;
                for (int i = 0; i < files.length; ++i) {
                    f = files[i];
                    if (f.isDirectory()) {
                        deleteRecursive(f);
                        continue;
                    } else {
                        f.delete();
                        continue;
                    }
                }
            }
            root.delete();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Names are compared exactly and only against plain files directly in root. Every subdirectory
     * is removed whatever its name, and root itself is kept.
     */
    public static boolean deleteExcept(File root, String[] excluded) {
        try {
            if (!root.exists() || !root.isDirectory()) return false;
            File[] files = root.listFiles();
            boolean success = true;
            if (files != null) {
                File f;
                for (int i = 0; i < files.length; ++i) {
                    f = files[i];
                    if (f.isDirectory()) {
                        if (!deleteContents(f, true)) {
                            success = false;
                        }
                        continue;
                    } else {
                        boolean doDelete = true;
                        if (excluded != null && excluded.length > 0) {
                            for (int ie = 0; ie < excluded.length; ++ie) {
                                if (excluded[ie].equals(f.getName())) {
                                    doDelete = false;
                                    break;
                                }
                            }
                        }
                        if (!doDelete || f.delete()) {

                        } else success = false;
                        continue;
                    }
                }
            }
            return success;
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * Creates outDir if needed and overwrites files that already exist. Any failure, including the
     * rejection below, returns false, and entries already extracted stay on disk. The zip file is
     * deleted only after a full success.
     */
    public static boolean unzip(File zipFile, File outDir, boolean deleteZipOnSuccess) {
        if (!outDir.isDirectory()) outDir.mkdirs();
        ZipInputStream zin = null;
        try {
            final int BUFFER_SIZE = 8192; // 8k
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                File file = new File(outDir, ze.getName());

                // reject entries that would land outside the target directory
                String filePath = file.getCanonicalPath();
                String outDirPath = outDir.getCanonicalPath();
                // The separator suffix stops a sibling such as /data/out2 from matching the prefix
                // /data/out. For example, entry "../out2/x" under /data/out resolves to
                // /data/out2/x and is rejected. The equals test lets an entry that resolves to
                // outDir itself through.
                if (!filePath.equals(outDirPath) && !filePath.startsWith(outDirPath + File.separator)) {
                    throw new SecurityException("zt");
                }

                if (ze.isDirectory()) {
                    if (!file.isDirectory()) file.mkdirs();
                    continue;
                } else {
                    // Parent directories are created here because a zip may list a file before the
                    // directory entry that contains it, or without one.
                    if (!file.getParentFile().isDirectory()) file.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(file, false);
                    BufferedOutputStream fstream = new BufferedOutputStream(fout, BUFFER_SIZE);
                    try {
                        while ((count = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            fstream.write(buffer, 0, count);
                        }
                        // Moves the stream on to the end of this entry before getNextEntry().
                        zin.closeEntry();
                    } finally {
                        fstream.flush();
                        fstream.close();
                    }
                    continue;
                }
            }

        } catch (Throwable t) {
            try {
                zin.close();
            } catch (Throwable tt) {
            }
            return false;
        }
        try {
            zin.close();
        } catch (Throwable t) {
        }

        if (deleteZipOnSuccess) {
            zipFile.delete();
        }
        return true;
    }

    public static boolean downloadAndExtract(String url, File outDir, boolean deleteOldOnSuccess) {
        return downloadAndExtract(url, null, null, outDir, deleteOldOnSuccess);
    }

    /**
     * The authenticated path is used only when both the user and the password are non-null. The
     * temp file lives in outDir, so its name is passed to deleteExcept to spare it. Old contents
     * are cleared after a successful download but before extraction, and unzip(..., true) then
     * removes the temp file on success.
     */
    public static boolean downloadAndExtract(String url, String basicAuthUser, String basicAuthPassword, File outDir, boolean deleteOldOnSuccess) {
        try {
            if (!outDir.isDirectory()) {
                if (!outDir.mkdirs()) return false;
            }
            File tmpFile = new File(outDir, "_tmpFile");

            if (basicAuthUser != null && basicAuthPassword != null) {
                if (!download(url, basicAuthUser, basicAuthPassword, tmpFile, true)) return false;
            } else {
                if (!download(url, tmpFile, true)) return false;
            }

            if (deleteOldOnSuccess) {
                deleteExcept(outDir, new String[]{tmpFile.getName()});
            }

            return unzip(tmpFile, outDir, true);
        } catch (Throwable t) {
            return false;
        }
    }


    public static boolean download(String url, File target, boolean overwrite) {
        return download(url, null, null, target, overwrite);
    }

    /**
     * Fails without touching anything if the target is a directory, or exists while overwrite is
     * false. On any failure after that, the partly written target is deleted. Each chunk posts
     * [url, total, bytesSoFar], where total is OkHttp's contentLength(), which is -1 when the
     * length is unknown. The loop sleeps 5 ms per chunk.
     */
    public static boolean download(String url, String username, String password, File target, boolean overwrite) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if (target.isDirectory()) return false;

            if (target.exists() && !overwrite) return false;

            if (!target.getParentFile().exists() && !target.getParentFile().mkdirs())
                return false;

            if (!target.getParentFile().isDirectory()) return false;
            final byte[] buffer = new byte[100000];
            Response resp = null;
            try {
                OkHttpClient client;

                // Supplying either credential selects the plain client and adds a Basic
                // Authorization header. Otherwise the client is built from the keys held in
                // AppConfig.
                if (username != null || password != null) {
                    client = HttpClient.createClient();
                } else {
                    client = HttpClient.create(AppConfig.instance.keyU, AppConfig.instance.keyV);
                }

                Request.Builder req = new Request.Builder();
                req.url(url);
                req.header("User-Agent", AppConfig.instance.getUserAgent());
                if (username != null || password != null) req.header("Authorization", okhttp3.Credentials.basic(username, password));

                resp = client.newCall(req.build()).execute();

                int code = resp.code();
                // A status of 400 or above is turned into an exception, so it takes the same
                // cleanup path as an I/O failure.
                if (code >= 400) { resp.close(); throw new Exception("Bad HTTP response-" + code + " " + resp.message()); }
                is = resp.body().byteStream();

                fos =  new FileOutputStream(target);

                int read = is.read(buffer);
                long totalRead = 0;
                long total = resp.body().contentLength();

                while (read > 0) {
                    fos.write(buffer, 0, read);
                    totalRead += read;
                    EventBus.post("ev_downloadFileSync_update", new Object[]{url, total, totalRead});
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                    read = readChunk(is, buffer);
                }// end while

            } catch (Throwable t) {
                target.delete();
                return false;
            }

        } catch (Throwable t) {
            try {
                target.delete();
            } catch (Throwable t2) {
            }
            return false;
        } finally {
            try {
                is.close();
            } catch (Throwable t) {
            }
            try {
                fos.close();
            } catch (Throwable t) {
            }

        }

        return true;
    }
}
