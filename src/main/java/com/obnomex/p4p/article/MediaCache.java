/*
 * Gives process-wide access to media helpers through a singleton, which init must create before
 * getInstance returns anything but null. The helpers load media.json manifests, a placeholder
 * bitmap, and the overlay icons listed in icons.json.
 */
package com.obnomex.p4p.article;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.util.ByteFormat;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

public class MediaCache {
	
	private static MediaCache instance;
	
	private File rootDir;
	private File iconsDir;
	
	private HashMap<String, MediaOverlay> standardIcons = null;
	private HashMap<String, MediaOverlay> retinaIcons = null;
	
	private Bitmap placeholderBitmap;
	
	/**
	 * Reads media.json from baseDir. If readText gives null, the manifest is parsed from "{}" and
	 * has no pages; any failure returns null.
	 */
	public static MediaManifest readManifest(File baseDir) {
		try {
			File file = new File(baseDir, "media.json");
			String json = ByteFormat.readText(file);
			
			if (json == null) {
				json = "{}";
			}
			
			return MediaManifest.parse(json, baseDir);
		}
		catch (Throwable e) {
			
		}
		
		return null;
	}
	
	public static MediaCache getInstance() {
		return MediaCache.instance;
	}
	
	public static void init(File rootDir) {
		MediaCache.instance = new MediaCache();
		
		MediaCache.instance.rootDir = rootDir;
		// The icons directory is a sibling of rootDir, so rootDir /x/media gives /x/icons.
		MediaCache.instance.iconsDir = new File(rootDir.getParentFile(), "icons");
	}

	/**
	 * The first decoded bitmap is kept and returned on every later call, whatever resourceId is
	 * passed.
	 */
	public Bitmap loadBitmap(int resourceId) {
		if (this.placeholderBitmap == null) {
			this.placeholderBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resourceId);
		}
		
		return this.placeholderBitmap;
	}

	/* mediaType has to match exactly */
	public MediaOverlay getIcon(String mediaType, boolean retina) {

		try {

			// Both maps are created before icons.json is read, so if reading or parsing fails they
			// stay empty and later calls return null without trying again. An entry that repeats a
			// media type replaces the earlier one.
			if (this.standardIcons == null || this.retinaIcons == null) {
				this.standardIcons = new HashMap<String, MediaOverlay>();
				this.retinaIcons = new HashMap<String, MediaOverlay>();

				File iconsFile = new File(this.getIconsDir(), "icons.json");

				String json = ByteFormat.readText(iconsFile);
				JSONArray array = new JSONArray(json);

				for (int i = 0; i < array.length(); i++) {
					MediaOverlay overlay = new MediaOverlay(array.getJSONObject(i), this.getIconsDir());
					if (overlay.getResolution() == MediaOverlay.Resolution.RETINA) {
						this.retinaIcons.put(overlay.getMediaType(), overlay);
					} else {
						this.standardIcons.put(overlay.getMediaType(), overlay);
					}
				}
			}

			return retina ? this.retinaIcons.get(mediaType) : this.standardIcons.get(mediaType);

		} catch (Throwable e) {

		}

		return null;

	}

	public File getIconsDir(){
		return this.iconsDir;
	}

}
