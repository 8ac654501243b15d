/*
 * Base activity for PDF reader screens. In onCreate it reads its settings from the launch intent
 * into fields that the getters expose, and it writes the same settings back onto each intent
 * passed to startActivity(Intent) or startActivityForResult(Intent, int), so a reader screen
 * opened from here inherits them. It also owns one indeterminate progress dialog and a lazily
 * built preview-mode dialog. It keeps a resumed flag in step with ActivityTracker and sends start
 * and stop broadcasts through GlobalAppMonitor. Fields and the keyboard helpers are only usable
 * after onCreate has run readIntentExtras and created the dialog and input manager.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.res.StringResourceIds;

import app.res.BoolResourceIds;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.uilib.ActivityTracker;

import java.io.File;
import java.util.Date;

import lib.permission.PermissionManager;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {

	private String pdfFilePath = null;
	private File pdfFile = null;
	/**
	 * Holds the PDF path itself when that path is a directory, otherwise its parent; for
	 * "/sdcard/a.pdf" it becomes "/sdcard".
	 */
	private File pdfDirectory = null;

	private ProgressDialog progressDialog;
	private InputMethodManager inputMethodManager;

	private String ppdUrlTemplate = null;
	private String pdfTitle;
	private String bookmarksPrefix;
	private File templateFile;
	private String customTemplatePath;
	private int startRawPageIdx = 0;
	/**
	 * A negative value means no page limit; hasPreviewMaxPages treats 0 as a limit.
	 */
	private int previewMaxPages = -1;
	private boolean landscape50Zoom = false;
	private boolean portrait50Zoom = true;
	private boolean hasMedia = false;
	private boolean sendPageByEmail = true;
	private boolean serverTextSearchEnabled = true;
	private boolean localTextSearchEnabled = true;
	private boolean portraitFitWidthOnly = false;
	/**
	 * Built on first request by getPreviewModeDialog and reused after that.
	 */
	private AlertDialog previewModeDialog = null;

	private int groupId = -1;
	private int issueId = -1;
	/**
	 * -1 stays in place when the launch intent has no matching extra.
	 */
	private int companyId = -1;
	private Date releaseDate = null;

	private boolean resumed = false;

	/**
	 * Subclasses may store a dialog here so that onDestroy dismisses it if it is still showing.
	 */
	protected AlertDialog activeDialog = null;

	/**
	 * These arrays come straight from the intent and are null when the extra is absent.
	 */
	protected int visiblePhysicalPages[];
	protected int visibleLogicalPages[];
	protected int visibleLogicalPageNumbers[];

	public int getIssueId() {
		return issueId;
	}

	public boolean isLandscape50Zoom() {
		return landscape50Zoom;
	}

	public boolean isPortrait50Zoom() {
		return portrait50Zoom;
	}


	public boolean isPortraitFitWidthOnly() {
		return portraitFitWidthOnly;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public boolean isSendPageByEmail() {
		return sendPageByEmail;
	}

	public String getPdfTitle() {
		return pdfTitle;
	}

	/**
	 * Creates the dialog once and returns it without showing it. Touching outside it does not
	 * close it, so a choice goes through onPreviewBuyClicked or onPreviewNoThanksClicked.
	 */
	public AlertDialog getPreviewModeDialog() {
		if (previewModeDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(StringResourceIds.pdfPreviewModePopupTitle);
			builder.setMessage(StringResourceIds.pdfPreviewModePopupMsg);
			builder.setNegativeButton(StringResourceIds.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onPreviewNoThanksClicked();
				}
			});
			builder.setPositiveButton(StringResourceIds.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onPreviewBuyClicked();

				}
			});
			previewModeDialog = builder.create();
			previewModeDialog.setCanceledOnTouchOutside(false);
		}
		return previewModeDialog;
	}

	/**
	 * Does nothing before onCreate has created the dialog, or when it is not showing.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	public boolean isLocalTextSearchEnabled() {
		return localTextSearchEnabled;
	}

	public boolean hasPpdUrlTemplate() {
		return ppdUrlTemplate != null;
	}

	public boolean hasPreviewMaxPages() {
		// With the default of -1 this returns false; with 0 or 5 it returns true.
		return previewMaxPages >= 0;
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * Reader screens open and close with transitions; a subclass may turn them off.
	 */
	public boolean shouldAnimate() {
		return true;
	}

	public boolean isServerTextSearchEnabled() {
		return serverTextSearchEnabled;
	}

	protected void onPreviewBuyClicked() {
		// By default, choosing to buy simply finishes the reader.
		closeActivity();
	}

	protected void onPreviewNoThanksClicked() {
	}

	/**
	 * Each lookup passes the field's current value as its default, so a missing extra keeps the
	 * initializer value. PDF_FILE_PATH must be present, because new File(null) throws
	 * NullPointerException.
	 */
	protected void readIntentExtras() {
		Intent intent = getIntent();
		pdfFilePath = intent.getStringExtra("PDF_FILE_PATH");
		pdfFile = new File(pdfFilePath);
		// isDirectory is false for a path that does not exist, so such a path is treated as a file
		// and its parent is used.
		pdfDirectory = pdfFile.isDirectory() ? pdfFile : pdfFile.getParentFile();
		ppdUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
		pdfTitle = intent.getStringExtra("PDF_TITLE");
		// A missing title becomes an empty string, so getPdfTitle does not return null.
		if (pdfTitle == null) {
			pdfTitle = "";
		}
		bookmarksPrefix = intent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		startRawPageIdx = intent.getIntExtra("PDF_START_RAW_PAGE_IDX", startRawPageIdx);
		previewMaxPages = intent.getIntExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		landscape50Zoom = intent.getBooleanExtra("pdfLandscape50zoom", landscape50Zoom);
		portrait50Zoom = intent.getBooleanExtra("pdfPortrait50zoom", portrait50Zoom);
		hasMedia = intent.getBooleanExtra("PDF_HAS_MEDIA", hasMedia);
		sendPageByEmail = intent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		serverTextSearchEnabled = intent.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearchEnabled);
		localTextSearchEnabled = intent.getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearchEnabled);
		// An explicit PORTRAIT_FIT_WIDTH_ONLY extra wins over the resource default;
		// writeExtrasToIntent always sets it, so screens opened from here keep this screen's
		// value.
		portraitFitWidthOnly = intent.hasExtra("PORTRAIT_FIT_WIDTH_ONLY") ? intent.getBooleanExtra("PORTRAIT_FIT_WIDTH_ONLY", false) : getResources().getBoolean(BoolResourceIds.pdfPortraitFitPageWidthOnly);
		groupId = intent.getIntExtra("PDF_GROUP_ID", groupId);
		issueId = intent.getIntExtra("PDF_ISSUE_ID", issueId);
		companyId = intent.getIntExtra("COMPANY_ID", companyId);
		// Long.MIN_VALUE marks an absent date, and releaseDate then stays null.
		long releaseTime = intent.getLongExtra("PDF_RELEASE_DATE", Long.MIN_VALUE);
		if (releaseTime != Long.MIN_VALUE) {
			releaseDate = new Date(releaseTime);
		}

		customTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");
		visiblePhysicalPages = intent.getIntArrayExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX");
		visibleLogicalPages = intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX");
		visibleLogicalPageNumbers = intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO");
	}

	protected boolean isPreviewAllowed() {
		return true;
	}

	/**
	 * A title or message of 0 is left off, and a button of 0 falls back to the platform OK label.
	 * The dialog is shown at once and returned so that the caller can keep or dismiss it.
	 */
	public AlertDialog showAlertDialog(int title, int message, int button, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (title != 0)
			builder.setTitle(title);

		if (message != 0)
			builder.setMessage(message);

		if (button == 0) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(button, listener);
		}

		AlertDialog dialog = builder.create();
		dialog.show();

		return dialog;
	}

	/**
	 * Acts only when the dialog exists and is not already showing, so a second call keeps the
	 * first message and listener. A message of 0 clears the text.
	 */
	public void showProgressDialog(int message, DialogInterface.OnCancelListener listener) {
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.setOnCancelListener(listener);
				progressDialog.setMessage(message == 0 ? null : getText(message));
				progressDialog.show();
			}
		}
	}

	/**
	 * Uses exactly the keys that readIntentExtras reads, so the receiving reader restores the same
	 * state; a key changed in one method must be changed in the other. The release date is skipped
	 * when null, so the receiver sees the Long.MIN_VALUE default and also leaves it null.
	 */
	protected void writeExtrasToIntent(Intent intent) {
		intent.putExtra("PDF_FILE_PATH", pdfFilePath);
		intent.putExtra("PDF_TITLE", pdfTitle);
		intent.putExtra("ppdUrlTemplate", ppdUrlTemplate);
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
		intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawPageIdx);
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		intent.putExtra("pdfLandscape50zoom", landscape50Zoom);
		intent.putExtra("pdfPortrait50zoom", portrait50Zoom);
		intent.putExtra("PDF_HAS_MEDIA", hasMedia);
		intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearchEnabled);
		intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearchEnabled);
		intent.putExtra("PORTRAIT_FIT_WIDTH_ONLY", portraitFitWidthOnly);
		intent.putExtra("PDF_GROUP_ID", groupId);
		intent.putExtra("PDF_ISSUE_ID", issueId);
		intent.putExtra("COMPANY_ID", companyId);
		if (releaseDate != null) {
			intent.putExtra("PDF_RELEASE_DATE", releaseDate.getTime());
		}

		intent.putExtra("pdfAVCustomTemplatePath", customTemplatePath);
		intent.putExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", visiblePhysicalPages);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", visibleLogicalPages);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", visibleLogicalPageNumbers);
	}

	/**
	 * Works like showProgressDialog but removes any earlier cancel listener.
	 */
	public void showProgressMessage(int msg) {
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(msg == 0 ? null : getText(msg));
				progressDialog.setOnCancelListener(null);
				progressDialog.show();
			}
		}
	}

	/**
	 * Needs inputMethodManager, which is only set in onCreate.
	 */
	public void hideKeyboard(View v) {
		inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	protected void closeActivity() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentExtras();
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Showing dialogs are dismissed here so that they do not outlive the activity's window.
		if (activeDialog != null && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// ActivityTracker may have no instance, so it is checked before each call.
		if (ActivityTracker.getInstance() != null) ActivityTracker.getInstance().onActivityPaused(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionManager handles the result first; the platform handler runs only when it
		// returns false.
		if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (ActivityTracker.getInstance() != null) ActivityTracker.getInstance().onActivityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the stop broadcast in onStop.
		GlobalAppMonitor.sendStartBroadcast(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.sendStopBroadcast(this);
	}

	/**
	 * Resolved once and then cached. A custom template path is used only when it exists on disk;
	 * otherwise PdfReader's HTML template directory is returned.
	 */
	public File getTemplateFile() {
		if (templateFile == null) {
			if (customTemplatePath != null) {
				templateFile = new File(customTemplatePath);
				if (!templateFile.exists()) {
					//fail safe
					templateFile = PdfReader.getHtmlTemplateDir();
				}
			} else {
				templateFile = PdfReader.getHtmlTemplateDir();
			}
		}
		return templateFile;
	}

	public int[] getVisibleLogicalPages() {
		return visibleLogicalPages;
	}

	public int[] getVisibleLogicalPageNumbers() {
		return visibleLogicalPageNumbers;
	}

	public int[] getVisiblePhysicalPages() {
		return visiblePhysicalPages;
	}

	public void showKeyboard(View v) {
		inputMethodManager.showSoftInput(v, 0);
	}

	@Override
	public void startActivity(Intent intent) {
		writeExtrasToIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		writeExtrasToIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}

	public String getPpdUrlTemplate() {
		return ppdUrlTemplate;
	}

	public String getBookmarksPrefix() {
		return bookmarksPrefix;
	}

	public File getPdfDirectory() {
		return pdfDirectory;
	}

	public File getPdfFile() {
		return pdfFile;
	}

	public String getPdfFilePath() {
		return pdfFilePath;
	}

	public int getGroupId() {
		return groupId;
	}

	public boolean hasMedia() {
		return hasMedia;
	}
}
