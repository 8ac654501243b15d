/*
 * Ten appearance values, seven strings and three ints, travel inside an intent as a Parcel. The
 * public constructor leaves them all unset, and the parcel constructor rebuilds them in the same
 * order that writeToParcel writes them. CREATOR connects the two for Android, the getters hand the
 * values out, and isValid checks the colour strings before they are used.
 */
package de.sollazo.weekliwebwidgets.download;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Look of the document browser and its download dialog, handed over as an intent extra. Colours
 * are Color.parseColor strings and sizes are in sp; null or 0 keeps the layout's own value.
 */
public class WISDocumentBrowserConf implements Parcelable {
    private String backgroundColor;
    private String title;
    private String titleColor;
    private int titleSize;
    private String progressColor;
    private int progressSize;
    private String cancelText;
    private String cancelColor;
    private int cancelSize;
    private String progressBarColor;

    /**
     * Every value unset: the browser and the dialog keep their layouts' look.
     */
    public WISDocumentBrowserConf() {
    }

    /**
     * This constructor reads the fields in exactly the order writeToParcel writes them, because a
     * Parcel carries no field names. Changing the order or adding a field on one side only would
     * shift every later value, so a String could be read where an int was written.
     */
    protected WISDocumentBrowserConf(Parcel in) {
        backgroundColor = in.readString();
        title = in.readString();
        titleColor = in.readString();
        titleSize = in.readInt();
        progressColor = in.readString();
        progressSize = in.readInt();
        cancelText = in.readString();
        cancelColor = in.readString();
        cancelSize = in.readInt();
        progressBarColor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(backgroundColor);
        dest.writeString(title);
        dest.writeString(titleColor);
        dest.writeInt(titleSize);
        dest.writeString(progressColor);
        dest.writeInt(progressSize);
        dest.writeString(cancelText);
        dest.writeString(cancelColor);
        dest.writeInt(cancelSize);
        dest.writeString(progressBarColor);
    }

    @Override
    public int describeContents() {
        // The method returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field when it rebuilds the object from a parcel, for
     * example when the intent extra is read back.
     */
    public static final Creator<WISDocumentBrowserConf> CREATOR = new Creator<WISDocumentBrowserConf>() {
        @Override
        public WISDocumentBrowserConf createFromParcel(Parcel in) {
            return new WISDocumentBrowserConf(in);
        }

        @Override
        public WISDocumentBrowserConf[] newArray(int size) {
            return new WISDocumentBrowserConf[size];
        }
    };

    /**
     * Valid when every colour that is set is one Color.parseColor accepts.
     */
    public boolean isValid() {
        // Only the five colour fields are checked, since the title and cancel text are free text
        // and the sizes are ints. A null colour counts as unset and is skipped, so a default
        // object is valid. For example, "#FF0000" passes, while "#F00" makes parseColor throw and
        // the method returns false.
        for (String color : new String[]{backgroundColor, titleColor, progressColor, cancelColor, progressBarColor}) {
            if (color == null) {
                continue;
            }
            try {
                Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return true;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public int getProgressSize() {
        return progressSize;
    }

    public String getCancelText() {
        return cancelText;
    }

    public String getCancelColor() {
        return cancelColor;
    }

    public int getCancelSize() {
        return cancelSize;
    }

    public String getProgressBarColor() {
        return progressBarColor;
    }
}
