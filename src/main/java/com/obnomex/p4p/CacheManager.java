/*
 * A lazily created singleton that opens the app's encrypted caches for the current billing
 * account. Every getter derives a 16-byte key from the account uid plus a device suffix through
 * one of AppConfig's encryptWith methods. It names the file by an MD5 of the account, a second
 * device suffix and a per-cache extension. It returns null when the cache is not valid or when any
 * step throws.
 */
package com.obnomex.p4p;

import com.obnomex.util.EncryptedCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import lib.billing.BillingLibrary;

public class CacheManager 
{

	private static CacheManager instance;
	protected CacheManager() {

	}
	
	public static CacheManager getInstance() {
		if(instance == null) {
			instance = new CacheManager();
		} 
		return instance;
	}
	
	/**
	 * Both suffixes are computed once, when getInstance first creates the object, so App must
	 * already be running by then. An unreadable CID is concatenated as the text "null".
	 */
	private final String keySuffix = DeviceIdentity.getAndroidId(App.getInstance().getApplicationContext())+readSdCardCid();

    private final String userSuffix = DeviceIdentity.getWifiMacWithRetry(App.getInstance().getApplicationContext());

    /**
     * Returns the first line of the card's CID file, or null when that file is missing or cannot
     * be read; the reader is closed either way.
     */
    public static String readSdCardCid() {
        BufferedReader reader = null;
        try
        {
            File file = new File("/sys/block/mmcblk0/device/cid");
            reader = new BufferedReader(new FileReader(file));

            return reader.readLine();
        }
        catch(Throwable e) {
            return null;
        }
        finally {
            if(reader != null) {
                try { reader.close(); } catch(Throwable e) { }
            }
        }
    }
	
	public EncryptedCache getPdfCache() {
		try {
			String account = BillingLibrary.getInstance().getAccountUid();
			// The pdf cache uses encryptWithKeyR, the archive and push caches share
			// encryptWithKeyS, and the per-issue and settings caches use encryptWithKeyQ.
			byte[] key = AppConfig.instance.encryptWithKeyR(account+keySuffix);
			final String fileName = DeviceIdentity.md5(account+userSuffix+".am");
			File cacheFile = new File(App.getInstance().getFilesDirectory(),fileName);
			EncryptedCache cache= new EncryptedCache(cacheFile.getAbsolutePath(),key);
			if(!cache.isValid()) return null;
			return cache;
		}
		catch(Throwable t) {
			return null;
		}
	}


	public EncryptedCache getPdfCacheFor(String issueId) {
		try {
			String account = BillingLibrary.getInstance().getAccountUid();
			// The issue id goes only into the file name, so every issue's cache shares one key but
			// has its own file.
			String sub = account + userSuffix + ".p4pcache";
			final String fileName =  DeviceIdentity.md5(sub+"."+issueId);
			byte[] key = AppConfig.instance.encryptWithKeyQ(account+keySuffix);
			EncryptedCache cache= new EncryptedCache(App.getInstance().getApplicationContext(),fileName,key);
			if(!cache.isValid()) return null;
			return cache;
		}
		catch(Throwable t) {
			return null;
		}
	}
	
	public EncryptedCache getArchiveCache() {
		try {
			String account = BillingLibrary.getInstance().getAccountUid();
			byte[] key = AppConfig.instance.encryptWithKeyS(account+keySuffix);
			final String fileName = DeviceIdentity.md5(account+userSuffix+".arch");
			File cacheFile = new File(App.getInstance().getFilesDirectory(),fileName);
			EncryptedCache cache= new EncryptedCache(cacheFile.getAbsolutePath(),key);
			if(!cache.isValid()) return null;
			return cache;
		}
		catch(Throwable t) {
			return null;
		}
	}

	public EncryptedCache getPushCache() {
		try {
			String account = BillingLibrary.getInstance().getAccountUid();
			byte[] key = AppConfig.instance.encryptWithKeyS(account+keySuffix);
			final String fileName = DeviceIdentity.md5(account+userSuffix+".push");
			File cacheFile = new File(App.getInstance().getFilesDirectory(),fileName);
			EncryptedCache cache= new EncryptedCache(cacheFile.getAbsolutePath(),key);
			if(!cache.isValid()) return null;
			return cache;
		}
		catch(Throwable t) {
			return null;
		}
	}

	public EncryptedCache getSettingsCache() {
		try {
			String account = BillingLibrary.getInstance().getAccountUid();
			byte[] key = AppConfig.instance.encryptWithKeyQ(account+keySuffix);
			final String fileName = DeviceIdentity.md5(account+userSuffix+".settings");
			EncryptedCache cache= new EncryptedCache(App.getInstance().getApplicationContext(),fileName,key);
			if(!cache.isValid()) return null;
			return cache;
		}
		catch(Throwable t) {
			return null;
		}
	}
}
