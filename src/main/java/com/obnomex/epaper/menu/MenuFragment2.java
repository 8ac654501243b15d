/*
 * Drives the app's settings menu: onCreateView binds each menu view to this fragment as click
 * listener, and onClick decides per view whether to hand off to the main activity and close the
 * menu, push a sub-settings screen onto the navigation parent, open a web popup, or start a
 * purchase restore. onResume registers for three event ids and refreshes the login, region,
 * message and topic-hit views from app state; onEvent repeats the matching refreshes when those
 * events arrive. Restore progress and results come back through the RestoreTask and
 * LoadingListener callbacks, which toggle the restore button and show the outcome. IOL view events
 * in onResume and onPause mark the menu appearing and disappearing.
 */
package com.obnomex.epaper.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.PrivacyFragment;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory.AlertBuilder;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.RestoreTask;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.p4p.model.AppConfig;
import com.obnomex.p4p.model.MessageQueue;
import com.obnomex.p4p.model.Session;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.util.ui.LoadingListener;
import com.obnomex.util.ByteFormat;
import com.branetra.epaper.levz.R;

import java.util.List;

/**
 * Acts as its own click listener, restore callback, loading listener, event receiver and action
 * callback, so all these callbacks work on the same view fields, which are only set once
 * onCreateView has run.
 */
public class MenuFragment2 extends BaseNavFragment implements View.OnClickListener, RestoreTask.RestoreCallback, LoadingListener, EventReceiver, ActionCallback{
	
	/**
	 * Menu entries that onClick tells apart by identity; each is assigned in onCreateView.
	 */
	private View backButton, kioskButton, archiveButton, merkzettelButton, themenButton, newsButton;
	/**
	 * Badge next to the topic entry with the new-hit count; it is made invisible rather than gone
	 * when there are no hits, so the row keeps its space.
	 */
	private TextView themenBubble;
	/**
	 * Typed as Button because its label switches between the login and logout text.
	 */
	private Button loginButton;
	private View regionButton, autoDeleteButton, autoDownloadButton, autoStoreFilterButton, pushButton, appIdButton, couponButton, restoreButton, inappMsgButton, helloMsgButton, updateMsgButton, tutorialButton, feedbackButton, datenschutzButton, agbButton, impressumButton;
	
	public MenuFragment2(){
		super();
	}
	
	/**
	 * Builds a mailto intent whose body lists app version, OS, device name, install token, device
	 * label and free storage, addressed to the feedback address configured for the stored
	 * language. Returns without doing anything if the activity is gone or finishing, or if app
	 * state, its config or its entitlements are not yet available.
	 */
	private void sendFeedbackEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		
		Activity ctx = getActivity();
		if(ctx == null || ctx.isFinishing() || App.getInstance().getState() == null || App.getInstance().getState().getConfig() == null || App.getInstance().getState().getEntitlements() == null){return;}
		AppConfig appConfig = App.getInstance().getState().getConfig();
		
		String email = (String)appConfig.getFeedbackEmailParams().get(DeviceIdentity.getInstance().getStoredLanguage());
		// Falls back to the "de" entry when the stored language has no address or an empty one; if
		// that is missing too, the intent is started without a recipient.
		if(email == null || email.length() == 0){email = (String)appConfig.getFeedbackEmailParams().get("de");}
		
		// A mailto: URI with ACTION_SENDTO limits the handlers to email apps.
		emailIntent.setData(Uri.parse("mailto:"));
		if (email != null) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject,getString(R.string.app_name)));
		String deviceId = DeviceIdentity.getInstance().getDeviceLabel();
		String installId = DeviceIdentity.getInstance().getStoredToken();
		// Shown as name followed by the code in parentheses, e.g. name 3.2 and code 320 give
		// "3.2(320)".
		String appVersion = DeviceIdentity.getVersionName(ctx)+"("+DeviceIdentity.getVersionCode(ctx)+")";
		String osVersion = DeviceIdentity.getOsVersion();
		String deviceName = com.obnomex.p4p.AppConfig.instance.getDeviceInfo();
		String storageFree;
		// Any Throwable while reading the primary volume yields the localized unknown-storage
		// text, so the email is still sent.
		try{
			storageFree = ByteFormat.format(StorageManager.getInstance().getPrimaryVolume(false).getAvailableBytes());
		}catch(Throwable t){
			storageFree = getString(R.string.feedback_email_storage_unknown);
		}
		
		// The format string receives its six arguments in this order; Html.fromHtml turns the
		// resulting markup into styled text for the body.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(ctx.getString(R.string.feedback_email_content_start), appVersion, osVersion, deviceName, installId, deviceId, storageFree)));
		try{
			ctx.startActivity(emailIntent);
		}catch (ActivityNotFoundException ex) {
			AlertBuilder b = BaseApp.getInstance().getGuiManager().createDialog(R.string.no_email);
			b.setNeutral(getString(R.string.ok), null);
			b.show(getActivity());
		}
	}
	
	/**
	 * Enables the in-app message entry only when the manager exists and holds at least one
	 * message, and shows the hello, update and tutorial entries only when the config's message
	 * queue has a non-empty text for each. Before app state is initialized all three stay hidden.
	 */
	private void updateMessageButtons(){
		InappMessageManager2 inappMng = InappMessageManager2.getInstance();
		boolean hasInapps = inappMng != null && InappMessageManager2.getInstance().getMessages() != null && InappMessageManager2.getInstance().getMessages().size() > 0;
		if(inappMsgButton != null){
			inappMsgButton.setEnabled(hasInapps);
		}
		
		boolean hasHello = false;
		boolean hasUpdate = false;
		boolean hasTutorial = false;
		
		AppState state = App.getInstance().getState();
		if(state != null && state.isInitialized() && App.getInstance().getState().getConfig() != null){
			MessageQueue q = App.getInstance().getState().getConfig().getHelloMessages();
			if(q != null){
				hasHello = q.getHelloMessage() != null && q.getHelloMessage().length() > 0;
				hasUpdate = q.getUpdateMessage() != null && q.getUpdateMessage().length() > 0;
				hasTutorial = q.getTutorialMessage() != null && q.getTutorialMessage().length() > 0;
			}
		}
		
		if(helloMsgButton != null){
			helloMsgButton.setVisibility(hasHello ? View.VISIBLE : View.GONE);
		}
		
		if(updateMsgButton != null){
			updateMsgButton.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
		}
		
		if(tutorialButton != null){
			tutorialButton.setVisibility(hasTutorial ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The label reflects whether any session is active; onClick uses the same check to choose
	 * between logout and login.
	 */
	private void updateLoginButton(){
		List<Session> sessionList = Session.getActiveSessions();
		if(!sessionList.isEmpty()){
			loginButton.setText(R.string.menu_logout_button);
		}else{
			loginButton.setText(R.string.menu_login_button);
		}
	}
	
	/**
	 * Shown only when the content manager lists more than one region, since there is nothing to
	 * choose otherwise; one region, none, or a missing manager hides it.
	 */
	private void updateRegionButton(){
		regionButton.setVisibility(BaseApp.getInstance().getContentManager() != null && BaseApp.getInstance().getContentManager().getRegions() != null && BaseApp.getInstance().getContentManager().getRegions().size() > 1 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Acts only when the article reader is used, the topic manager exists and the bubble is bound;
	 * e.g. 3 new hits shows "3", while 0 hides the badge.
	 */
	private void updateTmHitsBubble() {
		if(BaseApp.getInstance().usesArticleReader() && TmgsManager.getInstance() != null && themenBubble != null){
			int tmHits = TmgsManager.getInstance().getNewHitsCount();
			if(tmHits > 0){themenBubble.setVisibility(View.VISIBLE);themenBubble.setText(tmHits+"");}else{themenBubble.setVisibility(View.INVISIBLE);}
		}
	}
	
	@Override
	public boolean onEvent(String id, Object data) {
		// Ignores events while the fragment is detached or being removed, because every refresh
		// below touches views.
		if(!isAdded() || isRemoving()){return false;}
		// A login change only affects the button label, so it returns right away.
		if(id != null && id.equals("evLoginStateChanged")){
			updateLoginButton();
			return true;
		}else if(id != null && id.equals("evAppInitDone")){
			updateRegionButton();
			updateMessageButtons();
			updateLoginButton();
		}else if(id == null || !id.equals("EV_NEW_TM_HITS_COUNT")){
			return true;
		}
		updateTmHitsBubble();
		return true;
	}
	
	@Override
	public void dismissKeyboard() {
		// Forward to child fragments
		List<Fragment> childList = getChildFragmentManager().getFragments();
		for(Fragment childFragment : childList){
			if(childFragment instanceof ActionCallback){
				((ActionCallback)childFragment).dismissKeyboard();
			}
		}
	}
	
	///////////////Restore Callbacks
	@Override
	public void onRestoreResult(boolean status) {
		// Re-enables the restore button disabled in onClick and reports success or failure in a
		// dialog.
		String msg = getString(status ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
		restoreButton.setEnabled(true);
		AlertBuilder b = BaseApp.getInstance().getGuiManager().createDialog(msg);
		b.setNeutral(getString(R.string.ok), null);
		b.show(getActivity());
	}
	
	@Override
	public void onLoadingStarted() {
		// Keeps the button disabled while the restore runs so another tap cannot start a second
		// task.
		restoreButton.setEnabled(false);
	}
	
	@Override
	public void onLoadingFinished() {
		restoreButton.setEnabled(true);
	}

	@Override
	public void onClick(View view) {
		// Close-menu actions happen outside the menu and close it afterwards; nextFragment is
		// pushed inside the menu's navigation instead. Because the close branch is checked first,
		// a screen is pushed only when nothing closed the menu.
		boolean shouldCloseMenu = false;
		boolean shouldSendTrkEvent = true;
		BaseNavFragment nextFragment = null;
		WebViewFragment webFragment = null;
		Bundle args = null;
		if(view == backButton){
			getMainActivity().closeMenu(true);
			// The back button closes the menu itself, so it skips the shared close step and is not
			// tracked.
			shouldSendTrkEvent = false;
		}else if(view == kioskButton){
			getMainActivity().showKiosk();
			shouldCloseMenu = true;
		}else if(view == archiveButton){
			getMainActivity().showArchive();
			shouldCloseMenu = true;
		}else if(view == merkzettelButton){
			getMainActivity().showArchiveWithAction("showMerkzettel");
			shouldCloseMenu = true;
		}else if(view == themenButton){
			getMainActivity().showThemen();
			shouldCloseMenu = true;
		}else if(view == newsButton){
			args = new Bundle();
			args.putString("extraTitle", getString(R.string.menu_news_button));
			args.putString("extraUrl", BaseApp.getInstance().getEntryPoint());
			webFragment = new WebViewFragment();
			shouldCloseMenu = true;
		}else if(view == loginButton){
			// With active sessions, a confirmation dialog logs out every one of them on yes; with
			// none, the login screen is pushed.
			List<Session> sessions = Session.getActiveSessions();
			if(!sessions.isEmpty()){
				AlertBuilder b = BaseApp.getInstance().getGuiManager().createDialog(R.string.logout_question);
				b.setNegative(getString(R.string.nein), null);
				b.setPositive(getString(R.string.ja), new Runnable() {
					
					@Override
					public void run() {
						for(Session aSession : sessions){
							aSession.logout();
						}
					}
				});
				b.show(getActivity());
			}else{
				nextFragment = new LoginFragment();
			}
		}else if(view == regionButton){
			nextFragment = new RegionsFragment();
		}else if(view == autoDeleteButton){
			nextFragment = new AutoDeleteFragment();
		}else if(view == autoDownloadButton){
			nextFragment = new AutoDownloadFragment();
		}else if(view == autoStoreFilterButton){
			nextFragment = new StoreFilterFragment();
		}else if(view == pushButton){
			nextFragment = new PushSettingsFragment();
		}else if(view == appIdButton){
			nextFragment = new AppIdFragment();
		}else if(view == couponButton){
			nextFragment = new MenuCouponFragment();
		}else if(view == restoreButton){
			// The fragment serves as both restore callback and loading listener; the button is
			// also disabled here, not only in onLoadingStarted, so repeated taps do not start
			// parallel restores.
			RestoreTask restoreTask = new RestoreTask(this, this);
			restoreTask.execute();
			restoreButton.setEnabled(false);
		}else if(view == inappMsgButton){
			getMainActivity().layoutShowAllInappMessages(view);
			shouldCloseMenu = true;
		}else if(view == helloMsgButton){
			getMainActivity().showHelloMessages(false);
			shouldCloseMenu = true;
		}else if(view == updateMsgButton){
			getMainActivity().showUpdateMessages(false);
			shouldCloseMenu = true;
		}else if(view == tutorialButton){
			getMainActivity().showBigPopup();
			shouldCloseMenu = true;
		}else if(view == feedbackButton){
			sendFeedbackEmail();
			shouldCloseMenu = true;
		}else if(view == datenschutzButton){
			// Source order for the privacy page: configured privacy URL, then the stored "privacy"
			// text passed as extraData, then the app's fallback value as extraUrl.
			args = new Bundle();
			args.putString("extraTitle", getString(R.string.menu_datenschutz_button));
			String url = App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null ? App.getInstance().getState().getConfig().getPrivacyUrl() : null;
			if(url != null && url.length() > 0){
				args.putString("extraUrl", url);
			}else{
				String data = App.getInstance().getTextStore().loadText("privacy");
				if(data != null && data.length() > 0){
					args.putString("extraData", data);
				}else{
					args.putString("extraUrl", BaseApp.getInstance().getSubscriptionType());
				}
			}
			webFragment = new PrivacyFragment();
			shouldCloseMenu = true;
		}else if(view == agbButton){
			// Same three-step order as the privacy page, using the termsOfUseUrl parameter and the
			// stored "termsOfUse" text.
			args = new Bundle();
			args.putString("extraTitle", getString(R.string.menu_agb_button));
			String url = App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null ? App.getInstance().getState().getConfig().getParameter("termsOfUseUrl") : null;
			if(url != null && url.length() > 0){
				args.putString("extraUrl", url);
			}else{
				String data = App.getInstance().getTextStore().loadText("termsOfUse");
				if(data != null && data.length() > 0){
					args.putString("extraData", data);
				}else{
					args.putString("extraUrl", BaseApp.getInstance().getAccountId());
				}
			}
			webFragment = new WebViewFragment();
			shouldCloseMenu = true;
		}else if(view == impressumButton){
			// Same three-step order again, using the configured impressum URL and the stored
			// "impressum" text.
			args = new Bundle();
			args.putString("extraTitle", getString(R.string.menu_impressum_button));
			String url = App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null ? App.getInstance().getState().getConfig().getImpressumUrl() : null;
			if(url != null && url.length() > 0){
				args.putString("extraUrl", url);
			}else{
				String data = App.getInstance().getTextStore().loadText("impressum");
				if(data != null && data.length() > 0){
					args.putString("extraData", data);
				}else{
					args.putString("extraUrl", BaseApp.getInstance().getPdfBaseUrl());
				}
			}
			webFragment = new WebViewFragment();
			shouldCloseMenu = true;
		}
		
		if(shouldCloseMenu){
			// The web popup is shown before the menu closes; arguments are attached only when a
			// branch built them.
			if(webFragment != null){
				if(args != null){webFragment.setArguments(args);}
				getMainActivity().showPopup(webFragment);
			}
			getMainActivity().closeMenu(true);
		}else if(nextFragment != null){
			getNavigationParent().showFragment(nextFragment, this, true);
		}
		
		// Tracks the visible label under the settings-menu category, so the event name follows the
		// current localized text; the login button reports a different name when logged in than
		// when logged out.
		if(shouldSendTrkEvent && view instanceof TextView){
			TextView t = (TextView) view;
			BaseApp.getInstance().getTracker().trackEvent("buttonClick", getMainActivity().getTrackingLabel(), "Einstellungsmenu", t.getText().toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each id looked up here must exist in menu_main_fragment, since every result is used at
		// once; every entry except the bubble gets this fragment as click listener.
		View v = inflater.inflate(R.layout.menu_main_fragment, container, false);
		backButton = v.findViewById(R.id.menu_topBar_backBtn);
		backButton.setOnClickListener(this);
		
		kioskButton = v.findViewById(R.id.menu_kioskBtn);
		kioskButton.setOnClickListener(this);
		
		archiveButton = v.findViewById(R.id.menu_archiveBtn);
		archiveButton.setOnClickListener(this);
		
		merkzettelButton = v.findViewById(R.id.menu_merkzettelBtn);
		merkzettelButton.setOnClickListener(this);
		
		themenButton = v.findViewById(R.id.menu_themenBtn);
		themenButton.setOnClickListener(this);
		
		themenBubble = (TextView) v.findViewById(R.id.menu_themenBubble);
		
		newsButton = v.findViewById(R.id.menu_newsBtn);
		newsButton.setOnClickListener(this);
		
		loginButton = (Button) v.findViewById(R.id.menu_loginBtn);
		loginButton.setOnClickListener(this);
		
		regionButton = v.findViewById(R.id.menu_regionBtn);
		regionButton.setOnClickListener(this);
		
		autoDeleteButton = v.findViewById(R.id.menu_autoDeleteBtn);
		autoDeleteButton.setOnClickListener(this);
		
		autoDownloadButton = v.findViewById(R.id.menu_autoDownloadBtn);
		autoDownloadButton.setOnClickListener(this);
		
		autoStoreFilterButton = v.findViewById(R.id.menu_autoStoreFilterBtn);
		autoStoreFilterButton.setOnClickListener(this);
		
		pushButton = v.findViewById(R.id.menu_pushBtn);
		pushButton.setOnClickListener(this);
		
		appIdButton = v.findViewById(R.id.menu_appIdBtn);
		appIdButton.setOnClickListener(this);
		
		couponButton = v.findViewById(R.id.menu_couponBtn);
		couponButton.setOnClickListener(this);
		
		restoreButton = v.findViewById(R.id.menu_restoreBtn);
		restoreButton.setOnClickListener(this);
		
		inappMsgButton = v.findViewById(R.id.menu_inappMsgBtn);
		inappMsgButton.setOnClickListener(this);

		helloMsgButton = v.findViewById(R.id.menu_helloMsgBtn);
		helloMsgButton.setOnClickListener(this);
		
		updateMsgButton = v.findViewById(R.id.menu_updateMsgBtn);
		updateMsgButton.setOnClickListener(this);
		
		tutorialButton = v.findViewById(R.id.menu_tutorialBtn);
		tutorialButton.setOnClickListener(this);

		feedbackButton = v.findViewById(R.id.menu_feedbackBtn);
		feedbackButton.setOnClickListener(this);
		
		datenschutzButton = v.findViewById(R.id.menu_datenschutzBtn);
		datenschutzButton.setOnClickListener(this);
		
		agbButton = v.findViewById(R.id.menu_agbBtn);
		agbButton.setOnClickListener(this);
		
		impressumButton = v.findViewById(R.id.menu_impressumBtn);
		impressumButton.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Logs a Disappeared view event for the SZM session under the infonline key plus "_login",
		// the counterpart of the Appeared event in onResume.
		de.infonline.lib.IOLSession.getSessionForType(de.infonline.lib.IOLSessionType.SZM).logEvent(new de.infonline.lib.IOLViewEvent(de.infonline.lib.IOLViewEvent.IOLViewEventType.Disappeared, BaseApp.getInstance().getInfonlineKey()+"_login", null));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on each resume; events are filtered again in onEvent once the fragment is
		// detached.
		EventBus.register("evLoginStateChanged", this);
		EventBus.register("evAppInitDone", this);
		EventBus.register("EV_NEW_TM_HITS_COUNT", this);
		
		// Toggles the topic entry's parent row, so the whole row hides rather than just the button
		// when the article reader is off.
		if(BaseApp.getInstance().usesArticleReader()){
			if(themenButton != null){((View)themenButton.getParent()).setVisibility(View.VISIBLE);}
		}else{
			if(themenButton != null){((View)themenButton.getParent()).setVisibility(View.GONE);}
		}
		
		// Refreshed on every resume so the menu reflects any state that changed while it was not
		// showing.
		updateRegionButton();
		updateMessageButtons();
		updateLoginButton();
		updateTmHitsBubble();
		
		// The auto-download entry appears only while that feature is active.
		if(BaseApp.getInstance().isAutoDownloadActive()){
			autoDownloadButton.setVisibility(View.VISIBLE);
		}else{
			autoDownloadButton.setVisibility(View.GONE);
		}
		
		de.infonline.lib.IOLSession.getSessionForType(de.infonline.lib.IOLSessionType.SZM).logEvent(new de.infonline.lib.IOLViewEvent(de.infonline.lib.IOLViewEvent.IOLViewEventType.Appeared, BaseApp.getInstance().getInfonlineKey()+"_login", null));
	}

}
