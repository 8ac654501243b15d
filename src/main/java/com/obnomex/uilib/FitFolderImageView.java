/*
 * Scales its image uniformly so the image's width matches the view's measured width. It uses a
 * MATRIX scale type with no translation, so the image is anchored at the top-left and any extra
 * height is cut off at the bottom. The scale is set when an image is assigned and again in every
 * layout pass.
 */
package com.obnomex.uilib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView
{
    public FitFolderImageView(Context context)
    {
        super(context);
    }

    public FitFolderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FitFolderImageView(Context context, AttributeSet attrs,
                              int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FitFolderImageView(Context context, AttributeSet attrs,
                              int defStyle, int i)
    {
        super(context, attrs, defStyle, i);
    }

    private Matrix imageMatrix;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Recomputed here because a setter called before the first measure sees a measured width
        // of 0 and sets scale 0; e.g. a 300 pixel wide view with a 600 pixel wide drawable gets
        // scale 0.5 on both axes.
        if (getDrawable() != null)
        {
            int width = getDrawable().getIntrinsicWidth();
            float scale = (float) getMeasuredWidth() / (float) width;
            imageMatrix = new Matrix();
            imageMatrix.setScale(scale, scale);
            setImageMatrix(imageMatrix);
            setScaleType(ScaleType.MATRIX);
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // A null bitmap clears the image and leaves the previous matrix and scale type in place.
        if (bm == null)
        {
            super.setImageBitmap(bm);
            return;
        }
        int width = bm.getWidth();
        float scale = (float) getMeasuredWidth() / (float) width;
        imageMatrix = new Matrix();
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        if (drawable == null)
        {
            super.setImageDrawable(drawable);
            return;
        }
        int width = drawable.getIntrinsicWidth();
        float scale = (float) getMeasuredWidth() / (float) width;
        imageMatrix = new Matrix();
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);
        super.setImageDrawable(drawable);
    }

}
