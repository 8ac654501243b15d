/*
 * Downloads a zip archive for a ZipDirectory over HTTP, resuming with Range requests and retrying
 * after stalls, then extracts it and any nested .zip entries into the directory's folder,
 * reporting progress on a 0–1000 scale. start() either queues the task through the DownloadManager
 * or runs it directly. onPreExecute registers for network-status events, and doInBackground
 * downloads and then unzips. onPostExecute informs listeners, the EventBus and the manager. The
 * background thread waits on this object's monitor in blockOnNetworkConditions until onEvent sets
 * networkAvailable and notifies it. The extracting flag set before unzipping makes stop() a no-op
 * from then on.
 */
package com.obnomex.util.download;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.ByteFormat;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpClient;
import com.obnomex.util.NetworkMonitor;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloadtask for downloading a Zipfile, implemented as an async task
 * 
 * Will download the Zipfile and unzip it into the folder of this zip-file's ZipDirectory object.
 */
public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements DownloadItem, EventReceiver {

	/**
	 * initialLength is the pack file's size before this run and downloadedBytes its size after
	 * downloading; onPostExecute logs their difference as the bytes transferred.
	 */
	private long downloadedBytes,  initialLength;
	private long startTime;
	private boolean cancelRequested = false;

	/**
	 * Decides in start() whether the item goes through manager.enqueue or is executed directly.
	 */
	private boolean queued = true;

	/**
	 * The directory whose pack file is downloaded and into whose folder the archive is extracted;
	 * it also carries the URL keys, state, title and subtitle shown to users.
	 */
	private ZipDirectory item; 
	//this class handles the download and also unzipping..
	//progress range is actually 1000 within this class..
	private int progress; 
	private DownloadManager manager;

	/**
	 * A single listener replaced by each addProgressListener call; it is notified alongside the
	 * weakly held listeners set.
	 */
	private DownloadProgressListener listener;
	private WeakHashMap<DownloadProgressListener, Void> listeners = new WeakHashMap<DownloadProgressListener, Void>();
	/**
	 * Weak keys let status listeners be garbage-collected without deregistering; see addListener
	 * for the case that is kept alive.
	 */
	private WeakHashMap<DownloadStatusListener, Object> completionListeners = new WeakHashMap<DownloadStatusListener, Object>();
	
	/**
	 * Only records its arguments and seeds progress; no work starts until start() is called.
	 */
	ZipDownloadTask(DownloadManager manager, ZipDirectory dl, boolean enqueue) {

		this.manager = manager;
		this.item = dl;
		this.queued = enqueue;

		progress = item.scaleValue(900); //reserve 10% for unzipping
	}

	/**
	 * Maps nested-archive extraction onto 950–1000, e.g. 30 of 60 bytes gives 950 + 30*50/60 =
	 * 975; max must be positive whenever bytes are read.
	 */
	private int unzipProgress(long current, long max) {
		//value between 950 and 1000
		return (int)(950 + (current*50)/max);
	}

	/**
	 * While bytes < target, download progress is scaled to 0–900, e.g. 5 MiB of 10 MiB gives 450.
	 * Unzipping passes bytes = target = 1, so the else branch adds extraction progress above 900.
	 * With usemargin it adds at most 50, leaving 950–1000 to unzipProgress for nested archives;
	 * without it it adds at most 100.
	 */
	private int downloadProgress(long bytes, long target, long bytes2, long target2, boolean usemargin) {
		//value between 0 and 900 while downloading, above 900 while unzipping
		if (bytes<target)
			return (int)((bytes*900)/target);
		else
			return 900 + (int)((bytes2*(usemargin? 50 : 100))/target2);

	}

	
	/**
	 * Returns 3 on success, 1 when cancelled, -1 on a general failure, -2 when no network is
	 * available and -3 when external storage is not mounted. As with any AsyncTask, a cancelled
	 * task gets onCancelled instead of onPostExecute.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		
		// Waits for a usable network before touching the file, because every later step needs it.
		blockOnNetworkConditions();

		//dl zip
		byte [] b = new byte[1024*128];//increased buffer
		// Its current length is the resume offset; an existing partial file is continued rather
		// than restarted.
		File f = item.getPackFile();

		long filesize = f.length();

		this.initialLength = filesize;
		this.startTime = System.currentTimeMillis();

		boolean retry;

		final long milestones = 1000;
		// The stamp is used as the expected length; 0 means unknown, which discards the resume
		// offset and forces a full download.
		long expectedFile = item.getStamp();
		if (expectedFile==0) {
			filesize = 0;
		}
		// Progress is republished about every 0.5% of the expected size, e.g. 52428 bytes for a 10
		// MiB file (10485760*5/1000).
		long delta = expectedFile*5/milestones;
		// Set before any work so an early return leaves this subtitle; the success paths clear it
		// again.
		item.setSubtitle("DOWNLOAD FAILED");
		// The download is skipped and extraction starts at once when the file already reaches the
		// expected length.
		if (filesize<expectedFile || expectedFile==0) {
			// When the item has no key list, only the primary key is tried.
			String[] urls = item.getKeys();
			if (urls == null) {
				urls = new String[] { item.getPrimaryKey() };
			}
			InputStream in=null;
			FileOutputStream fo=null;

			try {
				String url = item.getPrimaryKey();
				int tried = 0;
				boolean lastFailed = false;
				boolean done = false;
				// Tries the URL keys in order until a response body stream is obtained or every
				// key has failed.
				while (!done) {
					try {
						item.selectKey(tried);
						url = item.getPrimaryKey();
						item.writeInfo();
						if (!f.exists())
							f.createNewFile();

						// For read-only items the URL is forced to https and device key, token and
						// stored email are appended as query parameters, with the correct
						// separator depending on whether a query already exists.
						if (item.isReadOnly()) {
							url = url.replace("http://", "https://");
							String UDID = DeviceIdentity.getInstance().getDeviceKey();
							String APPID = DeviceIdentity.getInstance().getStoredToken();
							String SSOID = DeviceIdentity.getInstance().getStoredEmail();

							if(!url.contains("?")) url+="?UDID="+UDID;
							else if(!url.endsWith("?") && !url.endsWith("&")) url+="&UDID="+UDID;
							else  url+="UDID="+UDID;

							url+="&APPID="+APPID;
							url+="&SSOID="+ (SSOID == null ? "" : SSOID );

							// Set when the same key is being retried after an HTTP error, so the
							// server is told the previous attempt failed.
							if(lastFailed){
								url+="&AKAMAIFAILED="+1;
							}
						}

						item.setTitle(url);

						Response resp = null;

						int responseCode;
						Request.Builder builder = new Request.Builder();
				
						builder.url(url);
						builder.header("User-Agent", AppConfig.instance.getUserAgent());
						// A non-zero length resumes from the byte after the existing data.
						if (filesize>0) {
							//set the range -> resume download
							if (DownloadManager.logEnabled) Log.d("DlManager", "Starting download with range from "+filesize+" for:\n"+f.getParentFile().getName());
							builder.header("Range", "bytes="+filesize+"-");
						} else
							if (DownloadManager.logEnabled) Log.d("DlManager", "Starting download for:\n"+f.getParentFile().getName());

						Request request = builder.build();
						OkHttpClient client = HttpClient.create(AppConfig.instance.keyU, AppConfig.instance.keyV);
						// Blocks here again because the keys may be tried long after the first
						// check.
						blockOnNetworkConditions();
						resp = client.newCall(request).execute();

						responseCode = resp.code();
						//if it is a file and returns:204 > stop trying, dont download!
						if (item.isReadOnly() && responseCode == 204) {
							resp.body().close();
							// A 204 on a read-only item ends key selection without a stream, so
							// the task returns -1 or -2; continue skips the tried++ and done
							// update below.
							tried = urls.length;
							done = true;
							continue;
						}

						// For read-only items the first error decrements tried, so the increment
						// below retries the same key once with the failure flag; any later error
						// moves to the next key.
						if (responseCode >=400){
							//retry the same url once, flagged as failed
							if(!lastFailed && item.isReadOnly()){
								tried--;
								lastFailed=true;
							}
							resp.body().close();
							throw new Exception("Bad HTTP response-"+responseCode+" "+resp.message());
						}

						// Keeps the final URL after redirects, including the appended query, so
						// retries in the download loop reuse it.
						url = resp.request().url().toString();
						// A 200 to a Range request carries the whole file, which replaces the partial one.
						if (responseCode == 200) filesize = 0;

						// An unknown expected size is taken from Content-Length, which is -1 when
						// the server sends none.
						if (expectedFile==0) {
							expectedFile = resp.body().contentLength();
						}
						if (expectedFile<0) {
							//guess a filesize
							expectedFile = 1024*1024*10; //10M?
						}
						if (DownloadManager.logEnabled) Log.d("DlManager", "ResponseStatus:"+resp.code()+" "+resp.message()+" for:\n"+f.getParentFile().getName());

						in = resp.body().byteStream();
					
					} catch (Throwable e) {
						if (DownloadManager.logEnabled) Log.e("DlManager", "Error in URL selecting loop("+tried+")", e);
					}
					// Any exception in the block above is logged and falls through to here, so a
					// failing key counts as one attempt.
					tried++;
					done = in!=null || tried>=urls.length;
				}

				// No stream after all keys have been tried means failure; -2 is chosen when the
				// manager reports no network.
				if (in==null) {
					if (!manager.isNetworkAvailable()) {
						return -2;
					}
					return -1;
				}

				// The first report reflects bytes already on disk, e.g. 3 MiB of 10 MiB resumed
				// gives 270.
				progress = downloadProgress(filesize, expectedFile, 0, 1, false);
				this.publishProgress(progress);
				long nextReportPoint = System.currentTimeMillis();
				EventBus.post(item.getEventName(), item );

				// Opened in append mode when resuming so resumed bytes land after what is already on disk.
				fo = new FileOutputStream(f, filesize>0);

				// start counts bytes since the last progress report and is compared against delta.
				long start=0;
				int read=0;

				// Counts consecutive failed attempts that made no real progress; it limits retries
				// of a dead connection.
				int zeroProgressRetryCount = 0;
				//file position at which the current dl-loop attempt started
				long lastUpdateBytes = 0;

				do {
					try {
						if (DownloadManager.logEnabled) Log.d("DlManager", "Start dl-loop with startRange:"+lastUpdateBytes +" fileRange: "+ filesize);
						// Marks the file position where this attempt began so the catch can tell
						// how much it transferred.
						lastUpdateBytes = filesize;
						read = in.read(b);
						while (read>0) {
							fo.write(b, 0, read);
							filesize+=read;
							start+=read;

							// Reports at most every 333 ms, and only after delta bytes or on
							// reaching the expected size, which keeps UI updates cheap.
							if (start>delta || filesize==expectedFile) {
								long nowMillis = System.currentTimeMillis();
								if(nowMillis-nextReportPoint>333) {
									nextReportPoint = nowMillis;

									start = 0;
									//value between 0 and 900
									progress = downloadProgress(filesize, expectedFile, 0, 1, false);
									this.publishProgress(progress);
								}
							}

							// A short pause per chunk throttles the loop and gives cancellation
							// and network checks regular chances to run.
							try {
								Thread.sleep(5);
							} catch (Exception ex) {
								//ignore
							}

							// Cancellation ends the loop through the catch, which rethrows, so the
							// outer handler can return 1.
							if(this.isCancelled() || this.isCancelRequested()){
								throw new Exception();
							}
							// Loss of a usable network, set by onEvent, is turned into an
							// IOException so the retry path handles it.
							if(!networkAvailable.get()){
								throw new IOException("break on network conditions");
							}

							// Reads the following chunks through FileUtils.readChunk; the loop
							// ends when it returns 0 or less.
							read = FileUtils.readChunk(in, b);

						}
						// Reaching the end of the stream is the only way to leave the do-while
						// without an exception.
						retry = false;
					} catch (Throwable e) {
						//if the loop has progressed (bytes downloaded) -> retry again
						//so only count attempt as failed if no progress has been made

						if (this.isCancelled() || this.isCancelRequested()) {
							throw new Exception();
						}

						// An attempt that moved more than 128 KiB always earns a retry and resets
						// the counter; otherwise up to three stalled attempts in a row are retried
						// and the fourth rethrows.
						retry = filesize-lastUpdateBytes>1024*128;

						if (retry)
							zeroProgressRetryCount=0;
						else
							if (zeroProgressRetryCount<3) {
								//only retry max 3 x - to save cpu!
								zeroProgressRetryCount++;
								retry = true;
							}

						if (DownloadManager.logEnabled) Log.e("DlManager", "Ex in dl-loop; retry="+retry+" zeroProgressRetryCount="+zeroProgressRetryCount, e);
						try {
							in.close();
						} catch (Exception ex) {
							//ignore
						}

						// Cleared so the finally block does not close the failed stream again if
						// the retry throws before a new one is assigned.
						in=null;
						if (!retry) {
							throw e;
						}

						//retry will happen, but first wait for the network state be usable
						boolean hasNetwork =  NetworkMonitor.getInstance().isConnected();
						// One two-minute budget covers both waiting for connectivity and the
						// reconnect attempts below.
						long start1 = System.currentTimeMillis();
						long timeMin = 2*60*1000;

						//2mins..if no network by then break up!
						while (!hasNetwork && (System.currentTimeMillis()-start1) < timeMin) {

							if (DownloadManager.logEnabled) Log.d("DlManager", "No network..");

							try {
								Thread.sleep(2000);
							} catch (Throwable e1) {	}

							hasNetwork =  NetworkMonitor.getInstance().isConnected();
						}

						//success or fail we sleep a bit before retries a new reconnect
						try {
							Thread.sleep(2000);
						} catch (Throwable e1) {

						}
						
						// sc stays 0 while every request throws, so the loop keeps reconnecting
						// every 2 s until the budget runs out.
						int sc = 0;
						Response resp = null;
						do {
							blockOnNetworkConditions();
							// Unlike the inner loop, only the task's own cancellation aborts
							// reconnecting.
							if(this.isCancelled()) throw new IOException("cancelled");
							try {
								Request.Builder builder = new Request.Builder();
								// Resumes from the current file length, so bytes already written
								// are not fetched again.
								builder.url(url);
								
								builder.header("User-Agent", AppConfig.instance.getUserAgent());

								if (DownloadManager.logEnabled) Log.d("DlManager", "Retry download after "+
										((filesize-lastUpdateBytes)/(1024*128))+" min parts downloaded at last try, "+
										"range: "+(filesize)+" for:\n"+f.getParentFile().getName()+"");
								builder.header("Range", "bytes="+(filesize)+"-");
								
								Request request = builder.build();
								OkHttpClient client = HttpClient.create(AppConfig.instance.keyU, AppConfig.instance.keyV);

								resp = client.newCall(request).execute();

								sc = resp.code(); 

							} catch (Throwable e2) {
								if (DownloadManager.logEnabled) Log.e("DlManager", "Error reconnecting; time reconnecting="+(System.currentTimeMillis()-start1), e2);

								try {
									Thread.sleep(2000);
								} catch (Throwable e1) {

								}

							}
						} while (sc<100 && (System.currentTimeMillis()-start1) < timeMin);
						// Any status below 400 is accepted as the new stream; 206 continues
						// appending.
						if (sc < 400) {
							if (DownloadManager.logEnabled) Log.d("DlManager", "Retry status:"+sc+" "+resp.message()+" for:\n"+f.getParentFile().getName());
							// A 200 ignores the range and sends the whole file, so the output is
							// reopened in overwrite mode and the count restarts at 0.
							if (sc == 200) {
								//full response instead of the requested range -> rewrite the file
								fo.close();
								fo = new FileOutputStream(f, false);
								filesize = 0;
							}
							in = resp.body().byteStream();
						} else {
							resp.body().close();
							throw new Exception("Bad HTTP response-"+sc+" "+resp.message());
						}
					} //end catch
				} while (retry);

				try {
					fo.close();	
				} catch (Exception ex) {
					//ignore
				}
				try {
					in.close();  
				} catch (Exception ex) {
					//ignore
				}

				// Only reached after the stream ended normally; onPostExecute uses it for the
				// transferred-bytes log.
				this.downloadedBytes = filesize;
				
			} catch (Throwable e) {
				//ERROR CASE
				if (DownloadManager.logEnabled) Log.e("DlManager", "Error downloading zip", e);		

				// Every download failure, including cancellation, releases the item's session
				// before the result code is chosen.
				item.releaseSession();
							
				if (this.isCancelled())
				{
					return 1;
				}
				
				// Storage problems take precedence over network problems when classifying the
				// failure.
				if (!DownloadManager.isExternalStorageMounted())
				{
					return -3;
				} else if (!manager.isNetworkAvailable())
				{
					return -2;
				} else
				return -1;
			} finally {
				// Closes whatever is still open on every exit path, including the early returns
				// above.
				if (in!=null) {
					try {
						in.close();
					} catch (Exception ex) {
						//ignore
					}
				}
				if (fo!=null) {
					try {
						fo.close();	
					} catch (Exception ex) {
						//ignore
					}					
				}
				in=null;
				fo=null;
			}
		} //end if

		//unzip
		Throwable tex= null;

		// From here on the pack file is assumed complete, either just downloaded or already
		// present.
		item.setSubtitle("OPEN ZIP FILE");
		// Once set, stop() returns without cancelling, so extraction is not interrupted by it.
		extracting.set(true);
		// Collects entries ending in .zip; they are extracted like other files and then opened as
		// nested archives.
		Vector<String> zipfiles = new Vector<String>(5);
		ZipFile zip = null;
		Vector<ZipFile> zips = null;
		FileOutputStream os = null;
		InputStream is = null;
		try {
			// The first pass creates directories, records nested archives and sums the
			// uncompressed sizes used as the progress total.
			zip = new ZipFile(f);
			Enumeration<?> en = zip.entries();
			item.setSubtitle("UNZIP FILE");
			//calc total filesize
			long max = 0;
			ZipEntry ze = null;
			while (en.hasMoreElements() ) {
				ze = (ZipEntry)en.nextElement();
				if (ze.isDirectory()) {
					File dest= new File(item.getDir(), ze.getName());
					// Any directory entry whose canonical path lies outside the item directory
					// aborts extraction with an exception, which leads to the cleanup at the end.
					if(!(dest.getCanonicalPath()+File.separator).startsWith(item.getDir().getCanonicalPath()+File.separator)) throw new SecurityException("zt");
					if (!dest.isDirectory())
						dest.mkdirs();
				} else {
					if (ze.getName().endsWith(".zip")) {
						zipfiles.add(ze.getName());
					}
					max+=ze.getSize();
				}
			}

			// The second pass writes file entries, reusing the download buffer, and stops early on
			// cancellation.
			en = zip.entries();
			long nextReportPos2 = 0;
			long current = 0;
			while (en.hasMoreElements() && !this.isCancelled()) {
				ze = (ZipEntry)en.nextElement();

				if (!ze.isDirectory()) {
					File dest= new File(item.getDir(), ze.getName());
					// A file entry must resolve to a path strictly inside the item directory,
					// otherwise extraction aborts.
					if(!dest.getCanonicalPath().startsWith(item.getDir().getCanonicalPath()+File.separator)) throw new SecurityException("zt");
					if (!dest.getParentFile().isDirectory()) {
						dest.getParentFile().mkdirs();
					}
					os = new FileOutputStream(dest);
					is = zip.getInputStream(ze);
					int r = is.read(b);
					while (r>0 && !this.isCancelled()) {
						os.write(b, 0, r);
						current+=r;
						// With nested archives the outer archive's progress ends at 950, leaving
						// the rest for them; without any it runs to 1000.
						progress = downloadProgress(1, 1, current, max, !zipfiles.isEmpty());
						// Progress is published at most every 100 ms during extraction.
						if ((System.currentTimeMillis()-nextReportPos2)>100) {
							this.publishProgress(progress);
							nextReportPos2 = System.currentTimeMillis();
						}
						r = is.read(b);
					}
					
					os.close();
				}

			}
			zip.close();

			// Without nested archives the work is finished: on success the pack file is deleted,
			// the subtitle cleared and 3 returned.
			if (zipfiles.isEmpty()) {
				if (!this.isCancelled()) {
					f.delete();
					item.setSubtitle(null);
					return 3;
				}
				return 1;
			}

			//unzip the zipfiles
			zips = new Vector<ZipFile>(5);
			// Nested archives are opened first so their total size is known before any bytes are
			// extracted.
			long nestedMax = 0;
			// Nested archives are expected as files already written into the item directory by the
			// outer pass.
			for (String za : zipfiles) {
				File dest= new File(item.getDir(), za);
				ZipFile zipx = new ZipFile(dest);
				zips.add(zipx);
				en = zipx.entries();
				while (en.hasMoreElements() ) {
					ze = (ZipEntry)en.nextElement();
					if (ze.isDirectory()) {
						File dest2= new File(item.getDir(), ze.getName());
						if(!(dest2.getCanonicalPath()+File.separator).startsWith(item.getDir().getCanonicalPath()+File.separator)) throw new SecurityException("zt");
						
						if (!dest2.isDirectory())
							dest2.mkdirs();
					} else {
						nestedMax+=ze.getSize();
					}
				}
			}

			long nestedCurrent = 0;
			// Nested contents are extracted into the same item directory as the outer archive,
			// with the same path check.
			for (ZipFile zipx : zips) {
				en = zipx.entries();
				while (en.hasMoreElements() && !this.isCancelled()) {
					ze = (ZipEntry)en.nextElement();

					if (ze.isDirectory()) {
						continue;
					}

					File extract = new File(item.getDir(), ze.getName());
					if(!extract.getCanonicalPath().startsWith(item.getDir().getCanonicalPath()+File.separator)) throw new SecurityException("zt");
					if (!extract.getParentFile().isDirectory())
						extract.getParentFile().mkdirs();

					os = new FileOutputStream(extract);
					is = zipx.getInputStream(ze);
					int r = is.read(b);
					while (r>0 && !this.isCancelled()) {
						os.write(b, 0, r);
						nestedCurrent+=r;
						// Nested progress runs from 950 to 1000 regardless of what the outer pass
						// reached.
						progress = unzipProgress(nestedCurrent, nestedMax);
						if ((System.currentTimeMillis()-nextReportPos2)>100) {
							this.publishProgress(progress);
							nextReportPos2 = System.currentTimeMillis();
						}
						r = is.read(b);
					}
					os.close();
					// A .zip inside a nested archive is unpacked by FileUtils.unzip into a folder
					// named after it with every dot replaced, e.g. a.b.zip goes to a_b_zip.
					if (extract.getName().endsWith(".zip")) {
						//file-zip
						FileUtils.unzip(extract, new File(item.getDir(), extract.getName().replace('.', '_')), true);
					}
				}
				zipx.close();
			}

			// The nested archives are deleted after extraction; the pack file is deleted only when
			// not cancelled.
			for (String za : zipfiles) {
				new File(item.getDir(), za).delete();
			}
			if (!this.isCancelled()) {
				f.delete();
				item.setSubtitle(null);
				return 3;
			}
			return 1;
			
		} catch (Throwable e) {
			// The error is kept so the code after the finally block can log it and pick a result.
			tex=e;
		} finally {
			try {
				if (os!=null) os.close();
			} catch (Exception ex) {
				//ignore
			}
			try {
				if (is!=null) is.close();
			} catch (Exception ex) {
				//ignore
			}
			try {
				if (zip!=null) zip.close();
			} catch (Exception ex) {
				//ignore
			}
			if (zips!=null) {
				for (ZipFile zipx : zips) {
					try {
						zipx.close();
					} catch (Exception ex) {
						//ignore
					}
				}
			}
		}

		// A cancelled extraction leaves the extracted files in place and reports 1.
		if (this.isCancelled()) return 1;
		
		// With storage unavailable the folder is left untouched and -3 is returned.
		if (!DownloadManager.isExternalStorageMounted()) {
			if (DownloadManager.logEnabled)  Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", tex);
			return -3;
		}
		
		if (DownloadManager.logEnabled) Log.e("DlManager", "Error unpacking zip",tex);
		try {
			// Any other extraction failure deletes the pack file's whole parent directory,
			// removing partial output as well as the download.
			DownloadManager.deleteRecursive(f.getParentFile());
		} catch (Throwable e) {
			//ignore
		}
		
		return -1; 

	}

	/**
	 * Status listeners are stored weakly and are notified only after a successful run.
	 */
	@Override
	public void addListener(DownloadStatusListener l) {
		
		if(l == null) return;
		
		synchronized (completionListeners) {
			
			// Storing this listener as its own value keeps it strongly reachable from the map, so
			// the weak map never drops it.
			if(l instanceof PdfPPDService.DownloadListener) this.completionListeners.put(l, l);
			else this.completionListeners.put(l, null);

		}
	}
	
	
	/**
	 * Runs on the main thread. Negative results send the error code through onProgress; other
	 * results set state 3, send a final 1000-scale progress and call status listeners. In both
	 * cases the manager is told the task is gone.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		long dif = this.downloadedBytes-this.initialLength;
		long diff2 = System.currentTimeMillis()-this.startTime;
		Log.i("DlManager", ByteFormat.format(dif)+" downloaded("+( result<0 ? "INCOMPLETE" : "COMPLETE" )+") in "+diff2+"ms"); 

		if (result<0) {
			if (listener!=null) 
				listener.onProgress(this, result);

			synchronized (listeners) {

				// Listeners are copied into a list before being called, so callbacks that change
				// the map do not disturb the iteration.
				Iterator<DownloadProgressListener> iter = listeners.keySet().iterator();
				List<DownloadProgressListener> nlist = new ArrayList<DownloadProgressListener>();

				while(iter.hasNext()) nlist.add(iter.next());

				iter = nlist.iterator();

				while (iter.hasNext())
					iter.next().onProgress(this, result);
			}
			EventBus.post(item.getEventName(), item );
			EventBus.post("evZipDirDlError", item);
		} else {
			// The success path leaves the item in state 3, the value start() does not treat as
			// running.
			item.setSubtitle(null);
			item.setState(3);
			//also send final progress events
			if (listener!=null) {
				listener.onChunkProgress(this, progress, 1000);
			}
			synchronized (listeners) {

				Iterator<DownloadProgressListener> iter = listeners.keySet().iterator();
				List<DownloadProgressListener> nlist = new ArrayList<DownloadProgressListener>();

				while(iter.hasNext()) nlist.add(iter.next());

				iter = nlist.iterator();

				while (iter.hasNext()) {
					iter.next().onChunkProgress(this, progress, 1000);
				}
			}
			//and this for the oncompleteListeners
			synchronized (completionListeners) {
				
				Iterator<DownloadStatusListener> iter = completionListeners.keySet().iterator();
				List<DownloadStatusListener> nlist = new ArrayList<DownloadStatusListener>();
				
				while(iter.hasNext()) nlist.add(iter.next());

				iter = nlist.iterator();
				
				while (iter.hasNext()) {						
					iter.next().onStatusChanged(this);
				}
			}
			EventBus.post(item.getEventName(), item );
			EventBus.post("evZipDirReady", item);
		}

		// Runs after either outcome so the manager can drop this task.
		manager.onDownloadRemoved(this);

	}

	/**
	 * Publishes the shared progress field instead of the passed value, and skips calls where it
	 * has not changed since the last one.
	 */
	@Override
	protected synchronized void onProgressUpdate(final Integer... values) {
		//max of 1000..
		if (values.length>0) {
			values[0].intValue();
		}
		//ignore if nothing changed..
		if (progress==lastProgress) {
			return;
		}	
		lastProgress = progress;

		if (listener!=null) listener.onChunkProgress(this, progress, 1000);

		synchronized (listeners) {
			Iterator<DownloadProgressListener> iter = listeners.keySet().iterator();
			List<DownloadProgressListener> nlist = new ArrayList<DownloadProgressListener>();

			while(iter.hasNext()) nlist.add(iter.next());

			iter = nlist.iterator();

			while (iter.hasNext())
				iter.next().onChunkProgress(this, progress, 1000);
		}
		
		EventBus.post(item.getEventName(), item );
	}

	/**
	 * Starts at -1 so the first progress update is always delivered, even at 0.
	 */
	protected int lastProgress = -1;

	private AtomicBoolean extracting = new AtomicBoolean(false);

	/**
	 * Starts false; onPreExecute and onEvent set it from NetworkMonitor, and the download loop and
	 * blockOnNetworkConditions read it.
	 */
	private AtomicBoolean networkAvailable = new AtomicBoolean(false);

	

	/**
	 * A cancelled task posts an event and returns false, and an item already in state 1 posts and
	 * returns true. Without network or mounted storage it returns false without posting. Otherwise
	 * it queues or directly executes the task, or cancels a finished direct task whose item is not
	 * running.
	 */
	@Override
	public synchronized boolean start() {

		//dont do anything if the task is going to be set to cancel

		if(isCancelled()){
			
			EventBus.post(item.getEventName(), item );
			return false;
		}
		
		if(item.getState() == 1){
			EventBus.post(item.getEventName(), item);
			return true;
		}
				
		
		if(manager.isNetworkAvailable() && DownloadManager.isExternalStorageMounted()){
			if(queued) {
				if (DownloadManager.logEnabled) Log.d("DlManager", "Start queued download of " + item.getPrimaryKey());
				// Only a 0 result from enqueue on a still-pending task starts execution here;
				// otherwise the item is put in state 2 and left to the manager's queue.
				int res = manager.enqueue(item);

				if(res == 0 && this.getStatus() == AsyncTask.Status.PENDING){
					item.setState(1);
					// On API level 10 and below plain execute is used; newer levels run on the
					// manager's executor.
					if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
						this.execute((Void)null);
					} else {
						this.executeOnExecutor(DownloadManager.executor, (Void)null);
					}
				}
				else {
					item.setState(2);
					//no execute here, download has to be removed manually or will be started in the
					//currently running download queue.
				}
			} else {
				
				if (DownloadManager.logEnabled) Log.d("DlManager", "Start direct download of " + item.getPrimaryKey());
				if(this.getStatus() == AsyncTask.Status.PENDING){
					item.setState(1);
					manager.setCurrentDownload(item);
					this.execute((Void)null);
				} else {
					if(item.getState() == 1){
						//do nothing
					} else {
						// A direct task that already ran cannot be executed again, so it is
						// cancelled unless its item is running.
						this.cancelDownload();
					}
				}
			}

			EventBus.post(item.getEventName(), item );
			return true;
		}
		return false;
	}
	
	/**
	 * Handles only network-status events and ignores everything once the task has finished; the
	 * return value reports whether the event was handled.
	 */
	@Override
	public boolean onEvent(String eventName, Object data) {
		
		if(this.getStatus() == AsyncTask.Status.FINISHED) {
			return false;
		}
		
		if(eventName.equals("evNetworkMonitorStatusUpdate")){
			
			boolean networkAvailableOld = networkAvailable.get();
			
			boolean networkAvailable = NetworkMonitor.getInstance().isNetworkUsable();
			this.networkAvailable.set(networkAvailable);

			Log.e("DlManager", "ZipDownload - new network state proper for download: " + networkAvailable);
			
			if(networkAvailableOld == false && networkAvailable == true){
				//inform blocked threads
				synchronized (this) {
					// A change from unusable to usable wakes the thread blocked in
					// blockOnNetworkConditions; it would otherwise wake only at its next 5-second
					// timeout.
					this.notify();
				}
				
			}
			
			
			return true;
		}
		
		return false;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public ZipDirectory getDownload() {
		return item;
	}

	/**
	 * Runs on the main thread before doInBackground, so networkAvailable holds a real value before
	 * the first block check, and listeners receive the starting progress.
	 */
	@Override
	protected void  onPreExecute(){
		//register on eventbus
		
		EventBus.register("evNetworkMonitorStatusUpdate", this);
		
		//initially check if network available!
		networkAvailable.set(
				NetworkMonitor.getInstance().isNetworkUsable()
				);
		
		if (listener!=null) listener.onChunkProgress(this, progress, 1000);
		
		synchronized (listeners) {
			Iterator<DownloadProgressListener> iter = listeners.keySet().iterator();
			List<DownloadProgressListener> nlist = new ArrayList<DownloadProgressListener>();

			while(iter.hasNext()) nlist.add(iter.next());

			iter = nlist.iterator();

			while (iter.hasNext()) {
				iter.next().onChunkProgress(this, progress, 1000);
			}
		}
	}
	
	/**
	 * Ignored once extraction has begun. Otherwise it cancels the task with interruption, resets
	 * the item to state 0 and removes it from the manager.
	 */
	@Override
	public void stop() {
		
		if (extracting.get()) {
			//too late to stop while unzipping
			return;
		}
		
		cancelRequested = false;
		this.cancel(true);
		
		this.item.setState(0);
		
		EventBus.post(item.getEventName(), item );
		
		manager.onDownloadRemoved(this);
	}

	/**
	 * Synchronized because wait and notify need this object's monitor; waiting releases it, so
	 * onEvent can enter to notify. On API level 10 and below the task stops instead of blocking.
	 * An interrupt from cancel(true) ends the wait silently.
	 */
	protected synchronized void blockOnNetworkConditions(){
		
		
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
			if(!networkAvailable.get()){
				this.stop();
			}
			return;
		}
		
		//block the current thread until network comes up
		Log.e("DlManager", "blockOnNetworkConditions - enter");
		try {
			while(true){
				if(networkAvailable.get()) break;
				// The 5-second timeout re-checks the flag even if a notify is missed.
				this.wait(5000);
			}
		} catch (Throwable e) {}
		
		Log.e("DlManager", "blockOnNetworkConditions - exit");
	}
	
	/**
	 * Also cancels the task, so the isCancelled checks in doInBackground see it and return 1.
	 */
	public void cancelDownload() {		
		this.cancelRequested = true;
		this.cancel(true);
	}
	
	public boolean isCancelRequested(){
		return cancelRequested;
	}
	
	/**
	 * Replaces rather than adds, so only the most recent listener passed here is kept.
	 */
	@Override
	public synchronized void addProgressListener(DownloadProgressListener listener) {
		this.listener = listener;
	}

	//maximum progress value
	@Override
	public int getMaxProgress() {
		// Matches the 0–1000 range produced by downloadProgress and unzipProgress.
		return 1000;
	}

}
