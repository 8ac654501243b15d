/*
 * Builds two kinds of screen overlays: popups that wrap a given content view, and alert dialogs
 * assembled from text and button callbacks. The factory methods only store their arguments.
 * PopupHelper measures its view and creates the PopupWindow on the first show call, then reuses
 * it. AlertBuilder collects fields through chained setters and creates the AlertDialog inside
 * show. Both show paths post their work through runOnUiThread, and they print any Throwable rather
 * than passing it to the caller.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.branetra.epaper.levz.R;

/**
 * Holds no state of its own; each call returns a new, independent helper or builder, and the inner
 * classes are non-static, so each one keeps a reference to the factory.
 */
public class DialogFactory {

    /**
     * Offsets are stored and only applied later: horizontalOffset enlarges the popup width, and
     * verticalOffset enlarges the height and shifts the drop-down position in showAt.
     */
    public PopupHelper createPopup(View view, int width, int height, int verticalOffset, int horizontalOffset) {
        return new PopupHelper(view, width, height, verticalOffset, horizontalOffset);
    }

    /**
     * The string is resolved through the App instance when this is called, so a later locale
     * change does not alter a builder that already exists.
     */
    public AlertBuilder createDialog(int messageResId) {
        return new AlertBuilder(App.getInstance().getString(messageResId));
    }

    public AlertBuilder createDialog(CharSequence message) {
        return new AlertBuilder(message);
    }

    /**
     * Wraps one content view; the first show call creates the PopupWindow and later calls reuse
     * it.
     */
    public class PopupHelper {

        private int width;
        private int height;
        private View view;
        private int verticalOffset;
        private int horizontalOffset;

        /**
         * Stays null until the first show call, and is then cached, so later calls with another
         * target or gravity are not measured again.
         */
        private PopupWindow popupWindow;

        public PopupHelper(View view, int width, int height, int verticalOffset, int horizontalOffset) {
            this.view = view;
            this.width = width;
            this.height = height;
            this.verticalOffset = verticalOffset;
            this.horizontalOffset = horizontalOffset;
        }

        /**
         * Measures the view against the display size, clamped by the room below the target, and
         * wraps it in a focusable PopupWindow of exactly the measured size.
         */
        public PopupWindow createPopupWindow(final Activity activity, View target) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int absoluteWidth = 0;
            // Adds the offset on both sides and caps at the screen width, e.g. width 300 and
            // offset 10 on a 1080-pixel screen give 320; a non-positive width leaves 0, so no
            // exact width is forced.
            if (width > 0) absoluteWidth = Math.min(width + horizontalOffset * 2, size.x);

            int absoluteHeight = 0;
            // With height 600 and verticalOffset 20 this gives 660, capped at the display height;
            // a non-positive height leaves 0.
            if (height > 0) absoluteHeight = Math.min(height + verticalOffset * 3, size.y);

            // Once a target is known, the cap becomes the space between the target's bottom edge
            // and the bottom of the display, e.g. display 1920, target top 400 and height 100
            // leave 1420; the target must already be laid out, or its measured height is 0.
            if (target != null && height > 0) {
                int[] loc_int = new int[2];
                target.getLocationInWindow(loc_int);
                int x = loc_int [0];
                int y = loc_int [1];
                absoluteHeight = Math.min(height + verticalOffset * 3, size.y - y - target.getMeasuredHeight());
            }

            // A spec of 0 has the UNSPECIFIED mode and size 0, so the view picks its own size on
            // that axis.
            int widthSpec = absoluteWidth > 0 ? View.MeasureSpec.makeMeasureSpec(absoluteWidth, View.MeasureSpec.EXACTLY) : 0;
            int heightSpec = absoluteHeight > 0 ? View.MeasureSpec.makeMeasureSpec(absoluteHeight, View.MeasureSpec.EXACTLY) : 0;
            view.measure(widthSpec, heightSpec);

            // The final argument makes the popup focusable, so it takes key and touch focus while
            // shown.
            popupWindow = new PopupWindow(view, view.getMeasuredWidth(), view.getMeasuredHeight(), true);
            return popupWindow;
        }

        /**
         * Anchors the popup below the target and shifts it so that its horizontal and vertical
         * gravity line up against the target's edges.
         */
        public void showAt(final Activity activity, final View target, final int gravity) {
            if (view == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The target is only used to size the popup on this first call.
                        if (popupWindow == null) popupWindow = createPopupWindow(activity, target);
                        int xOffset = 0;
                        if (target != null) {
                            // Centres the popup on the target, e.g. target width 200 and popup
                            // width 120 give 40; RIGHT aligns the right edges (offset 80 here);
                            // any other horizontal gravity keeps the left edges aligned.
                            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) xOffset = target.getMeasuredWidth() / 2 - view.getMeasuredWidth() / 2;
                            else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) xOffset = target.getMeasuredWidth() - view.getMeasuredWidth();
                        }

                        int yOffset = 0;
                        if (target != null) {
                            // showAsDropDown places the popup under the target's bottom edge, so
                            // BOTTOM only lifts it by verticalOffset, TOP lifts it further by the
                            // full target height, and CENTER_VERTICAL lifts it by half the height.
                            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) yOffset = -verticalOffset;
                            else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) yOffset = -verticalOffset - target.getMeasuredHeight();
                            else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) yOffset = -verticalOffset - target.getMeasuredHeight() / 2;
                        }
                        // The offsets computed above assume this top-left placement relative to
                        // the anchor.
                        popupWindow.showAsDropDown(target, xOffset, yOffset, Gravity.TOP | Gravity.LEFT);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Places the popup by gravity within the parent's window with no offsets and no anchor
         * clamp, using the modal window animation style.
         */
        public void showAtLocation(final Activity activity, final View parent, final int gravity) {
            if (view == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (popupWindow == null) popupWindow = createPopupWindow(activity, null);
                        // The animation style must be set before the popup is shown to take effect
                        // on this showing.
                        popupWindow.setAnimationStyle(R.style.AppTheme_ModalDialog_Window);
                        popupWindow.showAtLocation(parent, gravity, 0, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Collects dialog text and up to three buttons, then builds the dialog on the UI thread; being
     * a Runnable lets it be posted as its own delayed dismiss.
     */
    public class AlertBuilder implements Runnable {

        protected CharSequence message;
        protected CharSequence title;
        protected CharSequence positiveText;
        protected Runnable positiveAction;
        protected String positiveEventName;
        protected Object positiveEventData;
        protected CharSequence negativeText;
        protected Runnable negativeAction;
        protected String negativeEventName;
        protected Object negativeEventData;
        protected CharSequence neutralText;
        protected Runnable neutralAction;
        protected String neutralEventName;
        protected Object neutralEventData;

        /**
         * Cached across show calls and rebuilt only when missing or bound to another activity, so
         * setters called after a show do not change a dialog that was already built.
         */
        protected AlertDialog dialog;

        protected boolean cancelable = false;

        /**
         * Milliseconds; at 0 or below the dialog is not dismissed automatically.
         */
        protected int autoDismissDelay = 0;

        /**
         * The argument is the message. The title is set separately.
         */
        public AlertBuilder(CharSequence message) {
            this.message = message;
        }

        /**
         * Each button is added only when its text is set; a Runnable takes precedence over an
         * event name, and with neither, the button only closes the dialog.
         */
        protected AlertDialog buildDialog(Activity activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (message != null) builder.setMessage(message);
            if (title != null) builder.setTitle(title);

            // The setPositive, setNegative and setNeutral setters clear the matching event fields,
            // so after a setter only its Runnable can fire.
            if (positiveText != null) {
                if (positiveAction != null) {
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            positiveAction.run();
                        }
                    });
                } else if (positiveEventName != null) {
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.post(positiveEventName, positiveEventData);
                        }
                    });
                } else {
                    builder.setPositiveButton(positiveText, null);
                }
            }

            if (negativeText != null) {
                if (negativeAction != null) {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            negativeAction.run();
                        }
                    });
                } else if (negativeEventName != null) {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.post(negativeEventName, negativeEventData);
                        }
                    });
                } else {
                    builder.setNegativeButton(negativeText, null);
                }
            }

            if (neutralText != null) {
                // The neutral branch shares one listener variable, which stays null when neither
                // an action nor an event name is set.
                DialogInterface.OnClickListener listener = null;
                if (neutralAction != null) {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            neutralAction.run();
                        }
                    };
                } else if (neutralEventName != null) {
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.post(neutralEventName, neutralEventData);
                        }
                    };
                }
                builder.setNeutralButton(neutralText, listener);
            }

            if (cancelable) {
                builder.setCancelable(false);
            }
            AlertDialog result = builder.create();
            if (cancelable) {
                result.setCanceledOnTouchOutside(false);
            }
            return result;
        }

        public AlertBuilder setTitleRes(int titleResId) {
            setTitle(App.getInstance().getText(titleResId));
            return this;
        }

        public AlertBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public AlertBuilder setNeutral(CharSequence text, Runnable action) {
            this.neutralText = text;
            this.neutralAction = action;
            this.neutralEventName = null;
            this.neutralEventData = null;
            return this;
        }

        public AlertBuilder setCancelable(boolean value) {
            this.cancelable = value;
            return this;
        }

        public AlertBuilder setNegative(CharSequence text, Runnable action) {
            this.negativeText = text;
            this.negativeAction = action;
            this.negativeEventName = null;
            this.negativeEventData = null;
            return this;
        }

        /**
         * Builds or reuses the dialog and shows it on the UI thread, then schedules this builder's
         * run to dismiss it when a delay is set.
         */
        public void show(final Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A dialog built for a previous activity would reference a window that may
                        // be gone, so it is rebuilt for the activity passed in.
                        if (dialog == null || dialog.getContext() != activity) {
                            dialog = buildDialog(activity);
                        }
                        dialog.show();
                        // Posted on the decor view, so the delayed dismiss runs on the UI thread
                        // and is dropped if the view is detached before then.
                        if (autoDismissDelay > 0) {
                            activity.getWindow().getDecorView().postDelayed(AlertBuilder.this, autoDismissDelay);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public AlertBuilder setPositive(CharSequence text, Runnable action) {
            this.positiveText = text;
            this.positiveAction = action;
            this.positiveEventName = null;
            this.positiveEventData = null;
            return this;
        }

        /**
         * Dismisses the current dialog; errors such as a null or already-closed dialog are
         * ignored.
         */
        @Override
        public void run() {
            try {
                dialog.dismiss();
            } catch (Throwable e) {

            }
        }
    }
}
