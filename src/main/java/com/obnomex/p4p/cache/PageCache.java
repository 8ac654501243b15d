/*
 * Stores page bitmaps as PNG files in one directory and indexes them by file name. open creates
 * the shared instance, and init sets its directory and byte limit. reloadWithListener then turns
 * each file into an entry through createEntry and files it into a PageGroup keyed by variant.
 * groups stays null until a reload, so getGroup and removeGroup need one first.
 */
package com.obnomex.p4p.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class PageCache {

	protected File directory;
	/**
	 * Set only by open; getInstance returns null before that.
	 */
	protected static PageCache instance;
	protected Vector<CacheEntry> entries;
	/**
	 * Limit on a bitmap's uncompressed size at 4 bytes per pixel; larger bitmaps are scaled down
	 * before they are written.
	 */
	protected int maxBytes;
	/**
	 * Keyed by variant only, so entries from different documents that share a variant end up in
	 * one group.
	 */
	protected HashMap<Integer, PageGroup> groups;

	protected PageCache(){
		new LinkedList<>();
	}
	
	/**
	 * The name's first character picks the class: '.' gives a DefaultCacheEntry, and any other
	 * character is looked up in entryTypes and built through its (File, PageCache) constructor. An
	 * unregistered character or an unparsable name yields null.
	 */
	protected CacheEntry createEntry(File entry){
		try{
			char id = entry.getName().charAt(0);
			if (id != '.')
				return entryTypes.get(id).getConstructor(File.class, PageCache.class).newInstance(entry, this);
			else 
				return new DefaultCacheEntry(entry, this);
				
		}catch (Throwable t){
			return null;
		}
		
		
	}
	
	public PageGroup getGroup(int variant){
		return groups.get(variant);
	}
	
	/**
	 * Maps a name's leading character to the CacheEntry subclass that parses it; the static
	 * initializer creates it empty.
	 */
	protected static Hashtable<Character,Class<? extends CacheEntry>> entryTypes;
	private static char[] extensionChars;

	/**
	 * Solves width*height*bytesPerPixel = maxBytes while keeping the page's aspect ratio. Example:
	 * 2000x1000 at 4 bytes with maxBytes 204800 gives sqrt(204800*2000/4000) = 320 wide and 160
	 * high, exactly 204800 bytes.
	 */
	static Point computeScaledSize(double pageWidth, double pageHeight, int bytesPerPixel, int maxBytes) {
		double desiredWidth = Math.sqrt(maxBytes * pageWidth / (bytesPerPixel * pageHeight));
		int scaledWidth = (int)Math.round(desiredWidth);
		int scaledHeight = (int)Math.round(desiredWidth * pageHeight / pageWidth);

		return new Point(scaledWidth, scaledHeight);
	}

	/**
	 * Group stem with an empty page field: documentId 10, variant 1 and created 100 give
	 * ".a_1_2s_".
	 */
	public static String baseName(int documentId, int variant, long created){
		return String.format("."+"%1$s_%2$s_%3$s_%4$s",
						Integer.toString(documentId, 36), 
						Integer.toString(variant, 36),
						Long.toString(created,36),	
						""
			);
	}

	
	public CacheEntry storeBitmap(Bitmap bitmap, int documentId, int variant, long created, int page){
		return writeBitmap(bitmap, entryName(documentId, variant, created, page));
	}

	/**
	 * Adds the page to the stem, so page 3 gives ".a_1_2s_3", which parses as four fields, a plain
	 * entry.
	 */
	public static String entryName(int documentId, int variant, long created, int page){
		return String.format("."+"%1$s_%2$s_%3$s_%4$s",
	    		Integer.toString(documentId, 36), 
	    		Integer.toString(variant, 36),
	    		Long.toString(created,36),	
	    		Integer.toString(page,36)			
	    		);
	}
	
	/**
	 * A null bitmap creates an empty file if none exists and still returns an entry for it; any
	 * exception returns null.
	 */
	public CacheEntry writeBitmap(Bitmap bitmap, String name){
		
		FileOutputStream stream = null;
		try{
			File file =new File(directory, name);
			
			if (bitmap == null){
				if (!file.exists())
					file.createNewFile();
				return new DefaultCacheEntry(file, this);
				
			}else{
				
				stream = new FileOutputStream(file);
			}
			// scale down when the 4-bytes-per-pixel size exceeds the limit
			double size = bitmap.getWidth() * bitmap.getHeight() * 4;
			if (size > maxBytes){
				Point scaled = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), 4, maxBytes);
				bitmap = Bitmap.createScaledBitmap(bitmap, scaled.x, scaled.y, true);
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return new DefaultCacheEntry(file, this);

		}catch(Throwable t){
		}
		finally{
			try{
				stream.close();
			}catch(Throwable t){
				
			}
		}
		return null;
		
	}

	/**
	 * Skips the first character and reads document, variant and creation time from the stem. Files
	 * starting with the stem under any type character become entries: '.' entries go to pages,
	 * with the page numbers of non-extended entries recorded, and other types go to their per-type
	 * list. Any failure returns null.
	 */
	public PageGroup loadGroup(String folderName){
		try{
			String[] parts = folderName.substring(1).split("_");
			int documentId = Integer.parseInt(parts[0], 36);
			int variant = Integer.parseInt(parts[1], 36);
			long created = Long.parseLong(parts[2], 36);
			
			PageGroup result = new PageGroup(this, documentId, variant, new Date(created));

			String[] prefixes = prefixesFor(folderName);
			File[] files = directory.listFiles(new FilenameFilter(){

				@Override
				public boolean accept(File dir, String fileName) {
					for (int i=0;i<prefixes.length;i++) 
						if (fileName.startsWith(prefixes[i]))
							return true;
					return false;
				}
				
			});
			
			for (int i=0;i<files.length;i++){
				CacheEntry entry = createEntry(files[i]);
				if (entry != null){
					if (entry.getType() == '.') {
						result.pages.add(entry);
						if (!entry.isExtended())
							result.pageNumbers.add(entry.getPageNumber());
					} else
						result.pagesByType.get(entry.getType()).add(entry);
				}
			}
			
			return result;
			
		}catch (Throwable t){
			return null;
		}
		
		
	}
	
	/**
	 * With only '.' registered, ".a_1_2s_" yields that single prefix; each registered character
	 * adds the same stem led by that character.
	 */
	public static String[] prefixesFor(String baseName){
		String[] result = new String[getTypeChars().length];
		for (int i=0;i<result.length;i++)
			result[i] = getTypeChars()[i]+baseName.substring(1);
		return result;
	}

	/**
	 * Deletes each page file of the variant's group and drops the group; returns false when the
	 * variant has no group.
	 */
	public boolean removeGroup(int variant) {
		PageGroup group = groups.get(variant);
		if (group==null)
			return false;
		
		for(CacheEntry entry: group.getPages()) {
			entries.remove(entry);
			deleteEntry(entry);
		}
		
		groups.remove(variant);
		
		return true;
	}

	public static PageCache getInstance(){
		return instance;
    }
	
    /**
     * Built on the first call, with '.' first and then entryTypes' keys; characters registered
     * after that call are not included.
     */
    public static char[] getTypeChars() {
    	if (extensionChars== null){
    		extensionChars = new char[entryTypes.size()+1];
    		extensionChars[0] = '.';
    		int idx=1;
    		for(Enumeration<Character> ch = entryTypes.keys();ch.hasMoreElements();){
    			extensionChars[idx++] = ch.nextElement();
    		}
    	}
    	return extensionChars;
    }
    
	public boolean reload(){
		return reloadWithListener(null);
    }
	
	
	static{
		entryTypes = new Hashtable<Character, Class<? extends CacheEntry>>();
	}

	public boolean deleteEntry(CacheEntry entry) {
		try{
			return entry.file.delete();
		}catch (Throwable t){
			
		}
		return false;
	}


	/**
	 * Rebuilds entries and groups from scratch. Files are sorted newest first, and insertEntry
	 * puts each one at the front of its group, so each group's pages end up oldest first. Returns
	 * false if anything throws, such as a missing directory.
	 */
	public boolean reloadWithListener(AppState listener){
		
		try{
			entries = new Vector<CacheEntry>();
			groups = new HashMap<Integer, PageGroup>();
			File[] entries = directory.listFiles();
			
			//sort entries by modified date
			Arrays.sort(entries, new Comparator<File>(){
				@Override
				public int compare(File object1, File object2) {
					return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
				}
				
			});

			for (int i=0;i<entries.length;i++){
				CacheEntry entry = createEntry(entries[i]);
				if (entry != null){
					this.entries.add(entry);
					PageGroup group = groups.get(entry.getVariant());
					if (group == null){
						group = new PageGroup(this, entry.getDocumentId(), entry.getVariant(), entry.getCreated());
						groups.put(entry.getVariant(), group);
					}

					group.insertEntry(entry);
				}
			}
		}catch (Throwable t){
			return false;
			
		}
		return true;
	}
	
	
	

	/**
	 * Returns the mkdirs result only when the subfolder must be created.
	 */
	public boolean init(File directory, String dir, int mx){
		this.maxBytes = mx;
		this.directory = new File(directory,dir);
		if (!this.directory.exists())
			return this.directory.mkdirs();
		
		return true;
	}
	
	/**
	 * Uses ".bookmarks" under the app's external files directory with a limit of 204800 bytes.
	 */
	public static boolean initBookmarks(Context ctx){
		File directory = ctx.getExternalFilesDir(null);
		return open(directory, ".bookmarks", 200*1024);
	}
	
	/**
	 * Marks the entry extended so PageGroup won't record its page number.
	 */
	public CacheEntry storeExtendedBitmap(Bitmap bitmap, int documentId,
			int variant, long created, int index) {
		CacheEntry entry =  writeBitmap(bitmap, uniqueEntryName(documentId, variant, created, index));
		if (entry != null)
			entry.extended = true;
		return entry;
		
	}
	
	
	public static String uniqueEntryName(int documentId, int variant, long created,
			int page) {
    	// The current time in 1024 ms units, cut to its low 32 bits, forms the fifth field, which
    	// makes the name parse as extended.
    	int current = (int)((System.currentTimeMillis()>>10)&0x00000000FFFFFFFFL);
    	
    	return String.format("."+"%1$s_%2$s_%3$s_%4$s_%5$s",
	    		Integer.toString(documentId, 36), 
	    		Integer.toString(variant, 36),
	    		Long.toString(created,36),	
	    		Integer.toString(page,36),
	    		Integer.toString(current,36)			
	    		);
	}

	public static boolean open(File file, String dir, int mx) {
		instance = new PageCache();
		return instance.init(file, dir, mx);
	}
	

	/**
	 * PageGroup calls this after each change; it does nothing in this class.
	 */
	public void notifyChanged() {
		
	}




 
}
