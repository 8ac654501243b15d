/*
 * Wraps a media.json object whose keys are 1-based page numbers, each mapped to an array of media
 * entries that carry a type, a position and size, and optional sources and properties.
 * getPageMedia turns one page's array into typed Media objects through parseMedia and caches the
 * list per 0-based page index, so repeated calls return the same objects. Each Media subclass is
 * an inner class that resolves local files against its manifest's baseDir and adds what its type
 * needs, such as launching a video or link, listing gallery files, or serving article fields to
 * HtmlTemplate.
 */
package com.obnomex.p4p.article;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaManifest {
	protected JSONObject json;
	protected File baseDir;
	protected HashMap<Integer, List<Media>> pageCache = new HashMap<Integer, List<Media>>();
	
	MediaManifest() {
	}
	
	/**
	 * Maps each entry's media_type to a subclass and skips unknown types. The index passed on is
	 * the entry's position in the whole array, skipped entries included. A single failing entry,
	 * such as one that lacks width, makes the whole page return null.
	 */
	public List<Media> parseMedia(JSONArray pageArray, int pageIndex) {
		try {
			List<Media> result = new ArrayList<Media>(5);
			for (int i=0; i<pageArray.length(); i++) {
				JSONObject mediaJson = pageArray.getJSONObject(i);
				Media media = null;
				
				String mediaType = mediaJson.getString("media_type");
				
				if (mediaType.equals("article_html")) {
					media = new ArticleHtmlMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("video_embedded") || mediaType.equals("video") || mediaType.equals("youtube_video")) {
					media = new VideoMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("video_embedded_auto") || mediaType.equals("video_auto")) {
					media = new VideoMedia(mediaJson, i, pageIndex, true);
				}
				else if (mediaType.equals("html5")) {
					media = new Html5Media(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("url") || mediaType.equals("marketing_url")) {
					media = new UrlMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("pdf_page")) {
					media = new PdfPageMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("article_json")) {
					media = new ArticleJsonMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("black_box")) {
					media = new BlackBoxMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("photo")) {
					media = new PhotoMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("gallery")) {
					media = new GalleryMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("gallery_embedded")) {
					media = new GalleryEmbeddedMedia(mediaJson, i, pageIndex);
				}
				else if (mediaType.equals("brightcove")) {
					media = new BrightcoveMedia(mediaJson, i, pageIndex);
				}

				if (media != null) {
					result.add(media);
				}
			}
			return result;
		}
		catch (Throwable e) {
			
		}
		return null;
	}
	
	/**
	 * Returns the largest numeric key, the page count as the keys are 1-based, e.g. keys "1" and
	 * "3" give 3. Non-numeric keys are ignored, and -1 means none were found.
	 */
	public int getPageCount() {
		Iterator<String> it = this.json.keys();
		int result = -1;
		
		while (it.hasNext()) {
			try {
				String key = it.next();
				int num = Integer.parseInt(key);
				if (num > result) {
					result = num;
				}
			}
			catch (Throwable e) {
				
			}
		}
		
		return result;
	}
	
	
	public JSONArray getPageArray(int pageIndex) {
		try {
			// Page indexes are 0-based while the keys are 1-based, so index 0 reads key "1"; a
			// missing or non-array key gives an empty array.
			return this.json.getJSONArray(Integer.toString(pageIndex + 1));
		}
		catch (JSONException e) {
			return new JSONArray();
		}
	}
	
	/**
	 * Only non-null lists are cached. Empty pages, missing keys and pages whose parsing failed are
	 * looked up again on every call, and each of those calls returns null.
	 */
	public List<Media> getPageMedia(int pageIndex) {
		List<Media> result = this.pageCache.get(pageIndex);
		if (result != null) {
			return result;
		}
		
		try {
			JSONArray pageArray = this.json.getJSONArray(Integer.toString(pageIndex + 1));
			
			if (pageArray.length() == 0) {
				return null;
			}
			
			result = this.parseMedia(pageArray, pageIndex);
			if (result != null) {
				this.pageCache.put(pageIndex, result);
			}
			
			return result;
			
		}
		catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Returns null for text that is not a JSON object; baseDir is set only on success.
	 */
	public static MediaManifest parse(String str, File baseDir) {
		MediaManifest result = new MediaManifest();
		try {
			result.json = new JSONObject(str);
			result.baseDir = baseDir;
			return result;
		}
		catch (JSONException e) {
			return null;
		}
	}
	
	public File getBaseDir() {
		return this.baseDir;
	}
	
	

	/**
	 * Orders media by area, smallest first; for example 10x20 (200) comes before 30x10 (300).
	 */
	public static Comparator<Media> AREA_ORDER = new Comparator<Media>() {
		public int compare(final Media lhs, final Media rhs) {
			 return (lhs.width * lhs.height) - (rhs.width * rhs.height);
		}	
	};
	
		
	public class Media {
		protected JSONObject json;
		protected String source;
		protected String[] sources;
		protected JSONObject properties;
		
		protected int width;
		protected int height;
		protected int x;
		protected int y;
		protected int page;
		protected int index = 0;
		protected String mediaType;
		protected RectF bounds = new RectF();
		protected RectF visibleBounds = new RectF();

		protected int pageIndex;
		
        /**
         * media_type, width, height, x, y and page are required; a missing key throws
         * JSONException, which parseMedia turns into a null page.
         */
        public Media(JSONObject json, int index, int pageIndex) throws JSONException{
			this.json = json;
			this.mediaType = json.getString("media_type");
			this.width = json.getInt("width");
			this.height = json.getInt("height");
			this.x = json.getInt("x");
			this.y = json.getInt("y");
			this.page = json.getInt("page");
			this.index = index; 
			this.pageIndex = pageIndex;

			// media_source can be an array or a single string. When it is not an array, the
			// exception is swallowed and sources stays null, but source is read in either case;
			// ArticleHtmlMedia later re-parses source as a JSON array.
			if (json.has("media_source")) {
				try {
					JSONArray array = json.getJSONArray("media_source");
					this.sources = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						this.sources[i] = array.getString(i);
					}
				}
				catch (Throwable e) {

				}

				this.source = json.getString("media_source");
			}

			if (json.has("properties")) {
				this.properties = json.getJSONObject("properties");
			}

		}
		
		/**
		 * scaleFactor is the larger of scaledWidth/768 and scaledHeight/1024. For example, 384 by
		 * 512 gives min(2, 2) = 2 and a factor of 0.5, so x 100, y 200, width 300, height 100
		 * become the rectangle (50, 100, 200, 150). The same RectF field is reused and returned on
		 * every call.
		 */
		public RectF scaledBounds(float scaledWidth, float scaledHeight) {
			float scaleFactor = 1 / Math.min(1024 / scaledHeight, 768 / scaledWidth);
			
			this.bounds.set(x * scaleFactor, y * scaleFactor, x * scaleFactor + this.width * scaleFactor, y * scaleFactor + this.height * scaleFactor);

			return bounds;
		}
		/**
		 * Copies bounds into the reused visibleBounds field and shifts it by the negative offset,
		 * giving coordinates relative to offset's top-left corner.
		 */
		public RectF offsetBounds(RectF bounds, Rect offset) {
			visibleBounds.set(bounds);
			visibleBounds.offset(-offset.left, -offset.top);
			
			return this.visibleBounds;
		}
		
		public int getIndex(){
			return this.index;
		}
		
		public JSONObject getJson(){
			return this.json;
		}
		
		public RectF getBounds(){
			return this.bounds;
		}

		public String getSource() {
			return this.source;
		}
		public int getPage(){
			return this.page;
		}
		public int getPageIndex(){
			return this.pageIndex;
		}
		public String getMediaType(){
			return this.mediaType;
		}
		
	}
	
	public class ArticleHtmlMedia extends Media {
		protected File bigFile; 
		protected File smallFile;
		protected File otherFile;
		
		protected String bigUrl;
		protected String smallUrl;
		protected String otherUrl;
		
		protected ArticleHtmlMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
			if (! this.mediaType.equalsIgnoreCase("article_html")) {
				throw new JSONException("Bad media type!");
			}
			
			// Files are classified by substring, with "big" tested before "small", so
			// "big_small.jpg" counts as big. A later file of the same class overwrites the earlier
			// one.
			JSONArray array = new JSONArray(this.source);
			for (int i=0; i<array.length(); i++) {
				String filename = array.getString(i);
				
				if (filename.contains("big")) {
					this.bigFile = new File(MediaManifest.this.baseDir, filename);
					this.bigUrl = "file://" + this.bigFile.getAbsolutePath();
				}
				else if (filename.contains("small")) {
					this.smallFile = new File(MediaManifest.this.baseDir, filename);
					this.smallUrl = "file://" + smallFile.getAbsolutePath();
				}
				else {
					this.otherFile = new File(MediaManifest.this.baseDir, filename);
					this.otherUrl = "file://" + this.otherFile.getAbsolutePath();
				}
			}			
		}
		
		public String getBigUrl(){
			return this.bigUrl;
		}
		
		public String getOtherUrl(){
			return this.otherUrl;
		}
		
		public String getSmallUrl(){
			return this.smallUrl;
		}
		
	}
	
	public class ArticleJsonMedia extends Media implements HtmlTemplate.TemplateDataSource {
		
		private int articleId;
		private int documentId;
		private String resort;
		private String articleIdString;
		private JSONObject content;
		
		protected ArticleJsonMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
			if (!this.mediaType.equalsIgnoreCase("article_json")) {
				throw new JSONException("Bad media type!");
			}
			
			this.articleId = json.optInt("articleId", -1);
			// optString returns an empty string when articleId is absent, and getIdString treats
			// that as missing.
			this.articleIdString = json.optString("articleId");
			this.documentId = json.optInt("documentId", -1);
			
			
			String hauptzeile = json.optString("hauptzeile", null);
			String unterzeile = json.optString("unterzeile", null);
			String teaser     = json.optString("teaser", null);
			String kurztitel  = json.optString("kurztitel", null);
			String autorzeile = json.optString("autorzeile", null);
			String dachzeile  = json.optString("dachzeile", null);
			String vorspann   = json.optString("vorspann", null);
			String rubrik     = json.optString("rubrik", null);
			String buch       = json.optString("buch", null);
			String text       = json.optString("text", null);
			
			this.content = json.optJSONObject("content");
			this.resort = json.optString("resort", "");
			int rmId   = json.optInt("rmId", -1);
			
			// For example, media index 2 on page index 5 gives (2 << 16) | 5 = 131077; page
			// indexes above 65535 lose their high bits.
			if (this.articleId == -1) {
				// no id given: build one from media index (high bits) and page index (low bits)
				this.articleId = ((index << 16) & 0xFFFF0000) | (pageIndex & 0xFFFF);
			}
		}
		
		/**
		 * Because the object itself is the key, HtmlTemplate caches one RenderedPage per media
		 * instance. Since getPageMedia caches page lists, later visits get back the same instance
		 * and so the same rendered page.
		 */
		public Object getKey() {
			return this;	//every page is unique
		}
		
		/**
		 * Keys are trimmed before lookup, so the placeholder "{{ title }}" reads the content field
		 * "title". A missing content object or field gives null, which makes HtmlTemplate drop the
		 * placeholder unless its replacement map has the key.
		 */
		public String getValue(String propName) {
			if (this.content == null) return null;
			
			if (propName != null) {
				propName = propName.trim();
			}
			
			return this.content.optString(propName, null);
		}

		public int getArticleId(){
			return this.articleId;
		}
		
		public String getIdString() {
			// Prefers the raw articleId text and falls back to the numeric id, which may be the
			// generated one.
			return (this.articleIdString != null && (! this.articleIdString.isEmpty())) ? this.articleIdString : Integer.toString(this.articleId);
		}

		
		public JSONObject getContent() {
			return this.content;
		}

		public int getDocumentId(){
			return this.documentId;
		}
		
		public String getResort() {
			return resort;
		}
	}
	
	public class Html5Media extends Media {
		protected File indexFile;
		
		protected Html5Media(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
			
			// Dots in the source become underscores to name the folder, so "promo.zip" opens
			// baseDir/promo_zip/index.html.
			File baseDir = new File(MediaManifest.this.baseDir, this.source.replace('.', '_'));
			this.indexFile = new File(baseDir, "index.html");
		}
		
		public File getIndexFile() {
			return this.indexFile;
		}
	}

	public class BrightcoveMedia extends Media {
		private String url;

		protected BrightcoveMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
			this.url = this.getSource();
		}

		public String getUrl() {
			return url;
		}
	}

	public class VideoMedia extends Media {
		protected File file;
		
		protected VideoMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			this(json, index, pageIndex, false);
		}

		protected VideoMedia(JSONObject json, int index, int pageIndex, boolean isEmbeded) throws JSONException {
			super(json, index, pageIndex);
			this.file = new File(MediaManifest.this.baseDir, this.source);
		}
		
		/**
		 * For the first type tested, source is parsed as a URI as it stands. Other types use the
		 * local file only if it exists; otherwise uri stays null and the chooser is still started.
		 * Returns true once startActivity does not throw.
		 */
		public boolean play(Context context, CharSequence title) {
			Uri uri = null;
			
			try {
				if (this.mediaType.equalsIgnoreCase("youtube_video")) {
					String ytId = this.source; //NOSONAR
					uri = Uri.parse(ytId);
				}
				else if (this.file.exists()) {
					String url = "file://" + this.file.getAbsolutePath();
					uri = Uri.parse(url); 	
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/*");
				context.startActivity(Intent.createChooser(intent, title));

				return true;
			}
			catch (Throwable e) {
				
			}
			
			return false;
		}
	}
	
	public class PdfPageMedia extends Media {

        private int targetPage = 0;
		
		protected PdfPageMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);

            //begins by zero
            if (json.has("goToPage")){
                this.targetPage = json.getInt("goToPage");

            }
            // goToPage counts from 1 in the JSON, so 5 becomes 4, while 1, 0 and a missing key all
            // give 0.
            if(targetPage > 0){
                targetPage -= 1;
            }
		}
		
		public int getTargetPage(){
			return this.targetPage;
		}
	}
	
	public class UrlMedia extends Media {
		protected UrlMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
		}
		
		/**
		 * The optional urlValidFrom/urlValidTo window is checked only when the app reports a
		 * current date. Bounds that are empty or fail to parse are ignored, and a date equal to a
		 * bound still passes, because only before and after are tested.
		 */
		public boolean open(Context context) {
			Date today = App.getInstance().getCurrentDate();
			
			if (today != null && this.json != null) {
				String sFrom = this.json.optString("urlValidFrom", null);
				
				String sTo = this.json.optString("urlValidTo", null);
				
				Date realFrom = null;
				Date realTo = null;
				
				if (sFrom != null && sFrom.length() > 0) {
					try {
						realFrom = AppConfig.instance.isoFormatLong.parse(sFrom);
					}
					catch (Throwable e) {
					}
				}
				
				if (sTo != null && sTo.length() > 0) {
					try {
						realTo = AppConfig.instance.isoFormatLong.parse(sTo);
					}
					catch (Throwable e) {
					}
				}
				
				if (realFrom != null && today.before(realFrom)) {
					//can't open because not yet valid
					return false;
				}
				
				if (realTo != null && today.after(realTo)) {
					//can't open because out of validity range
					return false;
				}
			}			
			
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(this.source));
				context.startActivity(i);
				
				return true;
			}
			catch (Throwable e) {
				
			}
			
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://" + this.source));
				context.startActivity(i);
				
				return true;
			}
			catch (Throwable e) {
				
			}
			
			return false;
		}
	}
	
	public class BlackBoxMedia extends Media {

		protected BlackBoxMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
		}
	}
	
	public class PhotoMedia extends Media {

		protected File file;
		
		protected PhotoMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
			this.file = new File(MediaManifest.this.baseDir, this.source);
		}
		
		public File getFile(){
			return this.file;
		}
	}
	
	public class GalleryMedia extends Media {

		protected File[] files;
		protected String[] titles;
		protected String[] descriptions;
		
		
		public GalleryMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
			
			// files, titles and descriptions are parallel arrays. Each title and description is
			// looked up in properties under the file name itself and stays null when absent. A
			// single source string gives a one-element gallery, and with neither sources nor
			// source all three arrays stay null.
			if (this.sources != null) {
				this.files = new File[this.sources.length];
				this.titles = new String[this.sources.length];
				this.descriptions = new String[this.sources.length];
				
				for (int i=0; i<this.sources.length; i++) {
					this.files[i] = new File(MediaManifest.this.baseDir, this.sources[i]);

					if (this.properties != null) {
						JSONObject obj2 = this.properties.optJSONObject(this.sources[i]);
						if (obj2 != null) {
							this.titles[i] = obj2.optString("title", null);
							this.descriptions[i] = obj2.optString("description", null);
						}
					}


				}
			}


			else if (this.source != null) {
				this.files = new File[1];
				this.titles = new String[] {null};
				this.descriptions = new String[] {null};

				this.files[0] = new File(MediaManifest.this.baseDir, this.source);

				if (this.properties != null) {
					JSONObject obj2 = this.properties.optJSONObject(this.source);
					if (obj2 != null) {
						this.titles[0] = obj2.optString("title", null);
						this.descriptions[0] = obj2.optString("description", null);
					}
				}

			}
		}

		public String[] getDescriptions() {
			return descriptions;
		}

		public File[] getFiles() {
			return files;
		}

		public String[] getTitles() {
			return titles;
		}
		
		
	}

	public class GalleryEmbeddedMedia extends GalleryMedia {

		/**
		 * Behaves exactly like GalleryMedia; only its class differs, for gallery_embedded entries.
		 */
		public GalleryEmbeddedMedia(JSONObject json, int index, int pageIndex) throws JSONException {
			super(json, index, pageIndex);
		}

	}
}
