/*
 * Base activity that opens issues in a PDF or HTML reader and shows the app's message dialogs. It
 * keeps every resumed instance on a shared static stack and reports the top one to App as the
 * current activity. onCreate sets up the input method manager, loading dialog and storage watcher.
 * onResume pushes the instance on the stack, and onStop and onDestroy take it off. Reader intents
 * are built from the issue's group properties and from local and cloud last-read positions. Hello,
 * update, end-of-life and in-app dialogs are built from the app state as fragments with argument
 * bundles. Init, network and update dialogs can set exitOnDestroy, which makes onDestroy end the
 * whole process.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import lib.billing.BillingLibrary;
import lib.permission.PermissionManager;
import app.res.ArrayResourceIds;
import app.res.LayoutResources;
import app.res.StringResourceIds;
import app.lib.res.StyleResourceIds;
import app.deeplink.DeeplinkHandler;
import app.deeplink.DeeplinkRouter;

import com.obnomex.html.HtmlReader;
import com.obnomex.html.HtmlReader.HtmlReaderIntentBuilder;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cloud.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.p4p.messaging.PushMessageManager;
import com.obnomex.p4p.model.MessageQueue;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentMerge;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.EntitlementStore.PendingPurchase;
import com.obnomex.p4p.model.EntitlementStore.PurchaseRecord;
import com.obnomex.p4p.model.EntitlementStore.SubscriptionRecord;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.ActivityTracker;
import com.obnomex.uilib.UiDialogFragment;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.ui.ActivityTask;
import com.obnomex.util.ui.LoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements App.StateListener, LoadingListener {

	/**
	 * Shared by all instances; the top entry is the instance handed to App.setActivity. onResume
	 * removes before pushing, so an instance appears at most once.
	 */
	private static final Stack<P4PActivity> activityStack = new Stack<P4PActivity>();
	/**
	 * True means the loaded-from-cache message is still due; showOfflineMode shows it once and
	 * then sets this false, so later calls skip it.
	 */
	protected static boolean cacheMessageShown = true;
	/**
	 * Set by App once an init has loaded the state online.
	 */
	static boolean appInitOnline = false;
	
	/**
	 * Set in onCreate; hideKeyboard dereferences it, so it must not be called before onCreate.
	 */
	private InputMethodManager inputMethodManager;
	private boolean resumed = false;
	/**
	 * Created in onCreate; the loading callbacks return early while it is still null.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Read by the update options dialog's click listener as the issue to update or open.
	 */
	private PdfDocument selectedIssue;
	/**
	 * Dismissed in onDestroy if it is still showing, so the dialog is not left attached to a
	 * destroyed window.
	 */
	protected AlertDialog pendingDialog = null;
	/**
	 * Holds the in-app dialog only when it was shown as a standalone dialog, so
	 * layoutShowNewInappMessages can dismiss it before showing a new one.
	 */
	protected UiDialogFragment inappDialog = null;
	/**
	 * When non-null, the update options dialog forwards its choice to this fragment instead of the
	 * activity's default handling; the listener clears it after either option.
	 */
	private P4PFragment updateHandler;
	/**
	 * Passed unchanged with selectedIssue to whichever handler the update options dialog picks.
	 */
	private Object updateExtra;
	/**
	 * Created in onCreate, started in onStart and stopped in onStop.
	 */
	protected StorageManager.UnmountedWatcher sessionTracker;

	/**
	 * Looks for a file named exactly PagesMap.json in the directory listing; the match is
	 * case-sensitive.
	 */
	private boolean hasPagesMapFile(ZipDirectory zipDirectory) {
		File[] list = zipDirectory.listContents();
		for (int i = 0; i < list.length; i ++) {
			if (list[i].getName().equals("PagesMap.json")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A deeplink the activity was started or called with (a push's deeplink too) goes to its
	 * handler once the state is there, and only once.
	 */
	@Override
	public void onStateReady(AppState data) {
		// Reads the data URI of the current intent, which onNewIntent replaces with each new
		// intent.
		Uri deeplink = getIntent().getData();
		if (deeplink != null) {
			// The URI is cleared before dispatch, so a later onStateReady for the same intent
			// finds no data and does nothing.
			getIntent().setData(null);
			DeeplinkHandler handler = DeeplinkRouter.findHandler(deeplink.toString());
			// A URI that no router handler accepts is dropped, because the intent data was already
			// cleared.
			if (handler != null) {
				handler.handleUrl(deeplink.toString());
			}
		}
	}

	/**
	 * calls onStateReady in UI thread
	 */
	final void onAppInitDone(final AppState state) {
		// Posting puts onStateReady on the UI thread; a null state is dropped there and no
		// deeplink is dispatched.
		runOnUi(new ActivityTask() {

			@Override
			protected void perform() {
				if (state != null) {
					onStateReady(state);
				}
			}
		});
	}
	
	/**
	 * override to provide a custom action for the open option of the update dialog;
	 * opens PDF issues in the PDF reader and all others in the HTML reader
	 */
	protected void openIssue(PdfDocument issue, Object token) {
		// Both readers start at index 0 without preview, so the last-read position is skipped
		// because only -1 looks it up; token is not used here.
		if(issue.isPdf()){
			openPdfIssue(issue,0,false);
		}else{
			openIssueHtml(issue,0,false);
		}
	};
	
	/**
	 * execute a runnable in UI thread
	 * 
	 * @param task
	 */
	public void runOnUi(final ActivityTask task) {
		// The task is bound to this activity before it is queued on the decor view. Even on the UI
		// thread it runs later, after the current message, not inline.
		task.setActivity(this);
		getWindow().getDecorView().post(task);
		getWindow().getDecorView().postInvalidate();
	}
	
	/**
	 * Each call starts its own thread, which sleeps for delay milliseconds and then queues the
	 * task on the UI thread. An interruption or a negative delay throws inside the catch, so the
	 * task silently never runs.
	 */
	public void scheduleTask(final ActivityTask task,final int delay){
		task.setActivity(this);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
					runOnUiThread(task);
				} catch (Throwable e) {
				}
			}
		});
		thread.start();
	}
	
	public void showToast(final CharSequence text) {
		// Posting through runOnUi lets callers on any thread show a toast.
		runOnUi(new ActivityTask() {

			@Override
			protected void perform() {
				Toast.makeText(getBaseContext(), text,
						Toast.LENGTH_SHORT).show();
				
			}
		});
	}

	/**
	 * A dialog that cannot be cancelled. OK opens url in a new task when it is non-empty, and the
	 * activity finishes either way.
	 */
	protected void showUpdateDialog(final String title, String msg, final String url) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			if (title != null) {
				dialog.setTitle(title);
			}
			dialog.setMessage(msg);
			dialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if((url == null) || (url.length() == 0)) {
								finish();
							}
							else {
								Intent i = new Intent(android.content.Intent.ACTION_VIEW);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setData(Uri.parse(url));
								startActivity(i);
								finish();
							}

						}
					});
			dialog.setCancelable(false);
			dialog.create().show();
		} catch (Throwable e) {

		}
		// Set even if building or showing the dialog threw, so the eventual onDestroy ends the
		// process.
		exitOnDestroy = true;
	}
	
	/**
	 * With preview false createHtmlIntent has no null path. The bookmark's JSON goes in as an
	 * extra next to its page index; openCloudBookmark checks the issue for null before calling
	 * this.
	 */
	public boolean openCloudHtml(Bookmark bookmark){
		PdfDocument doc = bookmark.getIssue();

		HtmlReaderIntentBuilder intentBldr = createHtmlIntent(doc, bookmark.getPageIndex(), false);
		intentBldr.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", bookmark.toJson().toString());
		return intentBldr.start();
	}
	
	/**
	 * Returns false only when a preview is asked for and the group allows 0 review pages;
	 * otherwise it returns the result of start.
	 */
	public boolean openIssueHtml(PdfDocument doc, int pageIndex, boolean preview){
		HtmlReaderIntentBuilder intentBuilder = createHtmlIntent(doc, pageIndex, preview);
		if (intentBuilder == null) {
			return false;
		}
		return intentBuilder.start();
	}

	/**
	 * convenient method to show a message dialog from resource ids, 0 leaves a part out
	 */
	public AlertDialog showResourceDialog(int titleResId, int messageResId,
			int buttonResId,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if(titleResId!=0){
			b.setTitle(titleResId);
		}
		if(messageResId!=0){
			b.setMessage(messageResId);
		}
		// For the button, 0 means the system OK label rather than no button; a null listener
		// leaves the button to just dismiss the dialog.
		if(buttonResId==0){
			b.setPositiveButton(android.R.string.ok, listener);
		}else{
			b.setPositiveButton(buttonResId, listener);
		}
		AlertDialog d = b.create();
		d.show();
		return d;
	}

	public AlertDialog showAlert(String title, String message,
			String buttonLabel,
			DialogInterface.OnClickListener listener) {
		// Same as showMessageDialog: null parts are omitted and a null label becomes the system OK
		// label.
		return showMessageDialog(title, message, buttonLabel, listener);
	}

	/**
	 * convenient method to show a message dialog
	 * 
	 * @param message
	 * @param buttonLabel
	 * @param listener
	 */
	public AlertDialog showMessageDialog(final String title,final String message,
			final String buttonLabel,
			final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if(title!=null){
			b.setTitle(title);
		}
		if(message!=null){
			b.setMessage(message);
		}
		if(buttonLabel==null){
			b.setPositiveButton(android.R.string.ok, listener);
		}else{
			b.setPositiveButton(buttonLabel, listener);
		}
		AlertDialog d = b.create();
		d.show();
		return d;
	}
	
	
	 /**
	  * Returns null when a preview is asked for and the group allows 0 review pages, or when the
	  * issue directory holds neither <id>.pdf nor PagesMap.json and page-by-page mode does not
	  * apply. pageIndex -1 resumes from local and cloud last-read pages. A value of 0 or more is a
	  * raw page when cloud is true and a logical page otherwise. Other negative values keep the
	  * group defaults.
	  */
	 public PdfReader.ReaderIntentBuilder buildPdfIntent(PdfDocument doc, int pageIndex, boolean cloud, boolean preview) {
	
		 	ProductGroup group = doc.getGroup();
		 	
		 	// Started before the preview check, so the template update thread runs even when this
		 	// method returns null.
		 	AvHtmlTemplateUpdateThread updaterThread = new AvHtmlTemplateUpdateThread(group.getRoot());
		 	updaterThread.start();
		 	
			if (preview) {
				if (group.getProperties().getPagesReview() == 0) {
					return null;
				}
			}

		 	PdfReader.ReaderIntentBuilder intentBuilder = null;
			// Previews read from the download item's directory and full issues from the download
			// client's directory.
			ZipDirectory issueDirectory = preview ? App.getInstance().getDownloadItem(doc) : App.getInstance().getDownloadClient(doc);

			// page-by-page issues open from the directory, as does one whose PagesMap.json is listed before its PDF
			boolean openDirectory = !preview && doc.isPageByPage() && doc.getGroup().getProperties().isPageByPageDownload() && AppConfig.ppdServiceEnabled && hasPagesMapFile(issueDirectory);
			if (!openDirectory) {
				File[] list = issueDirectory.listContents();

				for (int i = 0; i < list.length; i ++) {
					File pdf = list[i];
					// The PDF must be named after the issue id: for id 42 only "42.pdf" matches.
					// The loop stops at whichever of the two names comes first in the listing.
					if (pdf.getName().equals(Integer.toString(doc.getId()) + ".pdf")) {
						intentBuilder = PdfReader.createIntentBuilder(this, pdf);
						break;
					} else if (pdf.getName().equals("PagesMap.json")) {
						openDirectory = true;
						break;
					}
				}
			}
			if (openDirectory) {
				// In directory mode the reader gets the folder, not a file, plus the issue zip
				// pattern as ppdUrlTemplate.
				intentBuilder = PdfReader.createIntentBuilder(this, issueDirectory.getDir());
				intentBuilder.getIntent().putExtra("ppdUrlTemplate", doc.getIssueZipPattern());
			}


		if(intentBuilder==null){
			return null;
		}
		intentBuilder.setOptions(doc);
		// Group defaults for the raw and logical start pages are set first, so the page choices
		// below override them.
		intentBuilder.setStartRawPage(doc.getGroup().getProperties().getStartRawPage());
		intentBuilder.setStartLogicalPage(doc.getGroup().getProperties().getStartLogicalPage());
		intentBuilder.setHasMedia(doc.hasMedia());
		intentBuilder.setSendPageByEmail(doc.getGroup().getProperties().isSendPageViaEmail());

		
		// Built from group id, issue id and release time in milliseconds. createHtmlIntent uses
		// the same inputs, so both readers share the same bookmark prefix for an issue.
		String bookmarksPrefix = PageCache.baseName(doc.getGroupId(), doc.getId(),doc.getReleaseDate().getTime());
		intentBuilder.setBookmarksPrefix(bookmarksPrefix);
		
		// Both lookups can apply: the local one sets a logical page and the cloud one a raw page,
		// and a negative result from either means no saved page.
		if (pageIndex == -1) {
			if (AppConfig.lastReadPageEnabled) {
				int lastRead = PdfReader.getInstance().getLastReadPage(doc.getId(),0);
				if (lastRead >= 0) {
					intentBuilder.setStartLogicalPage(lastRead);
				}
			}
			if (AppConfig.cloudBookmarksEnabled) {
				pageIndex = CloudBookmarkManager.getInstance().getLastReadPage(doc.getId());
				if (pageIndex >= 0) {
					intentBuilder.setStartRawPage(pageIndex);
				}
			}


		} else if (pageIndex >= 0) {
			// Cloud bookmarks store raw page indexes; other callers pass logical ones.
			if (!cloud) {
				intentBuilder.setStartLogicalPage(pageIndex);
			} else {
				intentBuilder.setStartRawPage(pageIndex);
			}
		}
		if (preview) {
			int max = group.getProperties().getPagesReview();
			// A count of 0 already returned null above, so disablePreview is reached only for a
			// negative count.
			if (max > 0) {
				intentBuilder.setMaxPreviewPages(max);
			} else {
				intentBuilder.disablePreview();
			}
		}

		// The title is the group name, a space and the release date in the app's configured date
		// format.
		intentBuilder.setTitle(group.getName() + " " + AppConfig.dateFormat.format(doc.getReleaseDate()));
		intentBuilder.getIntent().putExtra("PDF_GROUP_ID", doc.getGroupId());
		intentBuilder.getIntent().putExtra("PDF_RELEASE_DATE", doc.getReleaseDate().getTime());
		intentBuilder.getIntent().putExtra("PDF_ISSUE_ID", doc.getId());
		// The custom template path is added only when the group has an AV template URL; the file
		// is looked up under the group's effective id.
		if (group.getAvTemplateUrl() != null) {
			intentBuilder.getIntent().putExtra("pdfAVCustomTemplatePath", PdfReader.getHtmlTemplateFile(group.getEffectiveId()).getAbsolutePath());
		}
		return intentBuilder;
	}

	public boolean openCloudPdf(Bookmark bookmark) {
		PdfDocument doc = bookmark.getIssue();

		// cloud is true, so the bookmark's page index is applied as a raw page.
		PdfReader.ReaderIntentBuilder intentBuilder = buildPdfIntent(doc, bookmark.getPageIndex(), true, false);
		if (intentBuilder == null) {
			return false;
		}
		return intentBuilder.start();
	}
	
	public boolean openPdfIssue(PdfDocument doc,int pageIndex, boolean preview) {
		// Goes through createPdfIntent, which fixes cloud to false, so a non-negative pageIndex is
		// a logical page.
		PdfReader.ReaderIntentBuilder intentBuilder = createPdfIntent(doc,pageIndex,preview);
		if(intentBuilder==null){
			return false;
		}
		return intentBuilder.start();
	}
	
	/**
	 * Returns null only for a preview when the group allows 0 review pages. The download directory
	 * goes straight to the reader without the file scan buildPdfIntent does.
	 */
	public HtmlReaderIntentBuilder createHtmlIntent(PdfDocument doc, int pageIndex, boolean preview) {
		ProductGroup group = doc.getGroup();
		if (preview) {
			if (group.getProperties().getPagesReview() == 0) {
				return null;
			}
		}

		HtmlReaderIntentBuilder intentBuilder = HtmlReader.createBuilder(this, preview ?
				App.getInstance().getDownloadItem(doc).getDir() : App.getInstance().getDownloadClient(doc).getDir());

		intentBuilder.setShelf(doc);
		String bookmarksPrefix = PageCache.baseName(doc.getGroupId(), doc.getId(),doc.getReleaseDate().getTime());
		intentBuilder.setBookmarksPrefix(bookmarksPrefix);

		if (pageIndex == -1) {
			if (AppConfig.lastReadPageEnabled) {
				int lastRead = HtmlReader.getInstance().resolveIndex(doc.getId(), 0);
				if (lastRead >= 0) {
					intentBuilder.setStartPage(lastRead);
				}
			}
			// Runs after the local lookup, so a non-negative cloud page replaces the local
			// last-read page.
			if (AppConfig.cloudBookmarksEnabled) {
				pageIndex = CloudBookmarkManager.getInstance().getLastReadPage(doc.getId());
				if (pageIndex >= 0) {
					intentBuilder.setStartPage(pageIndex);
				}
			}
		} else if (pageIndex >= 0) {
			intentBuilder.setStartPage(pageIndex);
		}

		if (preview) {
			int max = group.getProperties().getPagesReview();
			if (max > 0) {
				// As in the PDF path, a count of 0 returned null earlier, so only a negative count
				// disables the preview.
				intentBuilder.setPreviewMaxPages(max);
			} else {
				intentBuilder.disablePreview();
			}
		}



		intentBuilder.getIntent().putExtra("HTML_GROUP_ID", doc.getGroupId());
		intentBuilder.getIntent().putExtra("HTML_RELEASE_DATE", doc.getReleaseDate().getTime());
		intentBuilder.getIntent().putExtra("HTML_ISSUE_ID", doc.getId());

		// Same page-by-page condition as buildPdfIntent, but without checking for PagesMap.json in
		// the directory.
		if (!preview && doc.isPageByPage() && doc.getGroup().getProperties().isPageByPageDownload() && AppConfig.ppdServiceEnabled) {
			intentBuilder.getIntent().putExtra("ppdUrlTemplate", doc.getIssueZipPattern());
		}

		return intentBuilder;
	}


	public boolean openCloudBookmark(Bookmark bookmark) {
		PdfDocument doc = bookmark.getIssue();

		// An issue that is neither PDF nor HTML also gives false.
		if (doc == null) return false;

		if (doc.isPdf()) {
			return openCloudPdf(bookmark);
		} else if (doc.isHtml()) {
			return openCloudHtml(bookmark);
		}

		return false;
	}

	public PdfReader.ReaderIntentBuilder createPdfIntent(PdfDocument doc,int pageIndex, boolean preview) {
		// Fixes cloud to false, so a page index of 0 or more is applied as a logical page.
		return buildPdfIntent(doc, pageIndex, false, preview);
	}
	
    @Override
    public void onLoadingStarted() {
    	// The message is reset on each start; before onCreate the dialog does not exist and the
    	// call is ignored.
    	if(loadingDialog==null){
    		return;
    	}
		loadingDialog.setMessage(getText(StringResourceIds.app_loading));
		loadingDialog.show();
    }

    @Override
    public void onLoadingFinished() {
    	// Dismisses only a showing dialog, so an unmatched finish call does nothing.
    	if(loadingDialog==null){
    		return;
    	}
    	if(loadingDialog.isShowing()){
    		loadingDialog.dismiss();
    	}
    }
    
    protected UiDialogFragment createDialogFragment(int modal) {
    	// modal is not used here; callers pass the configured dialog layout id.
    	return new UiDialogFragment();
    
    };
    
    /**
     * Reloads the content on screen after the data behind it changed; the base activity shows
     * none.
     */
    public void refreshContent() {
    }

    /**
     * hide keyboard if it is visible
     * @param v
     */
    public void hideKeyboard(View v){
        // Flags 0 place no extra conditions on hiding the keyboard.
        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }
    
    /**
     * shows all hello messages without any condition
     * @param v
     */
    public void layoutShowAllHelloMessages(View v){
    	// Does nothing when no hello dialog layout is configured or the app state is not ready
    	// yet.
    	if(AppConfig.helloDialogLayoutResId==0){
    		return;
    	}
    	AppState data = App.getInstance().getState();
    	if(data==null || !data.isReady()){
    		return;
    	}
    	MessageQueue msgs = App.getInstance().getState().getConfig().getHelloMessages();
    	if(msgs==null){
    		return;
    	}
    	String helloDialogContent = msgs.getHelloMessage();
    	// Hello and update are marked shown as soon as they are read, even if the message is null
    	// or the dialog is never displayed.
    	msgs.markHelloShown();
    	String updateDialogContent = msgs.getUpdateMessage();
    	msgs.markUpdateShown();
    	String eolDialogContent = msgs.getEolMessage();

    	if (eolDialogContent != null) {
    		boolean hasExpiredSubscription = false;

    		try {
				// The end-of-life text is kept only if some subscription or pending-purchase
				// record active on the server date has a pending entitlement with the same product
				// id. Any exception leaves the flag false, so the text is dropped.
				List<PurchaseRecord> purchases = App.getInstance().getPurchaseStore().getRecordsActiveOn(DeviceIdentity.getInstance().getServerDate());
				for (PurchaseRecord purchase : purchases) {
					if (purchase instanceof SubscriptionRecord || purchase instanceof PendingPurchase) {
						if (App.getInstance().getState().getEntitlements().findPendingByProductId(purchase.getProductId()) != null) {
							hasExpiredSubscription = true;
						}
					}
				}
			} catch (Throwable e) {

			}

    		if (hasExpiredSubscription) {
    			// Only an end-of-life message that is actually kept is marked shown; otherwise it
    			// stays pending for later calls.
    			msgs.markEolShown();
			} else {
    			eolDialogContent = null;
			}
		}

    	// Nothing is shown when all three texts are null.
    	if(updateDialogContent==null && helloDialogContent==null && eolDialogContent==null){
    		return;
    	}
		UiDialogFragment helloDialog = createDialogFragment(AppConfig.helloDialogLayoutResId);

		Bundle bundle = new Bundle();
		bundle.putInt("dialogLayoutResId", AppConfig.helloDialogLayoutResId);
		bundle.putString("updateMessageString", updateDialogContent);
		bundle.putString("helloMessageString", helloDialogContent);
		bundle.putString("eolMessageString", eolDialogContent);
		// The fullscreen flag goes into the bundle only for the fullscreen hello layout; otherwise
		// the key is absent.
		if(isHelloFullScreen()){
			bundle.putBoolean("shouldDialogBeFullScreen", true);
		}
		helloDialog.setArguments(bundle);
		helloDialog.setStyle(DialogFragment.STYLE_NO_FRAME, StyleResourceIds.CustomDialogStyle);

		// A non-zero helloDialogContainerId takes the transaction branch; zero shows the fragment as a dialog
		// with an empty tag.
		if (AppConfig.helloDialogContainerId != 0) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// This variant replaces whatever the container holds, while layoutShowNewHelloMessages
			// adds to it.
			ft.replace(AppConfig.helloDialogContainerId, helloDialog);
			ft.commit();
		} else {
			helloDialog.show(getSupportFragmentManager(), "");
		}
    }
    
    /**
     * shows all pending in-app messages
     * @param v
     */
    public void layoutShowAllInappMessages(View v){
    	if(AppConfig.inappDialogLayoutResId==0){
    		return;
    	}
    	AppState data = App.getInstance().getState();
    	if(data==null || !data.isReady()){
    		return;
    	}
    	// All pending messages are shown, coupons included, unlike layoutShowNewInappMessages.
    	ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMessageManager2.getInstance().getMessages();
    	if(pendingMessages == null || pendingMessages.size() <= 0){
    		return;
    	}   

    	UiDialogFragment inappMessageDialog = createDialogFragment(AppConfig.inappDialogLayoutResId);

		Bundle bundle = new Bundle();
		bundle.putInt("dialogLayoutResId", AppConfig.inappDialogLayoutResId);
		bundle.putParcelableArrayList("pendingMessages", pendingMessages);

		if(isInappFullScreen()){
			bundle.putBoolean("shouldDialogBeFullScreen", true);
		}
		inappMessageDialog.setArguments(bundle);
		inappMessageDialog.setStyle(DialogFragment.STYLE_NO_FRAME, StyleResourceIds.CustomDialogStyle);	
		
		if (AppConfig.inappDialogContainerId != 0) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// A dialog placed in a container is not stored in inappDialog, so
			// layoutShowNewInappMessages cannot dismiss it.
			ft.add(AppConfig.inappDialogContainerId, inappMessageDialog);
			ft.commit();
		} else {
			inappMessageDialog.show(getSupportFragmentManager(), "");
		}
    }  
    
    
    /**
     * shows all new hello messages only if available
     * @param v
     */
    public void layoutShowNewHelloMessages(View v){
    	if(AppConfig.helloDialogLayoutResId==0){
    		return;
    	}
    	AppState data = App.getInstance().getState();
    	if(data==null || !data.isReady()){
    		return;
    	}
    	// Unlike the show-all variant, each text is included only if it is new and is marked shown
    	// only when used.
    	MessageQueue msgs = data.getConfig().getHelloMessages();
    	if (msgs==null){
    		return;
    	}   	
    	String helloDialogContent=null;
    	// On first start a new hello message takes precedence; otherwise the regular hello text is
    	// used only when hasNewHello reports one.
    	if (msgs.getNewHelloMessage()!= null && App.getInstance().isFirstStart()){
    		helloDialogContent = msgs.getNewHelloMessage();
    		msgs.markHelloShown();
    	} else if (msgs.hasNewHello()) {
    		helloDialogContent = msgs.getHelloMessage();
			msgs.markHelloShown();
    	}

    	String eolDialogContent = null;

    	if (msgs.hasEolMessage()) {
    		eolDialogContent = msgs.getEolMessage();
    		if (eolDialogContent != null) {
				boolean hasExpiredSubscription = false;

				try {
					// Same end-of-life rule as layoutShowAllHelloMessages: an active subscription
					// or pending record with a matching pending entitlement, and any exception
					// drops the text.
					List<PurchaseRecord> purchases = App.getInstance().getPurchaseStore().getRecordsActiveOn(DeviceIdentity.getInstance().getServerDate());
					for (PurchaseRecord purchase : purchases) {
						if (purchase instanceof SubscriptionRecord || purchase instanceof PendingPurchase) {
							if (App.getInstance().getState().getEntitlements().findPendingByProductId(purchase.getProductId()) != null) {
								hasExpiredSubscription = true;
							}
						}
					}
				} catch (Throwable e) {

				}

				if (hasExpiredSubscription) {
					msgs.markEolShown();
				} else {
					eolDialogContent = null;
				}
			}
		}

    	    	
    	String updateDialogContent = null;
    	// The update text is taken and marked shown only when a new update is flagged.
    	if (msgs.hasNewUpdate()) {
    		updateDialogContent = msgs.getUpdateMessage();
			msgs.markUpdateShown();
    	}
    	
    	if(updateDialogContent==null && helloDialogContent==null && eolDialogContent == null){
    		return;
    	}    
    	
		UiDialogFragment helloDialog = createDialogFragment(AppConfig.helloDialogLayoutResId);

		Bundle bundle = new Bundle();
		bundle.putInt("dialogLayoutResId", AppConfig.helloDialogLayoutResId);
		bundle.putString("updateMessageString", updateDialogContent);
		bundle.putString("helloMessageString", helloDialogContent);
		bundle.putString("eolMessageString", eolDialogContent);
		if(isHelloFullScreen()){
			bundle.putBoolean("shouldDialogBeFullScreen", true);
		}
		helloDialog.setArguments(bundle);
		helloDialog.setStyle(DialogFragment.STYLE_NO_FRAME, StyleResourceIds.CustomDialogStyle);		
		
		if (AppConfig.helloDialogContainerId != 0) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Adds to the container rather than replacing, so earlier fragments there stay.
			ft.add(AppConfig.helloDialogContainerId, helloDialog);
			ft.commit();
		} else {
			helloDialog.show(getSupportFragmentManager(), "");
		}
    }
  
    
    /**
     * shows all new inApp messages only if available
     * @param v
     */
    public void layoutShowNewInappMessages(View v){
    	if(AppConfig.inappDialogLayoutResId==0){
    		return;
    	}   
    	
        // The previous standalone dialog is dismissed before the state check, so a not-ready state
        // leaves no in-app dialog on screen.
        if(inappDialog != null && inappDialog.isAdded()){
        	inappDialog.dismiss();
        	inappDialog = null;
        }

    	AppState data = App.getInstance().getState();
    	if(data==null || !data.isReady()){
    		return;
    	}
    	  	  	
    	ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMessageManager2.getInstance().getCachedMessages();
    	Iterator<InappMessage> iter = pendingMessages.iterator();    
    	while(iter.hasNext()){
	    	InappMessage msg = iter.next();
	    	// Messages of type COUPON are removed from the returned list before the dialog gets
	    	// it.
	    	if(msg.getType().equals("COUPON")){
	    		iter.remove();
	    	}
    	}

    	if(pendingMessages == null || pendingMessages.size() <= 0){
    		return;
    	}   	

    	UiDialogFragment inappMessageDialog = createDialogFragment(AppConfig.inappDialogLayoutResId);

		Bundle bundle = new Bundle();
		bundle.putInt("dialogLayoutResId", AppConfig.inappDialogLayoutResId);
		bundle.putParcelableArrayList("pendingMessages", pendingMessages);
		if(isInappFullScreen()){
			bundle.putBoolean("shouldDialogBeFullScreen", true);
		}
		inappMessageDialog.setArguments(bundle);
		inappMessageDialog.setStyle(DialogFragment.STYLE_NO_FRAME, StyleResourceIds.CustomDialogStyle);			
		
		if (AppConfig.inappDialogContainerId != 0) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(AppConfig.inappDialogContainerId, inappMessageDialog);
			ft.commit();
		} else {
			inappMessageDialog.show(getSupportFragmentManager(), "");
			// Only a standalone dialog is remembered, so the next call can dismiss it.
			inappDialog = inappMessageDialog;
		}    	
    }
    
    public void finishAndExit(){
    	// The flag must be set before finish so that onDestroy ends the process.
    	exitOnDestroy = true;
    	finish();
    }
 
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	final BillingLibrary billing = BillingLibrary.getInstance();
    	// The billing library gets the result first; the activity base sees it only when billing
    	// does not consume it.
    	if (billing.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
    	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// The returned dialog is not kept here.
		createUpdateOptionsDialog();

		loadingDialog=new ProgressDialog(this);
		loadingDialog.setMessage(getText(StringResourceIds.app_loading));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCanceledOnTouchOutside(false);

		// Must exist before onStart, which calls start on it.
		sessionTracker = StorageManager.newUnmountedWatcher(this);

		// Handles a push message in the launch intent; later intents go through onNewIntent.
		PushMessageManager.getInstance().handleIntent(this, getIntent());
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false means the search key does not open search in this activity.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes only this instance, which may already be gone if onStop popped it; App gets the
		// new top, or null when the stack is empty.
		if (activityStack.remove(this)) {
			App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
		}
		if (pendingDialog != null && pendingDialog.isShowing()) {
			pendingDialog.dismiss();
		}

		if (exitOnDestroy) {
			// Ends the whole process, including any other activities, after this activity's
			// cleanup.
			System.exit(0);
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the new intent, so onStateReady sees its deeplink.
		setIntent(intent);
		PushMessageManager.getInstance().handleIntent(this, intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here and set in onResume; isActive reports it.
		resumed = false;
		
		// The tracker may be absent, and then pause events are not reported.
		if(ActivityTracker.getInstance() != null){
			ActivityTracker.getInstance().onActivityPaused(this);
		}
	}
	
	protected boolean isActive(){
		// True between onResume and onPause.
		return this.resumed;
	}


	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionManager gets the result first; the base class sees only results it does not
		// consume.
		if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onResume(){
		super.onResume();
		resumed = true;
		
		// Moved to the top on each resume, so each instance holds at most one entry.
		activityStack.remove(this);
		activityStack.push(this);
		// The resumed instance becomes App's current activity.
		App.getInstance().setActivity(this);

		if(ActivityTracker.getInstance() != null){
			ActivityTracker.getInstance().onActivityResumed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The start broadcast goes out on every onStart; onStop sends the matching stop broadcast.
		GlobalAppMonitor.sendStartBroadcast(this);
		sessionTracker.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.sendStopBroadcast(this);
		// Pops only when this instance is on top. Otherwise its entry stays until onDestroy or the
		// next onResume moves it.
		if (activityStack.size() > 0 && activityStack.peek() == this) {
			activityStack.pop();
			App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
		}
		sessionTracker.stop();
	}

	/**
	 * Both OK and cancel end the process through finishAndExit. If building the dialog throws,
	 * nothing is shown and the activity stays open.
	 */
	protected void showInitError() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(StringResourceIds.appLoadingError);
			dialog.setNegativeButton(StringResourceIds.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishAndExit();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishAndExit();
				}
			});
			dialog.create().show();
		} catch (Throwable e) {

		}
	}
	
	/**
	 * Unlike the init and network errors, this only finishes the activity and leaves the process
	 * running.
	 */
	protected void showServiceUnavailable() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(StringResourceIds.appLoadingErrorNoAmazonEnv);
			dialog.setNegativeButton(StringResourceIds.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.create().show();
		} catch (Throwable e) {

		}
	}

	protected void showNetworkError(){
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getText(
					 StringResourceIds.errorLoadingAppNoNetwork).toString());
			// The button label is a literal string, not a resource, and both paths end the
			// process.
			dialog.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishAndExit();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishAndExit();
				}
			});
			dialog.create().show();
		} catch (Throwable e) {

		}
	};
	
	protected void showOfflineMode(){
		try {
			// Shown at most once while the static flag stays false.
			if(cacheMessageShown){
				showResourceDialog(0, StringResourceIds.appLoadedFromCache, StringResourceIds.OK, null);
				cacheMessageShown = false;
			} 
		} catch (Throwable e) {

		}
	}
	
    /**
     * whether the hello message dialog uses the fullscreen layout
     */
    protected boolean isHelloFullScreen(){
    	if(AppConfig.helloDialogLayoutResId==LayoutResources.hello_message_dialog_fullscreen){
    		return true;
    	}
    	return false;
    }
    
    private boolean isInappFullScreen(){
    	// True only for the fullscreen in-app layout; any other layout id gives false.
    	if(AppConfig.inappDialogLayoutResId==LayoutResources.in_app_message_dialog_fullscreen){
    		return true;
    	}
    	return false;
    }
    
    protected AlertDialog createUpdateOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    builder.setItems(ArrayResourceIds.updateIssuePopupOptions,
	    		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // update: needs network, deletes the downloaded issue and opens it again
							// Without a network the toast is shown and the listener returns early,
							// so updateHandler is not cleared.
							if (!DeviceIdentity.isNetworkAvailable()) {
								Toast.makeText(getBaseContext(), StringResourceIds.networkErrorTryAgain, Toast.LENGTH_LONG).show();
								return;
							} else {
							    // With no handler set, the activity's own update runs; a handler
							    // gets the issue and extra instead.
							    if (updateHandler == null) {
							    	updateIssueDefault(selectedIssue, updateExtra);
							    } else {
							    	updateHandler.postUiAction(selectedIssue, updateExtra);
							    }
							}
							break;
						case 1: // open the issue as it is
						    if (updateHandler == null) {
						    	openIssue(selectedIssue, updateExtra);
						    } else {
						    	updateHandler.postUiEvent(selectedIssue, updateExtra);
						    }
						    break;
						default:
							return;
						}
						// Cleared after either option, so the next use falls back to the default
						// unless a handler is set again.
						updateHandler = null;
					}
				});

	    builder.setTitle(StringResourceIds.updateIssuePopupMessage);
		return builder.create();
   }
    
	/**
	 * Removes the issue's entitlement record and saves the store, deletes its download and drops
	 * its cached pages, then opens it again through App. The first exception is logged and skips
	 * all later steps, including the reopen.
	 */
	protected void updateIssueDefault(PdfDocument selectedIssue, Object extra) {
		try {
			App.getInstance().getEntitlementStore().remove(selectedIssue);
			App.getInstance().getEntitlementStore().save();
			App.getInstance().getDownloadClient(selectedIssue).delete();
			
			if(PageCache.getInstance() != null){
				PageCache.getInstance().removeGroup(selectedIssue.getId());
			}
			
       	 	//then open the issue
       	 	App.getInstance().openIssue(selectedIssue);
			
       	 	// A merged issue has its recorded changes cleared after the reopen.
       	 	if(selectedIssue instanceof PdfDocumentMerge){
       	 		PdfDocumentMerge mergeIssue = (PdfDocumentMerge) selectedIssue;
       	 		mergeIssue.clearChanges();
       	 	}
		} catch (Throwable e) {
       	 	Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", e);
		}
	}



	/**
	 * When true, onDestroy ends the process with System.exit(0). showUpdateDialog and
	 * finishAndExit set it, and nothing clears it.
	 */
	private boolean exitOnDestroy = false;

    
}
