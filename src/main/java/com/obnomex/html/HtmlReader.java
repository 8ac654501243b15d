/*
 * Keeps the activity class used for HTML issues and builds launch intents for it. createBuilder
 * throws IllegalStateException while instance is null; otherwise it returns a builder whose
 * setters write extras into one Intent and return the builder for chaining. start() launches that
 * intent.
 */
package com.obnomex.html;

import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReader;

import java.io.File;

/**
 * A base registry for HTML issue flow.
 * 
 *  */
public class HtmlReader {

	protected static HtmlReader instance;

	protected Class<? extends HtmlReaderActivity> activityClass;

	public static HtmlReaderIntentBuilder createBuilder(Context context,
			File indexFile) {
		HtmlReader registry = HtmlReader.instance;
		if (registry == null)
			throw new IllegalStateException("HtmlReader not initialized!");
		return new HtmlReaderIntentBuilder(registry, context, indexFile);
	}

	public static HtmlReader getInstance() {
		return instance;
	}

	/**
	 * The last read page of the issue, kept where the readers keep it (PdfReader); pageNo when
	 * there is none.
	 */
	public int resolveIndex(int issueID, int pageNo) {
		// Returns pageNo unchanged when no PdfReader instance exists; otherwise the PdfReader is
		// given the issue id and pageNo as its fallback.
		return PdfReader.getInstance() != null ? PdfReader.getInstance().getLastReadPage(issueID, pageNo) : pageNo;
	}

	public static class HtmlReaderIntentBuilder {

		Context context;
		Intent intent;

		protected HtmlReaderIntentBuilder(HtmlReader registry,
				Context context, File indexFile) {

			this.context = context;
			// The intent targets the registry's activityClass, and the index file is passed as an
			// absolute path that the activity reads back.
			intent = new Intent(context, registry.activityClass);
			intent.putExtra("HTML_INDEX_FILE_PATH", indexFile.getAbsolutePath());
		}

		public Intent getIntent() {
			return intent;
		}

		public HtmlReaderIntentBuilder setPreviewMaxPages(int maxPages) {
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", maxPages);
			return this;
		}

		public HtmlReaderIntentBuilder setShelf(PdfDocument shelf) {
			return this;
		}

		public HtmlReaderIntentBuilder setBookmarksPrefix(String prefix) {
			// A null prefix removes any earlier value instead of storing null, so the key is
			// absent rather than present with no value.
			if (prefix == null)
				intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
			else
				intent.putExtra("HTML_BOOKMARKS_PREFFIX", prefix);
			return this;
		}

		public HtmlReaderIntentBuilder setStartPage(int page) {
			intent.putExtra("HTML_START_PAGE_IDX", page);
			return this;
		}

		/** Returns true on success, false if Activity did not start. */
		public boolean start() {
			// Any Throwable, such as an unresolvable activity, is turned into false instead of
			// reaching the caller.
			try {
				context.startActivity(intent);
				return true;
			} catch (Throwable err) {
				return false;
			}
		}

		public HtmlReaderIntentBuilder disablePreview() {
			// The activity reads this key with a default of -1, so 0 is distinct from leaving it
			// unset.
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
			return this;
		}
	}
}
