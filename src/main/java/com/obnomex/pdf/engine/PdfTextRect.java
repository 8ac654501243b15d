/*
 * Holds one run of page text with its bounding box in page units and its start position within the
 * page's text, and paints a highlight over all or part of it scaled onto a canvas.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {
	
	public String text;
	public float pageWidth, pageHeight;
	public int startIndex;
	
	public PdfTextRect(String text, int startIndex, float pageWidth, float pageHeight, float left, float top, float right, float bottom){
		super();
		this.set(left, top, right, bottom);
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.text = text;
		this.startIndex = startIndex;
	}

	/**
	 * Scales page units by the larger canvas-to-page ratio so the page fills the canvas: a 600x800
	 * page on a 1200x1200 canvas gives scale 2. Characters are taken as equal width; startChar
	 * trims from the left and textLen, read as an end position, trims from the right. For hello
	 * 100 pixels wide, startChar 1 and textLen 3 move left by 20 and right by -40, covering
	 * characters 1 and 2; out-of-range values leave that edge alone.
	 */
	public void drawHighlight(Canvas canvas, Paint paint, int startChar, int textLen, float canvasW, float canvasH, float offsetX, float offsetY) {
		float documentScale = 1f/Math.min(pageHeight/canvasH, pageWidth/canvasW);
		float srcLeft = left*documentScale+offsetX, srcTop = top*documentScale+offsetY, srcRight = offsetX+left*documentScale+this.width()*documentScale, srcBottom = offsetY+top*documentScale+this.height()*documentScale;
		float letterSpan = (srcRight-srcLeft)/text.length();
		if(startChar>0 && startChar<text.length()) srcLeft += startChar*letterSpan;
		if(textLen<text.length() && textLen>startChar) srcRight = srcRight+(textLen-text.length())*letterSpan;
		canvas.drawRect(srcLeft,srcTop,srcRight, srcBottom, paint);
	}

	@Override
	public String toString() {
		return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth
				+ ", pageHeight=" + pageHeight + ", left=" + left + ", top="
				+ top + ", right=" + right + ", bottom=" + bottom + "]";
	}
	
	/**
	 * Exclusive end of this run in the page's text.
	 */
	public int getEndIndex(){
		return this.startIndex+this.text.length();
	}
	

}
