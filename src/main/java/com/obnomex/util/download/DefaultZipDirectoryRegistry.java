/*
 * Hands out preview ZipDirectory objects that have no directory on disk, reports no downloads and
 * ignores stopAll, so callers get a DownloadManager that never touches the filesystem.
 */
package com.obnomex.util.download;

import java.util.ArrayList;
import java.util.List;

/*
 * Registry that keeps no downloads and hands out preview directories.
 */
public class DefaultZipDirectoryRegistry extends DownloadManager {
	
	
	
	public DefaultZipDirectoryRegistry(){
		
	}

	@Override
	public List<ZipDirectory> getDownloads() {
		return new ArrayList<ZipDirectory>(); //empty
	}

	@Override
	public synchronized void stopAll() {
		//do nothing...
	}

	@Override
	public ZipDirectory getDownload(String previewDirName, String currKey, String secondaryKey, long stamp) {
		try{ 
			// A null base makes resetWithKey skip setting dir, pack and info files; any failure
			// gives null instead of an exception.
			return new PreviewZipDirectory(this, null, previewDirName, currKey, secondaryKey, stamp); 
		}catch(Throwable t){
			return null;
		}
	}

	@Override
	public ZipDirectory getDownloadForFiles(String previewDirName,
			String[] keys, String secondaryKey, long stamp) {
		try{ 
			return new PreviewZipDirectory(this, null, previewDirName, keys, secondaryKey, stamp); 
		}catch(Throwable t){
			return null;
		}
	}

}
