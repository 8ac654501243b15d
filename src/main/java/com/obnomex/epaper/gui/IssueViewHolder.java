/*
 * Binds one issue (a merged PdfDocument) to a list row: date and region text, the cover image,
 * badges, buy and download buttons, and download progress. bind resolves the merged document and
 * its ZipDirectory download task, fills in the texts, starts the cover load only when the bound
 * issue changed, and ends in refreshState, which sets every visibility from entitlement and the
 * task's state. The holder listens on the EventBus for access updates, removal of download
 * directories, and per-issue updates keyed by the encoded id; these swap the task and refresh the
 * row. Subclasses supply the fragment, the date text and the handling of content clicks.
 */
package com.obnomex.epaper.gui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentMerge;
import com.obnomex.util.ByteFormat;
import com.obnomex.util.download.ZipDirectory;
import com.branetra.epaper.levz.R;

/**
 * Also listens to Glide so that the cover progress indicator is hidden whether the image loads or
 * fails.
 */
public abstract class IssueViewHolder extends RecyclerView.ViewHolder implements RequestListener<String, GlideDrawable>, EventReceiver, View.OnClickListener {

    /**
     * Text between a pair of these markers is shown in bold by applyBold.
     */
    private final static String boldMarker = "$b$";

    protected PdfDocumentMerge edition;

    protected TextView dateText;
    protected TextView regionText;
    protected ImageView coverImage;
    protected View coverProgress;
    protected View updatedBadge;
    protected View earlyBadge;
    protected TextView downloadedSizeText;
    protected View downloadContainer;
    protected ProgressBar downloadProgress;
    protected View cancelButton;
    protected View buyButton;
    protected View downloadButton;

    /**
     * Set in bind to the bound issue's encoded id; events posted under this name carry a
     * replacement ZipDirectory.
     */
    private String updateEventName;

    /**
     * Null only when no issue is bound; refreshState reads it whenever an issue is bound.
     */
    protected ZipDirectory downloadTask;

    /**
     * Each optional view is looked up by id and may be absent from a layout, so every later use
     * checks it for null, except coverImage and coverProgress.
     */
    public IssueViewHolder(View view) {
        super(view);
        // The row handles clicks only if the layout marks it clickable; such clicks go to
        // onContentClick.
        if (view.isClickable()) view.setOnClickListener(this);

        dateText = view.findViewById(R.id.issue_dateTextView);
        regionText = view.findViewById(R.id.issue_regionTextView);
        coverImage = view.findViewById(R.id.issue_coverImageView);
        if (coverImage != null && coverImage.isClickable()) coverImage.setOnClickListener(this);
        coverProgress = view.findViewById(R.id.issue_coverProgressBar);
        updatedBadge = view.findViewById(R.id.issue_updatedEdition);
        earlyBadge = view.findViewById(R.id.issue_earlyEdition);
        downloadedSizeText = view.findViewById(R.id.issue_downloadedSizeTextView);
        downloadContainer = view.findViewById(R.id.issue_downloadView);
        downloadProgress = view.findViewById(R.id.issue_downloadProgressBar);
        cancelButton = view.findViewById(R.id.issue_downloadCancelButton);
        if (cancelButton != null) cancelButton.setOnClickListener(this);
        buyButton = view.findViewById(R.id.issue_buyButton);
        if (buyButton != null) buyButton.setOnClickListener(this);
        downloadButton = view.findViewById(R.id.issue_downloadButton);
        if (downloadButton != null) downloadButton.setOnClickListener(this);

        // Registered once per holder, while the per-issue event name is registered on every bind.
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evZipDirRemoved", this);
    }

    public PdfDocument getEdition() {
        return edition;
    }
    protected abstract Fragment getFragment();

    /**
     * Sets every visibility from two inputs: whether the purchase store entitles the issue, and
     * the download task's state, for which 0, 1, 2 and 3 are distinguished.
     */
    protected void refreshState() {
        if (edition != null) {
            int state = downloadTask.getState();
            boolean purchased = App.getInstance().getPurchaseStore().isEntitled(edition);

            if (downloadedSizeText != null) {
                // The downloaded size is shown only for an entitled issue whose task is in state
                // 3.
                if (purchased && state == 3) downloadedSizeText.setVisibility(View.VISIBLE);
                else downloadedSizeText.setVisibility(View.INVISIBLE);
            }

            if (buyButton != null) {
                if (purchased) buyButton.setVisibility(View.GONE);
                else buyButton.setVisibility(View.VISIBLE);
            }
            if (downloadButton != null) {
                // Download is offered only for an entitled issue whose task is in state 0; in any
                // other case it is removed from layout.
                if (purchased == false || state != 0) downloadButton.setVisibility(View.GONE);
                else downloadButton.setVisibility(View.VISIBLE);
            }

            if (updatedBadge != null) {
                if (edition.hasChanges()) updatedBadge.setVisibility(View.VISIBLE);
                else updatedBadge.setVisibility(View.INVISIBLE);
            }
            if (earlyBadge != null) {
                if (BaseApp.getInstance().getContentManager().isRestricted(edition)) earlyBadge.setVisibility(View.VISIBLE);
                else earlyBadge.setVisibility(View.INVISIBLE);
            }

            // In states 1 and 2 the progress bar is filled by the task's value scaled to the bar's
            // maximum; otherwise the bar is reset to 0.
            if (state == 1 || state == 2) {
                if (downloadContainer != null) downloadContainer.setVisibility(View.VISIBLE);
                if (downloadProgress != null) downloadProgress.setProgress(downloadTask.scaleValue(downloadProgress.getMax()));
            } else {
                if (downloadContainer != null) downloadContainer.setVisibility(View.INVISIBLE);
                if (downloadProgress != null) downloadProgress.setProgress(0);
            }
        }else {
            if (updatedBadge != null) updatedBadge.setVisibility(View.INVISIBLE);
            if (downloadContainer != null) downloadContainer.setVisibility(View.INVISIBLE);
            if (downloadProgress != null) downloadProgress.setProgress(0);
            if (earlyBadge != null) earlyBadge.setVisibility(View.INVISIBLE);
            if (downloadedSizeText != null) downloadedSizeText.setVisibility(View.INVISIBLE);
            if (buyButton != null) buyButton.setVisibility(View.GONE);
            if (downloadButton != null) downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removes each pair of markers and bolds the text between them, e.g. "a$b$bc$b$d" becomes
     * "abcd" with "bc" bold. If a closing marker is missing, indexOf returns -1, the replace
     * throws, and the text is returned with that opening marker removed and no bold added.
     */
    protected CharSequence applyBold(String text) {
        SpannableStringBuilder value = new SpannableStringBuilder(text != null ? text : "");
        try {
            // The search runs again after every change because each removal shifts the later
            // indexes.
            for (int ms = value.toString().indexOf(boldMarker); ms != -1; ms = value.toString().indexOf(boldMarker)) {
                // a span instance can only be attached once, so each marked part needs its own
                StyleSpan span = new StyleSpan(Typeface.BOLD);
                value.replace(ms, ms + boldMarker.length(), "");

                // Searched after the opening marker is gone, so me is already an index into the
                // shortened text and directly marks the end of the bold range.
                int me = value.toString().indexOf(boldMarker);
                value.replace(me, me + boldMarker.length(), "");

                value.setSpan(span, ms, me, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {

            e.printStackTrace();
        }
        return value;
    }
    public abstract void onContentClick(View view);
    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
        // Returning false lets Glide set the loaded image on the target itself.
        coverProgress.setVisibility(View.GONE);
        return false;
    }

    /**
     * The result is passed to getCoverUrl in bind; this default passes false.
     */
    protected boolean canOpen(PdfDocument edition) {
        return false;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        // Returning false lets Glide still apply its error handling, such as showing the error
        // placeholder.
        coverProgress.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onEvent(String eventName, Object data) {
        // Events are handled only while the fragment is added and has an activity; otherwise false
        // is returned and the row is left unchanged.
        if (eventName != null && getFragment()!=null && getFragment().getActivity() != null && getFragment().isAdded()) {
            try {
                // The access update only needs the row to be refreshed, so this branch is empty
                // and falls through to refreshState.
                if (eventName.equals("evDocAccessUpdated")) {
                    // only the visible state needs refreshing
                } else if (downloadTask != null && eventName.equals("evZipDirRemoved") && (data instanceof ZipDirectory) && ((ZipDirectory)data).getId() == downloadTask.getId()) {
                    // Runs when the removed directory has the same id as this row's task: the
                    // issue is merged again and a fresh download client is fetched.
                    edition = App.getInstance().getEntitlementStore().getMerged(edition);
                    downloadTask = App.getInstance().getDownloadClient(edition);
                } else {
                    // An event under this issue's id replaces the task with the posted
                    // ZipDirectory; any other event returns true without a refresh.
                    if (eventName.equals(updateEventName)) downloadTask = (ZipDirectory) data;
                    else return true;
                }
                // Runs for all three handled events, so changes to texts are not shown here; only
                // visibility and progress follow.
                refreshState();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    protected abstract String getDateText(PdfDocument edition);

    protected String formatDownloadedSize(PdfDocument edition) {
        // Formats the PDF size with ByteFormat into the fragment's size string; the fragment must
        // be attached, or getString fails.
        return getFragment().getString(R.string.issue_downloaded_size_format, ByteFormat.format(edition.getPdfSize()));
    }
    protected String getRegionText(PdfDocument edition) {
        return edition.getGroup().getName();
    }

    public void bind(PdfDocument edition) {
        // A document that is already merged is used as given; anything else is merged through the
        // entitlement store, which may return null.
        PdfDocumentMerge merged = ((edition instanceof PdfDocumentMerge) ? (PdfDocumentMerge)edition : App.getInstance().getEntitlementStore().getMerged(edition));
        // The cover is reloaded only when the row had no issue, when the new merge is null, or
        // when the new merge differs from the old one; rebinding an equal issue keeps the current
        // image.
        boolean isNew = (merged != null && this.edition != null) ? this.edition.equals(merged) == false : true;
        this.edition = merged;
        if (this.edition != null) {
            // Each bind registers the holder under the issue's encoded id, so the per-issue update
            // in onEvent can swap the task.
            updateEventName = this.edition.getEncodedId();
            EventBus.register(updateEventName, this);

            // Fetched again on every bind so that refreshState reads the current task even when
            // the issue did not change.
            downloadTask = App.getInstance().getDownloadClient(this.edition);
            if (dateText != null) dateText.setText(applyBold(getDateText(this.edition)));
            if (regionText != null) regionText.setText(applyBold(getRegionText(this.edition)));
            if (downloadedSizeText != null) downloadedSizeText.setText(applyBold(formatDownloadedSize(this.edition)));

            // The old image is cleared first so that a recycled row does not show another issue's
            // cover while the new one loads.
            if (isNew) {
                coverImage.setImageDrawable(null);
                coverImage.requestLayout();

                // canOpen chooses which cover URL variant is requested.
                String url = this.edition.getCoverUrl(canOpen(this.edition));
                if (url != null && url.length() > 0 && getFragment() != null && getFragment().isAdded()) {
                    coverProgress.setVisibility(View.VISIBLE);
                    if (getFragment() != null && getFragment().getActivity() != null && getFragment().isAdded()) {
                        try {
                            // Loading is tied to the fragment, so Glide stops the request when the
                            // fragment's lifecycle ends.
                            DrawableRequestBuilder b = com.bumptech.glide.Glide.with(getFragment()).load(url);
                            b.listener(this);
                            // Using the URL as the signature keys the cache entries by URL, so a
                            // new URL always loads fresh.
                            b.signature(new com.bumptech.glide.signature.StringSignature(url));
                            // Caches both the downloaded source and the resized result on disk.
                            b.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                            b.placeholder(R.drawable.empty_cover);
                            b.into(coverImage);
                        } catch(Throwable e) {
                            coverImage.setImageDrawable(null);
                            coverImage.requestLayout();
                            coverProgress.setVisibility(View.GONE);
                        }
                    }
                } else {
                    coverProgress.setVisibility(View.GONE);
                }
            }
        } else {
            downloadTask = null;
            if (dateText != null) dateText.setText(null);
            if (regionText != null) regionText.setText(null);
            if (downloadedSizeText != null) downloadedSizeText.setText(null);

            coverImage.setImageDrawable(null);
            coverImage.requestLayout();
            // With no issue the progress indicator stays visible over an empty cover.
            coverProgress.setVisibility(View.VISIBLE);
        }
        refreshState();
    }

    @Override
    public void onClick(View view) {
        // The cancel button stops the download session and hides the progress container at once,
        // without waiting for a state event; every other click, including the cover and the buy
        // and download buttons, goes to onContentClick.
        if (view == cancelButton) {
            downloadTask.openSession(true).stop();
            downloadContainer.setVisibility(View.INVISIBLE);
        } else {
            onContentClick(view);
        }
    }
}
