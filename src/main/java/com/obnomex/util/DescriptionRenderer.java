package com.obnomex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Renders a gallery photo's caption into a bitmap of a given width (white text on a dark band),
 * to be drawn under the photo.
 */
public class DescriptionRenderer {

	private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private final int padding;
	private int width;

	public DescriptionRenderer(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
		padding = Math.round(8 * density);
	}

	public void setWidth(int px) {
		width = px;
	}

	/**
	 * Null when there is no text or no room for it.
	 */
	public Bitmap render(String text) {
		if (text == null || text.isEmpty() || width <= 2 * padding) return null;
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width - 2 * padding)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		Bitmap bmp = Bitmap.createBitmap(width, layout.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(0xAA000000);
		canvas.translate(padding, padding);
		layout.draw(canvas);
		return bmp;
	}
}
