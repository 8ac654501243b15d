/*
 * Accepts keyboard input while showing nothing and ignoring touches. It has a transparent
 * background, draws neither its content nor its foreground, and returns false from onTouchEvent so
 * it never consumes a touch.
 */
package com.obnomex.pdf.interactive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

class TransparentEditText extends AppCompatEditText {

    public TransparentEditText(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // don't draw anything at all
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        // don't draw anything at all
    }
}
