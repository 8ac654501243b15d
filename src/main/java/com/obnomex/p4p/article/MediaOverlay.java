/*
 * Describes one overlay icon drawn over a media area, read from an icons.json entry: its media
 * type, standard or retina resolution, anchor within the area and icon file. The bitmap is decoded
 * lazily on first use and reused afterwards. draw places the bitmap inside a given rectangle
 * according to the anchor.
 */
package com.obnomex.p4p.article;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaOverlay {

	public static enum Resolution {
		STANDARD, RETINA;
	}
	
	public static enum Anchor {
		CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
	}
	
	
	private String mediaType; //required
	private Resolution resolution;
	private Anchor anchor;
	private File iconFile;

	private Bitmap bitmap;

	public MediaOverlay(JSONObject json, File baseDir) throws JSONException {

		this.mediaType = json.getString("media_type");

		// Resolution matches "Retina" regardless of case; any other value, or no key at all, means
		// standard.
		String resolutionString = json.has("resolution") ? json.getString("resolution") : "Standard";
		this.resolution = resolutionString.equalsIgnoreCase("Retina") ? Resolution.RETINA : Resolution.STANDARD;

		// Positions must match exactly. An unknown value leaves anchor null, and draw treats that
		// as center.
		String positionString = json.has("position") ? json.getString("position") : "center";


		if (positionString.equals("center")) {
			this.anchor = Anchor.CENTER;
		}
		else if (positionString.equals("top-left")) {
			this.anchor = Anchor.TOP_LEFT;
		}
		else if (positionString.equals("top-right")) {
			this.anchor = Anchor.TOP_RIGHT;
		}
		else if (positionString.equals("bottom-left")) {
			this.anchor = Anchor.BOTTOM_LEFT;
		}
		else if (positionString.equals("bottom-right")) {
			this.anchor = Anchor.BOTTOM_RIGHT;
		}

		String iconName = json.has("icon") ? json.getString("icon") : null;
		this.iconFile = iconName != null ? new File(baseDir, iconName) : null;

	}

	public Bitmap getBitmap() {
		// Decodes once and caches the result; a failed decode leaves bitmap null, so the next call
		// tries again. Retina icons are tagged with twice the density of standard ones.
		if (this.bitmap == null && this.iconFile != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = (this.resolution == Resolution.STANDARD) ? 132 : 264;
			this.bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
		}

		return this.bitmap;
	}

	public boolean draw(Canvas canvas, RectF bounds) {

		Bitmap bitmap = this.getBitmap();
		if (bitmap == null) return false;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Bitmap pixel sizes are used unscaled; centering a 40-pixel-wide icon in bounds with left
		// 100 and width 200 draws it at x = 100 + 100 - 20 = 180. Without a bitmap, nothing is
		// drawn and false is returned.
		switch(this.anchor != null ? this.anchor : Anchor.CENTER) {
			case CENTER:
				canvas.drawBitmap(bitmap, (bounds.left + bounds.width() / 2) - (width / 2), (bounds.top + bounds.height() / 2) - (height / 2), null);
				break;
			case TOP_LEFT:
				canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
				break;
			case TOP_RIGHT:
				canvas.drawBitmap(bitmap, bounds.left + bounds.width() - width, bounds.top, null);
				break;
			case BOTTOM_LEFT:
				canvas.drawBitmap(bitmap, bounds.left, bounds.top + bounds.height() - height, null);
				break;
			case BOTTOM_RIGHT:
				canvas.drawBitmap(bitmap, bounds.left + bounds.width() - width, bounds.top + bounds.height() - height, null);
				break;
		}

		return true;

	}

	public String getMediaType() {
		return this.mediaType;
	}

	public Resolution getResolution() {
		return resolution;
	}

}
