/*
 * Describes one cached file by decoding its name: a leading type character, then
 * underscore-separated base-36 fields for document id, variant, creation time in milliseconds and
 * page, plus an optional fifth field that marks an extended entry. The (File, PageCache)
 * constructor does all of the parsing, so the getters only hold data after it has run.
 */
package com.obnomex.p4p.cache;

import com.obnomex.util.marker.Marker;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheEntry implements Marker{
	protected Date created;
	protected int documentId;
	protected int variant;
	protected int pageNumber;
	protected boolean extended = false;
	protected File file;
	protected char type = '.';
	
	
	
	/**
	 * Four fields after the type character mean a plain page entry; five mean an extended one.
	 */
	protected int basePartCount(){
		return 4;
	}
	
	protected int extendedPartCount(){
		return 5;
	}
	
	public CacheEntry(){
		
	}
	
	protected CacheEntry(File file, PageCache cache){
		parseFileName(file, cache);
	}



	public File getFile() {
		return file;
	}

	/**
	 * Example: ".a_1_2s_3" gives type '.', documentId 10, variant 1, created 100 ms and page 3.
	 * Any field count other than four or five throws IllegalArgumentException, and a bad digit
	 * throws NumberFormatException.
	 */
	void parseFileName(File file, PageCache cache) {
		this.file = file;
		this.type = file.getName().charAt(0);
		String[] parts = file.getName().substring(1).split("_");
				
		if (parts.length == basePartCount()){
			extended = false;
		}else if (parts.length == extendedPartCount()){
			extended = true;
			pageNumber = Integer.parseInt(parts[4],36);
		}else{
			throw new IllegalArgumentException();
		}

		documentId = Integer.parseInt(parts[0], 36);
		variant = Integer.parseInt(parts[1], 36);

		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(Long.parseLong(parts[2], 36));
		created = cal.getTime();

		// calendar fields are read but their values are not used
		cal.get(Calendar.YEAR);
		cal.get(Calendar.MONTH);
		cal.get(Calendar.DAY_OF_WEEK);
		cal.get(Calendar.DAY_OF_MONTH);

		pageNumber = Integer.parseInt(parts[3], 36);
	}

	public int getDocumentId(){
		return documentId;
	}
	
	public int getVariant(){
		return variant;
	}
	
	public int getPageNumber(){
		return pageNumber;
	}
	
	public Date getCreated(){
		return created;
	}
	
	public char getType(){
		return type;
	}
	
	public boolean isExtended(){
		return extended;
	}
	
	@Override
	public String toString(){
		return super.toString();
	}
}
