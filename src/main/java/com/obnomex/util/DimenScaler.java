/*
 * Scales pixel sizes in proportion to the current display against a source device size. create()
 * reads that size and the per-view flag masks. Each dimension kind (measured width or height, each
 * padding and margin side, text size) has its own flag bit. That bit decides whether the value is
 * scaled by height, by width, or left unchanged. A scaler holds no display data until a source
 * size is found, and until then every scale method returns its input.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.ArrayResourceIds;
import app.res.StyleableResourceIds;

/**
 * Rescales view dimensions from a source device size (portrait and landscape)
 * to the current display. Controlled by the layout attributes dsSourceDeviceDef,
 * dsScaleByWidth and dsScaleByHeight.
 */
@SuppressWarnings("ConstantConditions")
public class DimenScaler {

    /**
     * Source device size in px for each orientation, copied from the dsSourceDeviceDef array.
     */
    protected int srcWidthPort;
    protected int srcHeightPort;
    protected int srcWidthLand;
    protected int srcHeightLand;
    /**
     * When either displayMetrics or configuration is null, all scale methods skip scaling.
     */
    protected DisplayMetrics displayMetrics;
    protected Configuration configuration;
    /**
     * Bit masks checked against the per-kind flags: 1 width, 2 height, 4/8/16/32 padding
     * left/top/right/bottom, 64/128/256/512 margins, and 1024 text size.
     */
    protected int scaleByWidthFlags;
    protected int scaleByHeightFlags;


    public static DimenScaler create(Context context, View view, AttributeSet attrs) {

        DimenScaler scaler = new DimenScaler();

        Resources resources = context.getResources();

        // source device sizes: portrait width, portrait height, landscape width, landscape height
        int[] sourceDeviceDef = resources.getIntArray(ArrayResourceIds.dsSourceDeviceDef);
        // An empty resource array counts as no source size.
        if (sourceDeviceDef.length == 0)
            sourceDeviceDef = null;

        // Without attrs both masks stay 0. In that case only flags of 0 match, but the direct
        // scaleWidth and scaleHeight calls still scale.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableResourceIds.View, 0, 0);


            int sourceDeviceDefId = a.getResourceId(StyleableResourceIds.View_dsSourceDeviceDef, 0);
            // A view's own dsSourceDeviceDef overrides the app-wide array.
            if (sourceDeviceDefId != 0) {
                sourceDeviceDef = resources.getIntArray(sourceDeviceDefId);
                if (sourceDeviceDef.length == 0)
                    sourceDeviceDef = null;
            }
            // The width default sets the low 24 bits, which covers every flag used here, so by
            // default each kind scales by width. The height mask is checked first, so setting a
            // bit there moves that kind to height scaling.
            scaler.scaleByWidthFlags = a.getInteger(StyleableResourceIds.View_dsScaleByWidth, 0b111111111111111111111111);
            scaler.scaleByHeightFlags = a.getInteger(StyleableResourceIds.View_dsScaleByHeight, 0b000000000000000000000000);


            a.recycle();
        }

        // Returning early leaves displayMetrics and configuration null, which turns all scaling
        // off.
        if (sourceDeviceDef == null)
            return scaler;


        scaler.displayMetrics = resources.getDisplayMetrics();
        scaler.configuration = resources.getConfiguration();

        // The array needs at least four entries, otherwise this indexing throws.
        scaler.srcWidthPort = sourceDeviceDef[0];
        scaler.srcHeightPort = sourceDeviceDef[1];
        scaler.srcWidthLand = sourceDeviceDef[2];
        scaler.srcHeightLand = sourceDeviceDef[3];

        return scaler;

    }

    public float scaleHeight(float dimenValue) {
        float result = dimenValue;
        if (configuration != null && displayMetrics != null) {
            // Any orientation other than landscape uses the portrait source size.
            if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // For example, 100 px with display height 1080 and portrait source height 1920
                // gives 56.25 here. A zero source height gives Infinity.
                result = (dimenValue * displayMetrics.heightPixels) / srcHeightPort;
            } else {
                result = (dimenValue * displayMetrics.heightPixels) / srcHeightLand;
            }
        }
        return result;
    }


    /**
     * Scales by height if all given flags are set in the height flags,
     * otherwise by width if they are all set in the width flags.
     */
    public float scaleHeightByFlags(float dimenValue, int flags) {

        // Every requested bit must be set in a mask. Flags of 0 always match the height test.
        if ((scaleByHeightFlags & flags) == flags) {
            return scaleHeight(dimenValue);
        } else if ((scaleByWidthFlags & flags) == flags) {
            return scaleWidth(dimenValue);
        }

        return dimenValue;
    }


    /**
     * Scales view height
     *
     * @param dimenValue in px
     * @return scaled px
     */
    public int scaleHeight(int dimenValue) {
        int result = dimenValue;
        if (configuration != null && displayMetrics != null) {
            if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // Integer division truncates: 100 * 1080 / 1920 = 56. A zero source height throws
                // ArithmeticException.
                result = (dimenValue * displayMetrics.heightPixels) / srcHeightPort;
            } else {
                result = (dimenValue * displayMetrics.heightPixels) / srcHeightLand;
            }
        }
        return result;
    }

    public int scaleHeightByFlags(int dimenValue, int flags) {

        if ((scaleByHeightFlags & flags) == flags) {
            return scaleHeight(dimenValue);
        } else if ((scaleByWidthFlags & flags) == flags) {
            return scaleWidth(dimenValue);
        }

        return dimenValue;
    }


    /**
     * Scales view height by dsxxx.* flags
     *
     * @param v               view for scaling
     * @param heightMeasureSpec original measureSpec value
     * @return measureSpec with eventually changed size value
     */
    public int scaleMeasureHeight(View v, int heightMeasureSpec) {
        // Only explicit pixel sizes are scaled; MATCH_PARENT and WRAP_CONTENT pass through. The
        // view must already have layout params.
        if (v.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT
                && v.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            //scale only exact
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

            // Flag 2 marks the measured height. Which axis it follows depends on the masks.
            int newHeightSpec = scaleHeightByFlags(heightSize, 2);

            // The measure mode is kept, and only the size is replaced.
            if (newHeightSpec != heightSize) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeightSpec, heightMode);
            }
        }
        return heightMeasureSpec;
    }



    public int scaleWidth(int dimenValue) {
        int result = dimenValue;
        if (configuration != null && displayMetrics != null) {
            if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // For example, 200 px with display width 720 and source width 1080 gives 200 * 720
                // / 1080 = 133.
                result = (dimenValue * displayMetrics.widthPixels) / srcWidthPort;
            } else {
                result = (dimenValue * displayMetrics.widthPixels) / srcWidthLand;
            }
        }
        return result;
    }



    public float scaleWidth(float dimenValue) {
        float result = dimenValue;
        if (configuration != null && displayMetrics != null) {
            if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                result = (dimenValue * displayMetrics.widthPixels) / srcWidthPort;
            } else {
                result = (dimenValue * displayMetrics.widthPixels) / srcWidthLand;
            }
        }
        return result;
    }



    /**
     * Scales view width by dsxxx.* flags
     *
     * @param v                view for scaling
     * @param widthMeasureSpec original measureSpec value
     * @return measureSpec with eventually changed size value
     */
    public int scaleMeasureWidth(View v, int widthMeasureSpec) {
        if (v.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT
                && v.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            //scale only exact
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

            // Flag 1 marks the measured width. The flag method picks the axis, so with the default
            // masks this scales by width.
            int newWidthSpec = scaleHeightByFlags(widthSize, 1);

            if (newWidthSpec != widthSize) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidthSpec, widthMode);
            }
        }
        return widthMeasureSpec;
    }



    /**
     * Sets current display and configuration information.
     */
    public void setDisplay(DisplayMetrics display, Configuration config) {
        // Replaces the display data, for example after a configuration change. Passing null for
        // either argument turns scaling off.
        this.displayMetrics = display;
        this.configuration = config;
    }



    // original margins, stored on first scaling
    int[] sourceDeviceSizes;

    /**
     * Scales view margin sizes using dsScaleByHeight with mask (or dsScaleByWidth with mask)
     */
    public void scaleMargins(View view) {
        //check layout params
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // Margins are captured on the first call only, so later calls rescale from the
            // originals instead of compounding. For example, 20 px at a factor of 0.5 stays 10.
            // The captured values belong to the first view passed in, so one scaler serves one
            // view's margins.
            if (sourceDeviceSizes == null) {
                sourceDeviceSizes = new int[]{
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        layoutParams.bottomMargin
                };
            }


            layoutParams.setMargins(
                    scaleHeightByFlags(sourceDeviceSizes[0], 64),
                    scaleHeightByFlags(sourceDeviceSizes[1], 128),
                    scaleHeightByFlags(sourceDeviceSizes[2], 256),
                    scaleHeightByFlags(sourceDeviceSizes[3], 512)

            );
        }

    }


    public void scaleTextSize(TextView view) {

        // The text size is read and written in px. It is not stored, so each call scales the
        // current size again.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleHeightByFlags(view.getTextSize(), 1024));
    }


    public void scalePadding(View view) {

        // Padding is read from the view on each call, so repeated calls compound, unlike margins.
        int paddingLeft = scaleHeightByFlags(view.getPaddingLeft(), 4);
        int paddingTop = scaleHeightByFlags(view.getPaddingTop(), 8);
        int paddingRight = scaleHeightByFlags(view.getPaddingRight(), 16);
        int paddingBottom = scaleHeightByFlags(view.getPaddingBottom(), 32);

        // Relative padding (API 17+) uses start and end with the left and right flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view.isPaddingRelative()) {
            view.setPaddingRelative(
                    scaleHeightByFlags(view.getPaddingStart(), 4),
                    paddingTop,
                    scaleHeightByFlags(view.getPaddingEnd(), 16),
                    paddingBottom
            );
        } else {
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

    }



    @Override
    public String toString() {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + srcWidthPort +
                ", mSrcDevHeightPort=" + srcHeightPort +
                ", mSrcDevWidthLand=" + srcWidthLand +
                ", mSrcDevHeightLand=" + srcHeightLand +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleByWidthFlags +
                ", mScaleByHeightFlags=" + scaleByHeightFlags +
                '}';
    }

}
