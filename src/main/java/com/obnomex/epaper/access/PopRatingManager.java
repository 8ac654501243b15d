/*
 * Counts foreground running time in a SharedPreferences counter and, once a pending threshold
 * passes, walks the user through a chain of dialogs: a start question, then either a
 * rate/remind/no dialog or a cancel dialog that can open a feedback email. onApplicationResume
 * must run first, because it binds the activity, fragment manager and preferences, loads the
 * thresholds, and resets all flags when the stored version code is below 371. It then starts a
 * worker thread if any flag is pending. That thread adds 5 s per tick while appResumed holds, and
 * stops itself before opening the start dialog. Each dialog listener clears flags and the counter,
 * sets the next flag, and may restart the thread.
 */
package com.obnomex.epaper.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.gui.DialogFactory;
import com.branetra.epaper.levz.R;

/**
 * A single-element enum, so every caller shares one instance and its fields act as process-wide
 * state, filled by onApplicationResume and the setters.
 */
public enum PopRatingManager
{
    INSTANCE;
    public static final String TAG = PopRatingManager.class.getSimpleName();
 
    /**
     * In milliseconds: 10 * 60 * 1000 = 600000, i.e. ten minutes. These statics are read by
     * showIfNeeded on the worker thread and replaced by restoreState and the set*Time methods.
     */
    private static int showThresholdMs = 10 * 60 * 1000;
    /**
     * Remind and skip start from the same 600000 ms; restoreState overwrites all three with stored
     * values, or with 600000 when nothing is stored.
     */
    private static int remindThresholdMs = showThresholdMs;
    private static int skipThresholdMs = remindThresholdMs;

    /**
     * Set by each show method as soon as it queues a dialog, and cleared only by the three
     * listeners; while it is set, showIfNeeded opens nothing.
     */
    private static boolean popupShowing = false;
    /**
     * Set by onApplicationResume and cleared by onApplicationPause; the worker loop exits at its
     * next wake once this is false.
     */
    private static boolean appResumed = false;

    /**
     * Restored from the "spFeedbackMailAddress" key on resume, and used as the EXTRA_EMAIL
     * recipient.
     */
    private String feedbackEmail = "";

    /**
     * The device and app strings start empty, and their setters ignore null, so sendFeedbackEmail
     * always formats non-null values.
     */
    private String appIdInfo = "";
    private String deviceId = "";

    private String appVersion = "";
    private String osVersion = "";
    private String deviceName = "";
    private String freeStorage = "";

    /**
     * Both come from the latest onApplicationResume; the show methods and launchers return or fail
     * quietly while they are null.
     */
    private AppCompatActivity activity;
    private androidx.fragment.app.FragmentManager fragmentManager;

    private SharedPreferences preferences;
    /**
     * Holds at most the most recent worker; startRatingThread interrupts the previous one before
     * creating another.
     */
    private Thread ratingThread;
    /**
     * Each tick adds 5000 ms to the stored counter. Example: from 0, tick 120 reaches 600000,
     * which is not above the default threshold, so the start dialog appears on tick 121 at 605000.
     * The counter lives in preferences, so time keeps adding up across pauses and restarts until a
     * listener resets it.
     */
    private final Runnable ratingRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                Log.d(TAG, "mRatingRunnable, run() START");
                while(true)
                {
                    // The thread sleeps before adding, so the first increment lands 5 s after
                    // start. An interrupt during the sleep throws InterruptedException, which is
                    // caught below and ends the thread.
                    Thread.sleep(5000L);
                    if (null != preferences && appResumed)
                    {
                        // update elapsed time
                        long timeRunning = preferences.getLong("spTimeRunningStart", 0);
                        timeRunning += 5000L;

                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("spTimeRunningStart", timeRunning);
                        // commit blocks until written, which here happens on the worker thread.
                        editor.commit();

                        Log.d(TAG, "mRatingRunnable, current app running time = " + timeRunning);
                        // showIfNeeded may call stopRatingThread, which interrupts this same
                        // thread; the next sleep then throws and the loop ends.
                        showIfNeeded();
                        continue;
                    }
                    break; // paused or no preferences, exit
                }
                Log.d(TAG, "mRatingRunnable, run() END");
            }
            catch(Exception ex)
            {
                Log.d(TAG, "mRatingRunnable, run() ex:\n" + ex);
            }
        }
    };

    /**
     * Every button clears spNeedToShow and the counter, so the start dialog returns only through a
     * remind flag or a resetState. Yes leads to the rating dialog and No leads to the cancel
     * dialog. The worker thread stays stopped here.
     */
    private final DialogInterface.OnClickListener startDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            if (null != preferences) // reset
            {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("spNeedToShow", false);
                editor.putLong("spTimeRunningStart", 0L);
                editor.commit();
            }

            popupShowing = false;
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    showRatingPopup();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismissDialog(dialog);
                    showCancelPopup();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    break;
            }
        }
    };

    /**
     * All buttons first clear both remind flags and the counter. Rate opens the store and returns
     * without restarting the thread. No sets the skip flag and Remind sets the remind flag. Both
     * then restart the thread, so the counter climbs from 0 toward that flag's threshold, and on
     * passing it showIfNeeded reopens the start dialog.
     */
    private final DialogInterface.OnClickListener ratingDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            if (null != preferences) // reset
            {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("spNeedToRemind", false);
                editor.putBoolean("spNeedToRemindAfterSkip", false);
                editor.putLong("spTimeRunningStart", 0L);
                editor.commit();
            }

            popupShowing = false;
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    launchRateApp();
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (null != preferences)
                    {
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("spNeedToRemindAfterSkip", true);
                        editor.commit();
                    }
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    if (null != preferences)
                    {
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("spNeedToRemind", true);
                        editor.commit();
                    }
                    break;
                // Any other button value returns here without dismissing the dialog or restarting
                // the thread.
                default:
                    return;
            }
            // The negative and neutral cases reach this dismissal and restart, because their cases
            // break rather than return.
            dismissDialog(dialog);
            startRatingThread();
        }
    };

    /**
     * Every button sets spRatingDisabled, so shouldShowRating returns false and resume no longer
     * starts the thread. Only a resetState from checkAppVersion clears it. The positive button
     * also opens the feedback mail.
     */
    private final DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            popupShowing = false;
            if (null != preferences)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("spRatingDisabled", true);
                editor.commit();
            }
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    launchFeedbackMail();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismissDialog(dialog);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    break;
            }
        }
    };

    private void dismissDialog(final DialogInterface dialog)
    {
        if(null == dialog) return;
        dialog.dismiss();
    }

    /**
     * A missing key reads as -1, so on first run -1 < 371 and state is reset; this is what first
     * sets spNeedToShow and the other flags. A stored 370 also resets, while a stored 371 leaves
     * state untouched. The thresholds are not affected.
     */
    private void checkAppVersion()
    {
        Log.d(TAG, "checkAppUpdate()");
        if(null == preferences) return;
        final int previousAppVersion = preferences.getInt("spAppVersion", -1);
        Log.d(TAG, "previousAppVersion = " + previousAppVersion);
        final int currentAppVersion = 371;
        Log.d(TAG, "currentAppVersion = " + currentAppVersion);
        if(previousAppVersion < currentAppVersion)
        {
            preferences.edit().putInt("spAppVersion", currentAppVersion).commit();
            resetState();
        }
    }

    /**
     * Does nothing without an activity. Any exception from building or sending the mail intent is
     * only logged.
     */
    private void launchFeedbackMail()
    {
        Log.d(TAG, "launchMailFeedback()");
        if(null == activity) return;
        try
        {
            sendFeedbackEmail();
        }
        catch(Exception ex)
        {
            Log.d(TAG, "launchMailFeedback(), ex " + ex);
        }
    }

    private void sendFeedbackEmail() {
        // The resource string receives six arguments in this order. String.format throws if the
        // string refers to more than six, and ignores any extra ones. Html.fromHtml then turns the
        // HTML into plain text for EXTRA_TEXT.
        final String emailBody = String.format(activity.getString(R.string.feedback_email_content_start), appVersion, osVersion, deviceName, appIdInfo, deviceId, freeStorage);
        final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setType("text/html");
        mailIntent.setData(Uri.parse("mailto:"));
        if (null != feedbackEmail) {
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        }
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject, activity.getString(R.string.app_name)));
        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody).toString());
        try {
            activity.startActivity(mailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            DialogFactory.AlertBuilder alertBuilder = BaseApp.getInstance().getGuiManager().createDialog(R.string.no_email);
            alertBuilder.setNegative(activity.getString(R.string.ok), null);
            alertBuilder.show(activity);
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, the same page is opened through the
     * web store URL. Any other failure, including a second ActivityNotFoundException or a null
     * activity, is only logged.
     */
    private void launchRateApp()
    {
        Log.d(TAG, "launchRateTheApp()");
        try
        {
            final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen out of the history once the user leaves it.
            // NEW_DOCUMENT together with MULTIPLE_TASK opens it in its own task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try
            {
                activity.startActivity(goToMarket);
            }
            catch(ActivityNotFoundException ex)
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        }
        catch(Exception ex)
        {
            Log.d(TAG, "launchRateTheApp(), ex " + ex);
        }
    }

    /**
     * Writes the initial state of the chain: enabled, counter at 0, only the first-show flag
     * pending.
     */
    private void resetState()
    {
        Log.d(TAG, "resetManagerState()");
        if(null == preferences) return;
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("spRatingDisabled", false);
        editor.putLong("spTimeRunningStart", 0L);
        editor.putBoolean("spNeedToShow", true);
        editor.putBoolean("spNeedToRemindAfterSkip", false);
        editor.putBoolean("spNeedToRemind", false);
        editor.commit();
    }

    /**
     * Each key read here must match the key its setter writes: "spSowTime" is the one setShowTime
     * uses. A setter called before the first resume is overwritten here by the stored value or the
     * 600000 default.
     */
    private void restoreState()
    {
        Log.d(TAG, "restoreManagerState()");
        if(null == preferences) return;

        showThresholdMs = preferences.getInt("spSowTime", 10*60*1000);
        remindThresholdMs = preferences.getInt("spRemindTime", 10*60*1000);
        skipThresholdMs = preferences.getInt("spSkipTime", 10*60*1000);
        feedbackEmail = preferences.getString("spFeedbackMailAddress", "");

        Log.d(TAG, "feedback email address = " + feedbackEmail);
        Log.d(TAG, "SHOW_THRESHOLD = " + showThresholdMs + " [ms]");
        Log.d(TAG, "REMIND_THRESHOLD = " + remindThresholdMs + " [ms]");
        Log.d(TAG, "SKIP_THRESHOLD = " + skipThresholdMs + " [ms]");
    }

    /**
     * Built and shown on the UI thread. popupShowing is set right away on the calling thread,
     * before the dialog actually appears. Since the dialog is not cancelable, only a button can
     * clear the flag.
     */
    private void showCancelPopup()
    {
        Log.d(TAG, "showCancelPopupImpl()");
        if(null == activity || null == fragmentManager) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Resources resources = activity.getResources();
                final RatingDialog dialog = RatingDialog.newInstance(cancelDialogListener);
                dialog.setTitle(resources.getString(R.string.ratingDialog3Title));
                dialog.setMessage(resources.getString(R.string.ratingDialog3Msg));
                dialog.setPositiveText(resources.getString(R.string.ratingDialog3ConfirmBtn));
                dialog.setNegativeText(resources.getString(R.string.ratingDialog3CancelBtn));
                dialog.setCancelable2(false);
                dialog.show(fragmentManager, "cancelDialog");
            }
        });
        popupShowing = true;
    }

    // shows the start popup once the running time passes a pending threshold
    private void showIfNeeded()
    {
        // Only the worker loop calls this method, after checking that preferences is non-null.
        final boolean needToShow = preferences.getBoolean("spNeedToShow", true);
        final long timeRunning = preferences.getLong("spTimeRunningStart", 0);

        // Each nested test passes through to the start dialog only when no popup is up, its flag
        // is set, and the time is strictly above its own threshold. Example: show flag off, remind
        // flag on, remind threshold 300000, time 305000, so the second test fails and the start
        // dialog opens.
        if(popupShowing || !needToShow || timeRunning <= showThresholdMs)
        {
            final boolean needToRemind = preferences.getBoolean("spNeedToRemind", false);
            if(popupShowing || !needToRemind || timeRunning <= remindThresholdMs)
            {
                final boolean needToRemindAfterSkip = preferences.getBoolean("spNeedToRemindAfterSkip", false);
                if(popupShowing || !needToRemindAfterSkip || timeRunning <= skipThresholdMs)
                {
                    return;
                }
            }
        }

        // Stops counting while a dialog is open; the listeners decide whether counting starts
        // again.
        stopRatingThread();

        showStartPopup();
    }

    /**
     * Positive rates, neutral reminds later and negative declines, and all three go to
     * ratingDialogListener.
     */
    private void showRatingPopup()
    {
        Log.d(TAG, "showRatingPopupImpl()");
        if(null == activity || null == fragmentManager) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Resources resources = activity.getResources();
                final RatingDialog dialog = RatingDialog.newInstance(ratingDialogListener);
                dialog.setTitle(resources.getString(R.string.ratingDialog2Title));
                dialog.setMessage(resources.getString(R.string.ratingDialog2Msg));
                dialog.setPositiveText(resources.getString(R.string.ratingDialogRateBtnLabel));
                dialog.setNeutralText(resources.getString(R.string.ratingDialogRemindBtnLabel));
                dialog.setNegativeText(resources.getString(R.string.ratingDialogNoBtnLabel));
                dialog.setCancelable2(false);
                dialog.show(fragmentManager, "ratingDialog");
            }
        });
        popupShowing = true;
    }

    /**
     * Shows only a message, from the title string, with Yes and No buttons.
     */
    private void showStartPopup()
    {
        Log.d(TAG, "showStartPopupImpl()");
        if(null == activity || null == fragmentManager) return;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Resources resources = activity.getResources();
                final RatingDialog dialog = RatingDialog.newInstance(startDialogListener);
                dialog.setMessage(resources.getString(R.string.ratingDialog1Title));
                dialog.setPositiveText(resources.getString(R.string.ratingDialogYes));
                dialog.setNegativeText(resources.getString(R.string.ratingDialogNO));
                dialog.setCancelable2(false);
                dialog.show(fragmentManager, "startDialog");
            }
        });
        popupShowing = true;
    }

    /**
     * Interrupts any earlier worker first. That worker ends at its next sleep, so in steady state
     * only the new thread adds to the counter.
     */
    private void startRatingThread()
    {
        Log.d(TAG, "startRatingThread()");

        stopRatingThread();

        try
        {
            ratingThread = new Thread(ratingRunnable);
            ratingThread.start();
        }
        catch(Exception ex)
        {
            Log.d(TAG, "startRatingThread(), ex:\n" + ex);
        }
    }

    private void stopRatingThread()
    {
        Log.d(TAG, "stopRatingThread()");

        // A null reference means nothing is running. Clearing it after the interrupt lets the next
        // start create a fresh thread.
        if(null == ratingThread) return;

        try
        {
            ratingThread.interrupt();
            ratingThread = null;
        }
        catch(Exception ex)
        {
            Log.d(TAG, "stopRatingThread(), ex:\n" + ex);
        }
    }

    /**
     * Besides interrupting the worker, clearing appResumed makes a loop that misses the interrupt
     * exit at its next wake.
     */
    public void onApplicationPause(final AppCompatActivity activity)
    {
        Log.d(TAG, "onApplicationPause()");
        stopRatingThread();
        appResumed = false;
    }

    /**
     * Like the other info setters, null is ignored and the previous value is kept.
     */
    public void setDeviceName(final String value)
    {
        if(null == value) return;
        deviceName = value;
    }

    /**
     * Needs preferences, so it works only after onApplicationResume has run. A disabled rating
     * wins over any pending flag.
     */
    public boolean shouldShowRating()
    {
        // spNeedToShow defaults to true, so a preferences file without that key counts as pending.
        if (preferences.getBoolean("spRatingDisabled", false)) return false;
        else if(preferences.getBoolean("spNeedToShow", true)) return true;
        else if(preferences.getBoolean("spNeedToRemind", false)) return true;
        else if(preferences.getBoolean("spNeedToRemindAfterSkip", false)) return true;
        return false;
    }

    public void onApplicationResume(final AppCompatActivity activity)
    {
        Log.d(TAG, "onApplicationResume()");
        // appResumed is set before the null check, so it is true even when no activity is bound.
        appResumed = true;

        long startApp = System.currentTimeMillis();

        this.activity = activity;
        if(null == this.activity) return;

        fragmentManager = activity.getSupportFragmentManager();

        preferences = activity.getSharedPreferences("spPopRatingManager", Activity.MODE_MULTI_PROCESS);

        // restoreState runs before checkAppVersion, so a version reset changes only the flags and
        // counter, never the loaded thresholds.
        restoreState();

        checkAppVersion();

        // Each resume with a pending flag starts a new worker, which continues from the stored
        // counter.
        if(shouldShowRating()) startRatingThread();
    }

    public void setOsVersion(final String value)
    {
        if(null == value) return;
        osVersion = value;
    }

    public void setAppIdInfo(final String value)
    {
        if(null == value) return;
        appIdInfo = value;
    }

    public void setLegacyValue(final String value)
    {

    }

    public void setAppVersion(final String value)
    {
        if(null == value) return;
        appVersion = value;
    }

    public void setDeviceId(final String value)
    {
        if(null == value) return;
        deviceId = value;
    }

    /**
     * Null or empty input keeps the current address. Without preferences the address is not
     * stored, and the next resume replaces it with the stored value, or with empty if there is
     * none.
     */
    public void setFeedbackEmail(final String address)
    {
        Log.d(TAG, "setFeedbackMailAddress() = " + address);
        if(null == address || address.isEmpty()) return;
        this.feedbackEmail = address;
        if(null == preferences) return;
        preferences.edit().putString("spFeedbackMailAddress", feedbackEmail).commit();
    }

    public void setFreeStorage(final String value)
    {
        if(null == value) return;
        freeStorage = value;
    }

    /**
     * Takes minutes as a string: "5" gives 5 * 60 * 1000 = 300000 ms. Null or empty copies the
     * current show threshold without storing it. Non-numeric text throws NumberFormatException,
     * and values above 35791 minutes overflow int.
     */
    public void setRemindTime(final String showTime)
    {
        Log.d(TAG, "setRemindThresholdTime(), showTime = " + showTime + " [m]");
        if(null == showTime || showTime.isEmpty())
        {
            remindThresholdMs = showThresholdMs;
            return;
        }
        remindThresholdMs = Integer.parseInt(showTime) * 60 * 1000;
        if(null != preferences) preferences.edit().putInt("spRemindTime", remindThresholdMs).commit();
    }

    /**
     * Unlike the remind and skip setters, this one has no guard: null or empty input throws
     * NumberFormatException from parseInt.
     */
    public void setShowTime(final String showTime)
    {
        Log.d(TAG, "setShowThresholdTime(), showTime = " + showTime + " [m]");
        showThresholdMs = Integer.parseInt(showTime) * 60 * 1000;
        if(null != preferences) preferences.edit().putInt("spSowTime", showThresholdMs).commit();
    }

    /**
     * Same minutes rule as setRemindTime: "3" gives 180000 ms, and null or empty falls back to the
     * show threshold without storing it.
     */
    public void setSkipTime(final String showTime)
    {
        Log.d(TAG, "setSkipThresholdTime(), showTime = " + showTime + " [m]");
        if(null == showTime || showTime.isEmpty())
        {
            skipThresholdMs = showThresholdMs;
            return;
        }
        skipThresholdMs = Integer.parseInt(showTime) * 60 * 1000;
        if(null != preferences) preferences.edit().putInt("spSkipTime", skipThresholdMs).commit();
    }

    /**
     * Holds texts and a single listener, which onCreateDialog attaches to every button that has a
     * text; the listener tells the buttons apart by the which argument. A null text leaves out
     * that button, the message or the title.
     */
    public static class RatingDialog extends androidx.fragment.app.DialogFragment
    {
        private boolean cancelable = true;
        private DialogInterface.OnClickListener listener;
        private String title = null;
        private String message = null;
        private String positiveText = null, neutralText = null, negativeText = null;

        public static RatingDialog newInstance(final DialogInterface.OnClickListener listener) {
            RatingDialog instance = new RatingDialog();
            instance.listener = listener;
            // Kept across the activity's recreation, so the dialog comes back with its listener
            // and texts.
            instance.setRetainInstance(true);
            return instance;
        }

        public void setMessage(final String message) {
            this.message = message;
        }

        public void setNegativeText(final String text) {
            this.negativeText = text;
        }

        public void setNeutralText(final String text) {
            this.neutralText = text;
        }

        public void setPositiveText(final String text) {
            this.positiveText = text;
        }

        /**
         * The value is only stored here; onStart applies it to the dialog built by onCreateDialog,
         * so it must be set before show.
         */
        public void setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (null != positiveText) builder.setPositiveButton(positiveText, listener);
            if (null != negativeText) builder.setNegativeButton(negativeText, listener);
            if (null != neutralText) builder.setNeutralButton(neutralText, listener);

            if (null != message) builder.setMessage(message);
            if (null != title) builder.setTitle(title);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            getDialog().setCancelable(cancelable);
        }
    }
}
