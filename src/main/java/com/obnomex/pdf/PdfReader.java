/*
 * Process-wide reader configuration, set up in a fixed order: build a Setup, call its optional
 * activity setters, then call apply(). Setup checks each activity class against the manifest, and
 * apply() copies the checked values into a new static PdfReader. createIntentBuilder then reads
 * that instance to build a launch Intent whose extras the builder's chained setters extend;
 * calling it before apply() throws IllegalStateException. Static helpers also build HTML template
 * file paths and store the last-read page per document in shared preferences.
 */
package com.obnomex.pdf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * Holds process-wide reader settings; the single instance exists only after
 * Setup.apply() has run.
 */
public class PdfReader {
	/**
	 * Null until Setup.apply() runs; each apply() call replaces it with a fresh object.
	 */
	protected static PdfReader instance;

	public static File getHtmlTemplateDir() {
		// Built on first call under the app's files directory and reused on later calls.
		if (htmlTemplateDir == null) {
			htmlTemplateDir = new File(App.getInstance().getFilesDirectory(),
					"avHtmlTemplate");
		}
		return htmlTemplateDir;
	}

	/**
	 * File objects keyed by scaled page height, so repeated lookups for the same height return the
	 * same object.
	 */
	private static SparseArray<File> htmlTemplateFiles = new SparseArray<File>();
	private static File htmlTemplateDir = null;

	public static int thumbWidth = 64;

	public static int thumbHeight = 64;

	public static int cacheLimit = 512;

	public static File getHtmlTemplateFile(int scaledPageHeight) {
		// For height 1200 this yields the file "avHtmlTemplate-1200" in the files directory; only
		// the path is built here, and nothing is created on disk.
		File hf = htmlTemplateFiles.get(scaledPageHeight);
		if (hf == null) {
			hf = new File(App.getInstance().getFilesDirectory(),
					"avHtmlTemplate-" + scaledPageHeight);
			htmlTemplateFiles.put(scaledPageHeight, hf);
		}
		return hf;
	}

	public static PdfReader getInstance() {
		return instance;
	}

	/**
	 * Requires Setup.apply() to have run first, otherwise throws.
	 */
	public static ReaderIntentBuilder createIntentBuilder(Context ctx, File fl) {
		if (instance == null) {
			throw new IllegalStateException("PdfReader not initialized!");
		}
		return new ReaderIntentBuilder(instance, ctx, fl);
	}

	protected Class<? extends PdfReaderActivity> readerActivityClass;

	protected Class<? extends PdfArticleViewActivity> articleViewActivityClass;

	protected Class<? extends PdfHTML5Activity> html5ActivityClass;

	protected Class<? extends PdfIndexActivity> indexActivityClass;

	protected boolean serverTextSearchEnabled = true;

	protected boolean localTextSearchEnabled = true;

	public int getLastReadPage(int docId, int defValue) {
		// Keys are the document id as a decimal string, so document 42 is stored under "42";
		// defValue is returned when nothing is stored. Reading is not gated by
		// AppConfig.lastReadPageEnabled, only saving is.
		return App
				.getInstance()
				.getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS)
				.getInt(Integer.toString(docId), defValue);
	}

	public Class<? extends PdfIndexActivity> getIndexActivityClass() {
		return indexActivityClass;
	}

	public void saveLastReadPage(int docId, int lastOpenedPage) {
		// When the feature is off the call does nothing, so getLastReadPage keeps returning
		// whatever was stored earlier or the default.
		if (!AppConfig.lastReadPageEnabled) {
			return;
		}
		// MODE_MULTI_PROCESS matches the setup rule that reader activities run in their own
		// ".pdfreader" process, separate from the main one; commit() writes synchronously.
		App.getInstance()
				.getSharedPreferences("pdfReaderLastReadPagePrefs",
						Context.MODE_MULTI_PROCESS)
				.edit()
				.putInt(Integer.toString(docId), lastOpenedPage).commit();
	}

	/**
	 * Wraps one Intent: the constructor fills in the file path, search flags and publication id,
	 * each setter adds one extra and returns this for chaining, and start() launches it.
	 */
	public static class ReaderIntentBuilder {
		Context ctx;

		Intent intent;

		protected ReaderIntentBuilder(PdfReader reader, Context ctx, File f) {
			this.ctx = ctx;
			// The target class comes from the instance built by Setup.apply(); values are copied
			// now, so a later apply() does not change this Intent.
			intent = new Intent(ctx, reader.readerActivityClass);
			intent.putExtra("PDF_FILE_PATH", f.getAbsolutePath());
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED",
					reader.serverTextSearchEnabled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED",
					reader.localTextSearchEnabled);
			intent.putExtra("COMPANY_ID",
					AppConfig.instance.publicationId);
		}

		public Intent getIntent() {
			return intent;
		}

		public ReaderIntentBuilder setMaxPreviewPages(int cnt) {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", cnt);
			return this;
		}

		// Document options are currently ignored.
		public ReaderIntentBuilder setOptions(PdfDocument pdfDoc) {
			return this;
		}

		public ReaderIntentBuilder setBookmarksPrefix(String prefix) {
			if (prefix == null) {
				intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
			}
			intent.putExtra("PDF_BOOKMARKS_PREFFIX", prefix);
			return this;
		}

		public ReaderIntentBuilder setHasMedia(boolean hasMedia) {
			intent.putExtra("PDF_HAS_MEDIA", hasMedia);
			return this;
		}

		public ReaderIntentBuilder setStartLogicalPage(int lpIdx) {
			intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", lpIdx);
			return this;
		}

		public ReaderIntentBuilder setTitle(String title) {
			intent.putExtra("PDF_TITLE", title);
			return this;
		}

		public ReaderIntentBuilder setLandscape50Zoom(boolean landscape50Zoom) {
			intent.putExtra("pdfLandscape50zoom", landscape50Zoom);
			return this;
		}

		public boolean start() {
			// Any Throwable from startActivity is swallowed and reported as false, so callers only
			// learn whether the launch happened.
			try {
				ctx.startActivity(intent);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}

		public ReaderIntentBuilder disablePreview() {
			// Writes the same key as setMaxPreviewPages, so whichever of the two is called last
			// wins.
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
			return this;
		}

		public ReaderIntentBuilder setStartRawPage(int rawPageIdx) {
			intent.putExtra("PDF_START_RAW_PAGE_IDX", rawPageIdx);
			return this;
		}

		public ReaderIntentBuilder setPortrait50Zoom(boolean portrait50Zoom) {
			intent.putExtra("pdfPortrait50zoom", portrait50Zoom);
			return this;
		}

		public ReaderIntentBuilder setSendPageByEmail(boolean flag) {
			intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", flag);
			return this;
		}

	}

	/**
	 * Collects and validates the reader configuration; nothing becomes visible through
	 * PdfReader.getInstance() until apply() is called.
	 */
	public static class Setup {

		protected Context ctx;

		protected String packageName;

		protected Class<? extends PdfReaderActivity> readerActivityClass = null;

		protected Class<? extends PdfArticleViewActivity> articleViewActivityClass = null;

		protected Class<? extends PdfIndexActivity> indexActivityClass = null;

		protected Class<? extends PdfHTML5Activity> html5ActivityClass = null;

		protected boolean serverTextSearchEnabled = true;

		protected boolean localTextSearchEnabled = true;

		public Setup(Context ctx,
				Class<? extends PdfReaderActivity> readerActivityClass) {
			// Only the application context is kept, so a Setup never holds onto the Activity it
			// was created from.
			this.ctx = ctx.getApplicationContext();
			if (readerActivityClass == null) {
				throw new IllegalArgumentException("NULL PdfReaderActivity");
			}
			packageName = this.ctx.getPackageName();
			ComponentName cn = new ComponentName(this.ctx,
					readerActivityClass);
			try {
				ActivityInfo ai = this.ctx.getPackageManager()
						.getActivityInfo(cn, PackageManager.GET_META_DATA);
				// The reader activity must be declared with the process name packageName +
				// ".pdfreader"; for package "a.b" that is "a.b.pdfreader".
				String shouldBeProcess = packageName + ".pdfreader";
				if (!ai.processName.equals(shouldBeProcess)) {
					throw new IllegalArgumentException("processName IS:"
							+ ai.processName + " SHOULD BE: " + shouldBeProcess);
				}
			} catch (Throwable t) {
				throw new IllegalArgumentException(
						"PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ t.getMessage());
			}
			this.readerActivityClass = readerActivityClass;
			// The service is checked only when enabled, and it must run in the main process named
			// exactly after the package, unlike the activities.
			if (AppConfig.ppdServiceEnabled) {
				ComponentName cn2 = new ComponentName(this.ctx,
						PdfPPDService.class);
				try {
					ServiceInfo si = this.ctx.getPackageManager().getServiceInfo(cn2,
							PackageManager.GET_META_DATA);
					String shouldBeProcess2 = packageName;
					if (!si.processName.equals(shouldBeProcess2)) {
						throw new IllegalArgumentException("processName IS:"
								+ si.processName + " SHOULD BE: "
								+ shouldBeProcess2);
					}
				} catch (Throwable t) {
					throw new IllegalArgumentException(
							"PdfPPDService not properly defined in Manifest!\nERRMSG: "
									+ t.getMessage());
				}
			}
		}

		public Setup setHtmlActivity(
				Class<? extends PdfHTML5Activity> html5ReaderActivityClass) {
			if (html5ReaderActivityClass == null) {
				throw new IllegalArgumentException("NULL PdfHTML5Activity");
			}
			// Recomputes the same package name the constructor stored; the check below follows the
			// same ".pdfreader" process rule as the reader activity.
			packageName = ctx.getPackageName();
			ComponentName cn = new ComponentName(ctx,
					html5ReaderActivityClass);
			try {
				ActivityInfo ai = ctx
						.getPackageManager().getActivityInfo(cn,
								PackageManager.GET_META_DATA);
				String shouldBeProcess = packageName + ".pdfreader";
				if (!ai.processName.equals(shouldBeProcess)) {
					throw new IllegalArgumentException("processName IS:"
							+ ai.processName + " SHOULD BE: " + shouldBeProcess);
				}
			} catch (Throwable t) {
				throw new IllegalArgumentException(
						"PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ t.getMessage());
			}
			// Stored only after the manifest check passes, so a failing call leaves any previously
			// set class in place.
			this.html5ActivityClass = html5ReaderActivityClass;
			return this;
		}

		public void apply() {

			// Classes whose setter was never called are copied as null; a new instance is created
			// on each call rather than the existing one being updated.
			instance = new PdfReader();
			instance.readerActivityClass = readerActivityClass;
			instance.articleViewActivityClass = articleViewActivityClass;
			instance.html5ActivityClass = html5ActivityClass;
			instance.indexActivityClass = indexActivityClass;
			instance.serverTextSearchEnabled = serverTextSearchEnabled;
			instance.localTextSearchEnabled = localTextSearchEnabled;
		}

		public Setup setArticleActivity(
				Class<? extends PdfArticleViewActivity> articleViewActivity) {
			if (articleViewActivity == null) {
				throw new IllegalArgumentException(
						"NULL PdfArticleViewActivity");
			}
			// Same validation as the other activity setters: a null class or a class not declared
			// in the ".pdfreader" process throws IllegalArgumentException.
			packageName = ctx.getPackageName();
			ComponentName cn = new ComponentName(ctx,
					articleViewActivity);
			try {
				ActivityInfo ai = ctx
						.getPackageManager().getActivityInfo(cn,
								PackageManager.GET_META_DATA);
				String shouldBeProcess = packageName + ".pdfreader";
				if (!ai.processName.equals(shouldBeProcess)) {
					throw new IllegalArgumentException("processName IS:"
							+ ai.processName + " SHOULD BE: " + shouldBeProcess);
				}
			} catch (Throwable t) {
				throw new IllegalArgumentException(
						"PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ t.getMessage());
			}
			this.articleViewActivityClass = articleViewActivity;
			return this;
		}

		public Setup setIndexActivity(
				Class<? extends PdfIndexActivity> indexActivityClass) {
			if (indexActivityClass == null) {
				throw new IllegalArgumentException("NULL PdfIndexActivity");
			}
			packageName = ctx.getPackageName();
			ComponentName cn = new ComponentName(ctx,
					indexActivityClass);
			try {
				ActivityInfo ai = ctx
						.getPackageManager().getActivityInfo(cn,
								PackageManager.GET_META_DATA);
				String shouldBeProcess = packageName + ".pdfreader";
				if (!ai.processName.equals(shouldBeProcess)) {
					throw new IllegalArgumentException("processName IS:"
							+ ai.processName + " SHOULD BE: " + shouldBeProcess);
				}
			} catch (Throwable t) {
				throw new IllegalArgumentException(
						"PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "
								+ t.getMessage());
			}
			// Assigned only after validation succeeds; apply() later copies it to the instance
			// returned by getIndexActivityClass.
			this.indexActivityClass = indexActivityClass;
			return this;
		}

	}
}
