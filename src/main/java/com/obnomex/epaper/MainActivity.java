/*
 * Runs the app's main screen: a left drawer menu, top-bar buttons that swap the kiosk, archive and
 * topic-monitor tabs in main_container, and overlay fragments (onboarding, campaign popup, search)
 * stacked in separate containers. Back presses go first to the overlays, then to the drawer menu,
 * then to the current tab fragment, and only then to the default handling. Opening an issue,
 * article or cloud bookmark checks entitlement, pending document changes and download state, in
 * that order, before the reader is launched. EventBus topics drive the end of app initialisation,
 * finished zip downloads and the end of the probe abo flow. The tracking consent dialog is always
 * offered before the probe abo dialog. The selected tab is kept in currentTab and survives
 * recreation through the saved instance state.
 */
package com.obnomex.epaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.access.IssueAutoDelete;
import com.obnomex.epaper.access.PopRatingManager;
import com.obnomex.epaper.base.BackHandler;
import com.obnomex.epaper.base.BaseActivity;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.gui.FullDrawerLayout;
import com.obnomex.epaper.menu.AutoDeleteFragment;
import com.obnomex.epaper.menu.LoginFragment;
import com.obnomex.epaper.menu.MenuFragment;
import com.obnomex.epaper.menu.RegionsFragment;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.cloud.Bookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.p4p.model.MessageQueue;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentMerge;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.tmgs.TMGSResultEntry;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.NotificationCanceller;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.ByteFormat;
import com.branetra.epaper.levz.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the single click listener for every top-bar button and as the EventBus receiver for
 * the topics registered in onResume and openIssueWithParent.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, EventReceiver {

    // Keep fragments in memory as seperate instances here
    private KioskFragment kioskFragment;

    /**
     * Created lazily through createKioskFragment, then reused for every switch to the kiosk tab.
     */
    public KioskFragment getKioskFragment(){
        if(this.kioskFragment == null) {
            this.kioskFragment = BaseApp.getInstance().createKioskFragment();
        }
        return this.kioskFragment;
    }

    /**
     * Looked up by the tag string resource on every call, so it returns null while no fragment
     * with that tag is attached; openMenuWith and the drawer-closed listener check for that.
     */
    public MenuFragment getMenuFragment(){
        return (MenuFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.menu_tag));
    }
    /**
     * Created lazily in getArchiveFragment and reused afterwards; showArchiveWithAction puts fresh
     * arguments and reloads filters on this same instance every time.
     */
    private ArchiveFragment archiveFragment;

    private FullDrawerLayout drawerLayout;
    private TextView titleView;
    /**
     * Found in onCreate. Any of them may be missing from the layout, so each use either goes
     * through activateView/deactivateView or an explicit null check.
     */
    private View menuButton, kioskButton, archiveButton, themenButton, newsButton, searchButton;

    // Current visible tab
    protected Tab currentTab = Tab.KIOSK_FRAGMENT;

    /**
     * Stored in the saved-state Bundle as a Serializable enum, which Java serialises by constant
     * name, so renaming a constant breaks restoring a state saved under the old name.
     */
    public enum Tab{
        KIOSK_FRAGMENT, ARCHIVE_FRAGMENT, THEMEN_FRAGMENT
    }

    /**
     * Given to the drawer layout in onCreate. It returns true only when the drawer is open and the
     * menu fragment consumed the press; in every other case it returns false.
     */
    private FullDrawerLayout.BackListener backListener = new FullDrawerLayout.BackListener() {
        @Override
        public boolean handleBack() {
            // isMenuOpen is evaluated first, so getMenuFragment is only asked while the drawer is
            // actually open.
            if(isMenuOpen() && getMenuFragment().handleBackPressed()){
                // Back press intercepted
                return true;
            }
            return false;
        }
    };

    /**
     * Set on main_mainLayout in onPostCreate, once the content view exists.
     */
    private View.OnApplyWindowInsetsListener insetsListener = new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            boolean hasChanged = false;

            // Dispatch the insets to every child and consume them if any child did
            if(v instanceof ViewGroup){
                final ViewGroup group = (ViewGroup) v;
                for(int i = 0; i < group.getChildCount(); i++){
                    final View c = group.getChildAt(i);
                    // Every child receives the original insets, not what an earlier child
                    // returned. For example, with three children where only the second consumes,
                    // hasChanged becomes true and the system window insets are consumed for the
                    // parent as well.
                    final WindowInsets newInsets = c.dispatchApplyWindowInsets(insets);
                    if(newInsets.isConsumed()){
                        hasChanged = true;
                    }
                }
            }
            if(hasChanged){
                return insets.consumeSystemWindowInsets();
            }else{
                return insets;
            }
        }
    };

    /**
     * Locks the activity to portrait orientation when the app requests it. Otherwise the
     * orientation is left unspecified.
     */
    private void applyOrientation() {
        // Portrait when isTablet returns true, otherwise unspecified. This is reapplied on
        // create, resume and configuration change.
        setRequestedOrientation(BaseApp.getInstance().isTablet() ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Does nothing when the layout has no title view. Otherwise the switch covers all three tabs,
     * so the title always matches currentTab.
     */
    private void updateTitle(){
        if(titleView == null){ return; }
        switch(currentTab){
            case KIOSK_FRAGMENT:
                titleView.setText(R.string.kiosk_tab);
                break;
            case ARCHIVE_FRAGMENT:
                titleView.setText(R.string.archive_tab);
                break;
            case THEMEN_FRAGMENT:
                titleView.setText(R.string.themen_tab);
                break;
        }
    }

    private void activateView(View v){
        if(v == null){ return; }
        v.setActivated(true);
    }

    private void deactivateView(View v){
        if(v == null){ return; }
        v.setActivated(false);
    }

    /**
     * Clears the activated state of the other tab buttons and sets it on btn. Passing null
     * deactivates all three, because activateView ignores null.
     */
    private void selectTab(View btn){
        if(kioskButton != btn){ deactivateView(kioskButton); }
        if(archiveButton != btn){ deactivateView(archiveButton); }
        if(themenButton != btn){ deactivateView(themenButton); }
        activateView(btn);
    }

    /**
     * Reached from handleDownloadRequest when an already downloaded document has changes. The data
     * argument is passed unchanged to updateIssueDefault or openIssue, whichever button the user
     * picks.
     */
    private void showUpdatedDocPopup(final PdfDocument doc, final Object data){
        if(doc == null){ return; }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent view, so the layout params of the popup root are not applied.
        View content = inflater.inflate(R.layout.updated_document_popup, null); // Inflate custom content
        View downloadView = content.findViewById(R.id.updatedDoc_downloadButton);
        View openView = content.findViewById(R.id.updatedDoc_openButton);

        // Create popup
        DialogFactory.PopupHelper popupHelper = BaseApp.getInstance().getGuiManager()
                .createPopup(content,
                        getResources().getDimensionPixelSize(R.dimen.updated_document_width),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.updated_document_margin),
                        getResources().getDimensionPixelSize(R.dimen.updated_document_margin));
        final PopupWindow popup = popupHelper.createPopupWindow(this, null);

        // Register click listeners
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        // Each button dismisses the popup before starting its action, so the popup is already gone
        // when the download or the reader starts.
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                updateIssueDefault(doc, data);
            }
        });

        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                openIssue(doc, data);
            }
        });

        // Show popup
        popupHelper.showAtLocation(this, findViewById(R.id.main_mainLayout), Gravity.CENTER);
    }

    /**
     * Rebuilds the view of the tab fragment in main_container, so it shows the current data.
     */
    @Override
    public void refreshContent() {
        final P4PFragment frag = getCurrentFragment();
        if(frag != null){
            // Detaching and then attaching in one transaction makes the fragment destroy and
            // rebuild its view while keeping the same instance. commitAllowingStateLoss lets this
            // run even after the activity state has been saved.
            getSupportFragmentManager().beginTransaction().detach(frag).attach(frag).commitAllowingStateLoss();
        }
    }

    public boolean isMenuOpen(){
        // The drawer is always addressed by Gravity.LEFT, here as well as in openMenuWith,
        // closeMenu and onBackPressed.
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    // Remove overlay fragments
    public void removeOverlayFragments(){
        // Each overlay is removed in its own transaction without animation. Unlike
        // removeOnboarding, this method shows no pending tracking or probe abo dialog afterwards.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
        if(frag != null){
            FragmentTransaction ftran = getSupportFragmentManager().beginTransaction();
            ftran.remove(frag);
            ftran.commitAllowingStateLoss();
        }

        frag = getSupportFragmentManager().findFragmentByTag("bigPopup");
        if(frag != null){
            FragmentTransaction ftran = getSupportFragmentManager().beginTransaction();
            ftran.remove(frag);
            ftran.commitAllowingStateLoss();
        }
    }

    public void showArchive(){
        // The "showArchive" action also selects the "Meine Ausgaben" screen name for tracking in
        // showArchiveWithAction.
        showArchiveWithAction("showArchive");
    }

    /**
     * The action reaches the archive fragment as extraAction. A screen view is sent only for
     * "showArchive" or "showMerkzettel" (case-insensitive); any other action, or null, sends none.
     */
    public void showArchiveWithAction(String action) {
        Bundle b = new Bundle();
        b.putString("extraAction", action);
        // Filters and arguments are updated on the cached instance even when it is already shown;
        // in that case the replace below is skipped and the fragment keeps its place.
        getArchiveFragment().loadFilters(true);
        getArchiveFragment().setArguments(b);

        // The replace runs only when a different fragment is in main_container, so pressing the
        // active tab again does not re-add the same instance.
        if(!(getCurrentFragment() instanceof ArchiveFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, getArchiveFragment());
            transaction.commit();
        }

        selectTab(archiveButton);
        currentTab = Tab.ARCHIVE_FRAGMENT;
        updateTitle();
        // Every tab switch also closes an open search overlay with its exit animation.
        removeSearchFragment(true);
        if(action != null && action.equalsIgnoreCase("showArchive"))
            BaseApp.getInstance().getTracker().trackScreen("Meine Ausgaben");
        else if (action != null && action.equalsIgnoreCase("showMerkzettel"))
            BaseApp.getInstance().getTracker().trackScreen("Merkzettel");
    }


    public void showKiosk() {
        // Same pattern as the archive: replace only when the kiosk is not already shown, using the
        // lazily created kiosk fragment.
        if(!(getCurrentFragment() instanceof KioskFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, getKioskFragment());
            transaction.commit();
        }

        selectTab(kioskButton);
        currentTab = Tab.KIOSK_FRAGMENT;
        updateTitle();
        removeSearchFragment(true);

        BaseApp.getInstance().getTracker().trackScreen("Kiosk");
    }

    public void showThemen() {
        // don't add fragment here, delegate to search provider
        TmgsManager.getInstance().getHost().showMonitorIn(this, R.id.main_container);

        // The monitor is placed in main_container by the search host rather than by this activity,
        // but highlight, currentTab, title and search removal follow the same steps as the other
        // tabs.
        selectTab(themenButton);
        currentTab = Tab.THEMEN_FRAGMENT;
        updateTitle();
        removeSearchFragment(true);

        BaseApp.getInstance().getTracker().trackScreen("Themenradar");
    }

    /**
     * Arguments are set on the fragment returned by the host on every call. The fragment is added
     * to main_full_screen_container only if none tagged searchFragment exists yet; otherwise no
     * transaction runs. PHRASE_TO_FILL_IN is left out entirely when phrase is null.
     */
    public void showSearch(String phrase, boolean calledToAddTopic, boolean showAnim) {
        Fragment frag = TmgsManager.getInstance().getHost().findSearchFragment(this);
        Bundle b = new Bundle();
        if(phrase != null){
            b.putString("PHRASE_TO_FILL_IN", phrase);
        }
        b.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);

        frag.setArguments(b);

        if(getSupportFragmentManager().findFragmentByTag("searchFragment") == null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Set animations
            if(showAnim){
                // Enter animation pushes the search in; the fragment underneath gets no exit
                // animation.
                ft.setCustomAnimations(R.anim.frag_push_in, R.anim.frag_no_anim);
            }
            ft.add(R.id.main_full_screen_container, frag, "searchFragment");
            ft.commit();
        }
        BaseApp.getInstance().getTracker().trackScreen("Suche");
    }

    /**
     * Does nothing when no search fragment is attached, which makes it harmless to call on every
     * tab switch.
     */
    public void removeSearchFragment(boolean animate){
        Fragment frag = getSupportFragmentManager().findFragmentByTag("searchFragment");
        if(frag != null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Set animations
            if(animate){
                ft.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_pop_out);
            }
            ft.remove(frag);
            ft.commit();
        }
    }

    public void showBigPopup(){
        // The tag check prevents stacking a second campaign popup when this is called again while
        // one is shown.
        if(getSupportFragmentManager().findFragmentByTag("bigPopup") == null){
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in, R.anim.frag_no_anim);
            transaction.add(R.id.main_full_screen_container, new CampaignFragment(), "bigPopup");
            transaction.commit();
        }
    }

    public void removeBigPopup(boolean animate){
        // Mirrors showBigPopup: the popup slides out when animate is true and disappears at once
        // otherwise; nothing happens when it is not attached.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("bigPopup");
        if(frag != null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if(animate){
                ft.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_slide_out);
            }
            ft.remove(frag);
            ft.commit();
        }
    }

    /**
     * After the onboarding is removed, or when it was never attached, pending dialogs are shown.
     * The tracking dialog takes precedence and chains to the probe abo dialog itself, so the probe
     * abo dialog is shown directly only when no tracking message is pending.
     */
    public void  removeOnboarding(boolean animate){
        final Fragment frag = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
        if(frag != null){
            // commit throws IllegalStateException once the activity state has been saved; the
            // catch keeps that from ending the method, so the dialog checks below still run.
            try {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animate) {
                    ft.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_slide_out);
                }
                ft.remove(frag);
                ft.commit();
            }catch(Throwable t){
                // Generally just prevent any crash as this does not really harm anything
            }
        }

        // Show tracking dialog?
        if(BaseApp.getInstance().getTracker().isTrackingMessagePending()){
            showTrackingDialog();
        }else if(BaseApp.getInstance().getContentManager().isCheckMessagePending()){
            // Show probe abo dialog if it should be shown
            showProbeAboDialog();
        }
    }

    /**
     * Opens the drawer if it is closed, then resets the menu fragment to its root page. For
     * "showLogin", "showRegion" or "showAutoDelete" (case-insensitive) it pushes that page and
     * sets shouldDismissMenu to true. Any other action, like null, only resets the menu with
     * shouldDismissMenu false.
     */
    public void openMenuWith(boolean animated, String extraAction) {
        // true = menu was not open and is now open
        boolean isOpened = false;
        if(!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // Only open menu when it is closed
            drawerLayout.openDrawer(Gravity.LEFT, animated);
            // Records that this call opened the drawer, which later decides whether the pushed
            // page is animated.
            isOpened = true;
        }

        // if open with a given extra action
        MenuFragment menuFragment = getMenuFragment();
        if(extraAction != null) {
            if(menuFragment != null) {

                BaseNavFragment toOpen = null;
                if(extraAction.equalsIgnoreCase("showLogin")) {
                    toOpen = new LoginFragment();
                }
                else if(extraAction.equalsIgnoreCase("showRegion")) {
                    toOpen = new RegionsFragment();
                }
                else if(extraAction.equalsIgnoreCase("showAutoDelete")) {
                    toOpen = new AutoDeleteFragment();
                }

                if(toOpen != null) {
                    // immediately dismiss the menu
                    Bundle b = new Bundle();
                    // Arguments are replaced on every call, so a true value from an earlier action
                    // call does not remain after a plain openMenu.
                    b.putBoolean("shouldDismissMenu", true);
                    menuFragment.setArguments(b);
                    // Clears any pushed pages without animation first, so the new page is shown
                    // over whatever remains after popping.
                    menuFragment.popAllChildren(false);

                    // When this call just opened the drawer, the page is pushed without animation.
                    // Only when the drawer was already open does the caller's animated flag apply.
                    menuFragment.showFragment(
                            toOpen,
                            menuFragment.getCurrentFragment(),
                            isOpened ? false : animated);
                }
                else { // extra action not found, just open menu without action
                    Bundle b = new Bundle();
                    b.putBoolean("shouldDismissMenu", false);
                    menuFragment.setArguments(b);
                    menuFragment.popAllChildren(false);
                }
            }
        }
        else {
            if(menuFragment != null) {
                Bundle b = new Bundle();
                b.putBoolean("shouldDismissMenu", false);
                menuFragment.setArguments(b);
                menuFragment.popAllChildren(false);
            }
        }
    }

    public void openMenu(boolean animated){
        openMenuWith(animated, null);
    }

    /**
     * Does nothing when the drawer is already closed.
     */
    public void closeMenu(boolean animated){
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // Only close menu when it is open
            drawerLayout.closeDrawer(Gravity.LEFT, true);
        }
    }

    /**
     * Order: onboarding, search, campaign popup, drawer menu, current tab fragment, then the
     * default handling. Onboarding and search always end processing here, even when they do not
     * intercept; the campaign popup ends it only when it intercepts.
     */
    @Override
    public void onBackPressed(){
        // Let any overlays handle the back button first
        final Fragment frag = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
        if(frag instanceof BackHandler) {
            boolean intercepted = ((BackHandler) frag).handleBackPressed();
            if(!intercepted){
                // Interception not handled -> just close app
                finish();
            }
            return;
        }

        final Fragment fragSearch = getSupportFragmentManager().findFragmentByTag("searchFragment");
        if(fragSearch instanceof BackHandler) {
            boolean intercepted = ((BackHandler) fragSearch).handleBackPressed();
            if(!intercepted){
                // Interception not handled -> close the search
                removeSearchFragment(true);
            }
            return;
        }

        Fragment bigPopup = getSupportFragmentManager().findFragmentByTag("bigPopup");
        if(bigPopup instanceof BackHandler){
            if(((BackHandler) bigPopup).handleBackPressed()){
                // Intercepted
                return;
            }
        }

        // While the menu is open, the menu fragment gets the press first. If it does not handle
        // it, the drawer closes; either way the tab fragment never sees this press.
        if(this.isMenuOpen()){ // Menu is open -> handle back presss
            if(!getMenuFragment().handleBackPressed()){
                // Back press was not handled -> close menu
                this.closeMenu(true);
            }
            return;
        }

        // Check if main fragment handles back
        P4PFragment currentFragment = getCurrentFragment();
        // Only tab fragments that are BaseNavFragment instances can intercept; the topic monitor
        // or any other fragment falls through to the default handling.
        if(currentFragment instanceof BaseNavFragment){
            if(((BaseNavFragment) currentFragment).handleBackPressed()){
                // Back press handled -> return
                return;
            }
        }

        // Falls back to the framework's back handling when nothing above consumed the press.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The menu button toggles the drawer. Each tab button first logs a buttonClick event whose
        // label is that of the tab being left, because getTrackingLabel reads currentTab before
        // the show method changes it.
        if(v == menuButton){
            if(isMenuOpen()){
                // Close the menu
                // Only close when already on tree visible level
                final MenuFragment fragment = getMenuFragment();
                // On a menu page with a back button, the tap does nothing at all, because
                // handleBackPressed is never called. On the root page the fragment may still
                // consume it, and only otherwise does the drawer close.
                if(!fragment.hasBackButton() && !fragment.handleBackPressed()) {
                    closeMenu(true);
                }
            }else{
                // Open the menu
                openMenu(true);
            }
        }else if(v == kioskButton){
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", getTrackingLabel(), "Kiosk", null);
            showKiosk();
        }else if(v == archiveButton){
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", getTrackingLabel(), "Meine Ausagben", null);
            showArchive();
        }else if(v == themenButton){
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", getTrackingLabel(), "Themenradar", null);
            showThemen();
        }else if(v == newsButton){
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", getTrackingLabel(), "News", null);
            // Open news as native feature
            Bundle b = new Bundle();
            // The news screen is a WebViewFragment shown as a popup, loading the app's entry point
            // URL under the news button title.
            b.putString("extraTitle", getString(R.string.menu_news_button));
            b.putString("extraUrl", BaseApp.getInstance().getEntryPoint());

            final WebViewFragment webFrag = new WebViewFragment();
            webFrag.setArguments(b);
            showPopup(webFrag);
        } else if (v == searchButton) {
            // Opens an empty search, not in add-topic mode, with the push-in animation.
            showSearch(null, false, true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the requested orientation whenever the activity receives a configuration
        // change itself.
        applyOrientation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.main_activity);
        // The ads SDK is initialised on every activity creation, before the app services are set
        // up.
        MobileAds.initialize(this);
        // Initialize app services
        App.getInstance().initializeServices(this);

        // Update app class
        App.getInstance().setActivityClass(MainActivity.class);

        // Set screen orientation
        applyOrientation();

        // Find views
        drawerLayout = (FullDrawerLayout) findViewById(R.id.main_drawerLayout);
        // The scrim dims the content under the open drawer; the status bar background is drawn by
        // the drawer layout.
        drawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // The back listener lets the drawer layout ask the menu fragment about back presses while
        // the drawer itself has focus.
        drawerLayout.setBackListener(this.backListener);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}
            @Override
            public void onDrawerStateChanged(int newState) {}

            @Override
            public void onDrawerClosed(View drawerView) {
                // Tell menu the drawer is closed
                final MenuFragment menuFrag = getMenuFragment();
                // Only touches the menu when it is attached; keyboards opened by menu pages are
                // dismissed once the drawer has closed.
                if(menuFrag != null){
                    // Notify all menu children for UI update (onResume includes UI update)
                    menuFrag.dismissChildKeyboards();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {}
        });

        // Find main top bar views
        titleView = (TextView) findViewById(R.id.mainTopBar_title);
        // Only buttons present in the layout get this activity as their listener; onClick tells
        // them apart by identity.
        menuButton = findViewById(R.id.mainTopBar_menuBtn);
        if(menuButton != null){ menuButton.setOnClickListener(this); }
        kioskButton = findViewById(R.id.mainTopBar_kioskBtn);
        if(kioskButton != null){ kioskButton.setOnClickListener(this); }

        archiveButton = findViewById(R.id.mainTopBar_archiveBtn);
        if(archiveButton != null){
            archiveButton.setOnClickListener(this);
        }

        themenButton = findViewById(R.id.mainTopBar_themenBtn);
        if(themenButton != null){ themenButton.setOnClickListener(this); }
        newsButton = findViewById(R.id.mainTopBar_newsBtn);
        if (newsButton != null) { newsButton.setOnClickListener(this); }

        searchButton = findViewById(R.id.mainTopBar_searchBtn);
        if(searchButton != null){ searchButton.setOnClickListener(this); }

        // Load state if given
        if(savedInstanceState != null){
            // Only the tab selection is restored here. The fragments themselves are restored by
            // the fragment manager, so this value only feeds the highlight, the title and the
            // tracking label.
            this.currentTab = (Tab)savedInstanceState.getSerializable("last_fragment_key");
        }

        // Update title to proper value
        updateTitle();
    }

    @Override
    protected void onPause() {
        // The rating manager is notified before the framework pause runs.
        PopRatingManager.INSTANCE.onApplicationPause(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Set in onPostCreate, after onCreate has set the content view, so main_mainLayout exists.
        findViewById(R.id.main_mainLayout).setOnApplyWindowInsetsListener(insetsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapply screen orientation in case the device has changed in between
        applyOrientation();

        // Close possible older notifications
        NotificationCanceller.cancel(this);

        // Subscribed on every resume. onEvent handles these two topics, together with the download
        // topics subscribed in openIssueWithParent.
        EventBus.register("evAppInitDone", this); // Watch for init completion
        EventBus.register("evProbeAboFinished", this); // Watch for probe abo dialog showing

        // check app states
        boolean showLoading = !App.getInstance().checkAppState(false);

        // Onboarding was already shown -> restore the selected tab
        if(showLoading && (App.getAppPreferences().getBoolean("prefOnboardingShowed", false))) {
            // Reached when checkAppState returned false and onboarding was shown before.
            // showLoading is cleared so the dialogs below can run, onLoadingFinished is called at
            // once, and the button of the restored tab is highlighted.
            showLoading = false;
            onLoadingFinished();

            switch(currentTab){
                case KIOSK_FRAGMENT:
                    selectTab(kioskButton);
                    break;
                case ARCHIVE_FRAGMENT:
                    selectTab(archiveButton);
                    break;
                case THEMEN_FRAGMENT:
                    selectTab(themenButton);
                    break;
            }
            updateTitle();
        }
        else {
            // This branch runs whenever the condition above fails, including when checkAppState
            // returned true. The onboarding fragment is added to main_splash unless one with its
            // tag is already attached.
            boolean showOnboarding = (getSupportFragmentManager().findFragmentByTag("onboardingFragment") == null);
            if(showOnboarding){
                // Create onboarding fragment here
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.main_splash, new OnboardingFragment(), "onboardingFragment");
                transaction.commit();
            }
        }

        // adjust navbar depending on usesArticleReader
        if(BaseApp.getInstance().usesArticleReader()) {
            // The topic tab and the search button are shown only when the app uses the article
            // reader; otherwise they are removed from the layout.
            if(themenButton != null) {
                themenButton.setVisibility(View.VISIBLE);
            }
            if(searchButton != null) {
                searchButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(themenButton != null) {
                themenButton.setVisibility(View.GONE);
            }
            if(searchButton != null) {
                searchButton.setVisibility(View.GONE);
            }
        }

        // While showLoading is still true, the dialogs are left to removeOnboarding or to the
        // evProbeAboFinished event instead.
        if (!showLoading) {
            // Show tracking dialog first
            if(BaseApp.getInstance().getTracker().isTrackingMessagePending()){
                showTrackingDialog();
            }else if(BaseApp.getInstance().getContentManager().isCheckMessagePending()){
                showProbeAboDialog();
            }
        }
        // The rating manager is told about the resume after all UI setup above.
        PopRatingManager.INSTANCE.onApplicationResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current active tab
        outState.putSerializable("last_fragment_key", currentTab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the app has no state, the campaign popup, search overlay and restored tab fragment
        // are removed. main_container is then empty, which is the case in which the evAppInitDone
        // handler calls showKiosk. Each removal has its own catch, so a failing commit does not
        // skip the others.
        if(App.getInstance().getState() == null){
            // Remove the big popup if it is open
            try{
                Fragment bigPopup = getSupportFragmentManager().findFragmentByTag("bigPopup");
                if(bigPopup != null){
                    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(bigPopup);
                    ft.commit();
                }
            }catch(Throwable t){}

            // Remove the search fragment if it is open
            try{
                Fragment search = getSupportFragmentManager().findFragmentByTag("searchFragment");
                if(search != null){
                    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(search);
                    ft.commit();
                }
            }catch(Throwable t){}

            // Remove the current fragment
            try{
                P4PFragment frag = getCurrentFragment();
                if(frag != null){
                    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }
            }catch(Throwable t){}
        }
    }

    private void showProbeAboDialog(){
        // Get max probe abo days
        int days = 0;
        // days becomes the largest probe abo day count among regions that offer a probe. For
        // example, regions with 7 and 30 days plus one without a probe give 30; with no probe
        // region it stays 0.
        final List<ProductGroup> groups = BaseApp.getInstance().getContentManager().getRegions();
        for(ProductGroup g : groups){
            if(g.findProbe(true) != null && g.getProperties().getProbeAboDays() > days){
                days = g.getProperties().getProbeAboDays();
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.probeabo_title)
                .setMessage(getString(R.string.probeabo_message, days));

        // OK and cancel both clear the pending flag, so the dialog does not return on the next
        // resume. There is no negative button.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Don't show again
                BaseApp.getInstance().getContentManager().setCheckMessagePending(false);
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Don't show again
                BaseApp.getInstance().getContentManager().setCheckMessagePending(false);
            }
        });

        builder.create().show();
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must be chosen. Both clear the
     * pending flag, set the tracking choice and then chain to the probe abo dialog if that one is
     * still pending.
     */
    private void showTrackingDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tracking_title)
                .setMessage(getString(R.string.tracking_message, getString(R.string.app_name)));

        builder.setPositiveButton(R.string.tracking_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Enable tracking
                BaseApp.getInstance().getTracker().setTrackingMessagePending(false);
                BaseApp.getInstance().getTracker().setTrackingEnabled(true);
                if(BaseApp.getInstance().getContentManager().isCheckMessagePending()) {
                    showProbeAboDialog();
                }
            }
        });

        builder.setNegativeButton(R.string.tracking_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Disable tracking
                BaseApp.getInstance().getTracker().setTrackingMessagePending(false);
                BaseApp.getInstance().getTracker().setTrackingEnabled(false);
                if(BaseApp.getInstance().getContentManager().isCheckMessagePending()) {
                    showProbeAboDialog();
                }
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public PdfReader.ReaderIntentBuilder buildPdfIntent(final PdfDocument issue, final int pageIndex, final boolean animated,
                                                        final boolean previewContent){
        // The base builder may be null; it is then returned unchanged and no extras are added.
        final PdfReader.ReaderIntentBuilder builder = super.buildPdfIntent(issue, pageIndex, animated, previewContent);
        if(builder != null && issue != null) {
            final String coverUrl = issue.getCoverUrl(false);
            builder.getIntent().putExtra("PDF_COVER_URL", coverUrl);

            // Check if ads are supported for this document
            final boolean adsSupported = !BaseApp.getInstance().getContentManager().isAccessRegion(issue.getGroup()) &&
                    !BaseApp.getInstance().getContentManager().isFallbackRegion(issue.getGroup());
            builder.getIntent().putExtra("ADS_SUPPORTED", adsSupported);
            builder.getIntent().putExtra("gaPdfTrackingLabel", AnalyticsTracker.getTrackingName(issue));
            builder.getIntent().putExtra("gaArticleTrackingLAbel", AnalyticsTracker.getTrackingName(issue));
            builder.getIntent().putExtra("PDF_IS_BEILAGE", BaseApp.getInstance().getContentManager().isAccessRegion(issue.getGroup()));
            builder.getIntent().putExtra("GROUP_NAME", issue.getName());

            try{
                // Feedback extras are added only while the rating prompt is due. An exception
                // partway through leaves the extras already put in place and drops the rest, and
                // the builder is still returned.
                if (PopRatingManager.INSTANCE.shouldShowRating()) {
                    builder.getIntent().putExtra("extra_feedback_app_name", getResources().getString(R.string.app_name));
                    builder.getIntent().putExtra("extra_feedback_hardware_name", AppConfig.instance.getDeviceInfo());
                    builder.getIntent().putExtra("extra_feedback_os_version", AppConfig.instance.getOsVersion());
                    builder.getIntent().putExtra("extra_feedback_app_version", AppConfig.instance.getAppVersionName(this.getApplicationContext()));
                    // With includeAppIdInFeedback off, the app id extra is an empty string rather
                    // than absent.
                    builder.getIntent().putExtra("extra_feedback_app_id", AppConfig.includeAppIdInFeedback ? getString(R.string.feedbackMailAppIdTemplate, DeviceIdentity.getInstance().getStoredToken()) : "");
                    builder.getIntent().putExtra("extra_feedback_device_id", DeviceIdentity.getInstance().getDeviceLabel());

                    String freeStorageFormatted = null;
                    try {
                        // Any failure reading free space on the primary volume is replaced by the
                        // storage-unknown text, so the extra is always set in this branch.
                        freeStorageFormatted = ByteFormat.format(StorageManager.getInstance().getPrimaryVolume(false).getAvailableBytes());
                    }
                    catch(Throwable t) {
                        freeStorageFormatted = getString(R.string.feedback_email_storage_unknown);
                    }
                    builder.getIntent().putExtra("extra_feedback_storage_remaining", freeStorageFormatted);
                }
            }
            catch (Exception e){}
        }
        return builder;
    }

    @Override
    public void onStateReady(final AppState state) {
        super.onStateReady(state);
        try {
            // Pushes the same device and app details as buildPdfIntent into the rating manager,
            // once the app state is ready and only while the rating prompt is due.
            if (PopRatingManager.INSTANCE.shouldShowRating()) {
                PopRatingManager.INSTANCE.setDeviceName(AppConfig.instance.getDeviceInfo());
                PopRatingManager.INSTANCE.setOsVersion(AppConfig.instance.getOsVersion());
                PopRatingManager.INSTANCE.setAppIdInfo(AppConfig.includeAppIdInFeedback ? getString(R.string.feedbackMailAppIdTemplate, DeviceIdentity.getInstance().getStoredToken()) : "");
                PopRatingManager.INSTANCE.setDeviceId(DeviceIdentity.getInstance().getDeviceLabel());
                String freeStorageFormatted = null;
                try {
                    freeStorageFormatted = ByteFormat.format(StorageManager.getInstance().getPrimaryVolume(false).getAvailableBytes());
                } catch (Throwable t) {
                    freeStorageFormatted = getString(R.string.feedback_email_storage_unknown);
                }
                PopRatingManager.INSTANCE.setFreeStorage(freeStorageFormatted);

                PopRatingManager.INSTANCE.setAppVersion(AppConfig.instance.getAppVersionName(this.getApplicationContext()));
                PopRatingManager.INSTANCE.setLegacyValue(getResources().getString(R.string.app_name));

                // The feedback address is chosen by the stored language. When that entry is
                // missing or empty, the "de" entry is used instead, which may itself be null.
                String feedbackEmail = state.getConfig().getFeedbackEmailParams().get(DeviceIdentity.getInstance().getStoredLanguage());
                if (feedbackEmail == null || feedbackEmail.length() == 0) {
                    feedbackEmail = state.getConfig().getFeedbackEmailParams().get("de");
                }
                PopRatingManager.INSTANCE.setFeedbackEmail(feedbackEmail);

                final Map<String, String> ratingLabels = state.getConfig().getParameters();

                // The three rating timings are passed as the raw config strings; a missing key
                // yields null from the map.
                PopRatingManager.INSTANCE.setShowTime(ratingLabels.get("APPRatingP1"));
                PopRatingManager.INSTANCE.setRemindTime(ratingLabels.get("APPRatingP2"));
                PopRatingManager.INSTANCE.setSkipTime(ratingLabels.get("APPRatingP3"));
            }
        } catch (Exception e) {}
    }

    @Override
    public void showHelloMessages(boolean onlyNew) {
        // Show hello messages
        final AppState state = App.getInstance().getState();
        // Only works on a loaded state. With onlyNew false the message is shown regardless of its
        // new flag.
        if(state != null && state.isLoaded()){
            final MessageQueue queue = state.getConfig().getHelloMessages();
            if(queue != null && (!onlyNew || queue.hasNewHello())){
                final String msg = queue.getHelloMessage();
                // The message is marked as shown before the empty check, so an empty or null
                // message still counts as shown and is not offered again as new.
                queue.markHelloShown();
                if(msg != null && msg.length() > 0){
                    final String title = getResources().getString(R.string.menu_hello_message);
                    MessageFragment messageFrag = MessageFragment.newInstance(title, msg, null, null);
                    showPopup(messageFrag);
                }
            }
        }
    }

    @Override
    public void showUpdateMessages(boolean onlyNew) {
        // Show update messages
        final AppState state = App.getInstance().getState();
        // Same flow as showHelloMessages, but it uses the update side of the queue returned by
        // getHelloMessages: hasNewUpdate, getUpdateMessage and markUpdateShown.
        if (state != null && state.isLoaded()) {
            final MessageQueue queue = state.getConfig().getHelloMessages();
            if (queue != null && (!onlyNew || queue.hasNewUpdate())) {
                final String msg = queue.getUpdateMessage();
                queue.markUpdateShown();
                if (msg != null && msg.length() > 0) {
                    final String title = getResources().getString(R.string.menu_update_message);
                    MessageFragment messageFrag = MessageFragment.newInstance(title, msg, null, null);
                    showPopup(messageFrag);
                }
            }
        }
    }

    public boolean showIssue(final PdfDocument doc, final int page0, final P4PFragment requester){
        // Opens without a parent issue, so the buy dialog gets no parentIssueId.
        return openIssueWithParent(doc, null, page0, requester);
    }

    /**
     * Returns true only when openPdfIssue (openIssueHtml for an HTML issue) opens the document. Every
     * other path returns false: buy dialog, direct download, update dialog, missing download client,
     * or download not finished.
     */
    public boolean openIssueWithParent(final PdfDocument doc, final PdfDocument parent, final int page0,
            final P4PFragment requester){
        if(doc == null){ return false; }

        // Entitlement is checked first; an issue that is not purchased never reaches the change or
        // download checks.
        if(!App.getInstance().getPurchaseStore().isEntitled(doc)){
            // doc is not purchased -> trigger buying
            if(doc.isDefaultProductActive()){
                // Default product active -> start the download directly
                App.getInstance().openIssue(doc, null, true, null);
                // A download starts here, but the result is false because nothing has been opened
                // yet.
                return false;
            }else{
                // Show the buy dialog
                final Bundle b = new Bundle();
                b.putInt("issueId", doc.getId());
                // parentIssueId is added only when a parent is given, so BuyFragment can tell a
                // standalone issue from one opened through a parent.
                if(parent != null){ b.putInt("parentIssueId", parent.getId()); } // Parent ID if set
                final BuyFragment frag = new BuyFragment();
                frag.setArguments(b);
                showPopup(frag);
                return false;
            }
        }

        // hasChanges needs the merged form: a document that already is a merge is used as is, any
        // other is resolved through the entitlement store.
        final PdfDocumentMerge merge;
        if(doc instanceof PdfDocumentMerge){
            merge = (PdfDocumentMerge)doc;
        }else{
            merge = App.getInstance().getEntitlementStore().getMerged(doc);
        }

        // Handle doc updates -> show download dialog if updates are available
        if(merge.hasChanges()){
            // do not set dummy parameter but still call method - no onCancel action is necessary here
            handleDownloadRequest(requester, merge, null);
            return false;
        }

        // Find the download request for this document (merge)
        ZipDirectory dir = App.getInstance().getDownloadClient(doc);
        if(dir == null){
            return false;
        }

        // 3 is the state that handleDownloadRequest and the open call below treat as a finished
        // download. Otherwise, if openIssue accepts the document, the activity subscribes to the
        // directory's event name so onEvent can react when the download completes.
        if(dir.getState() != 3){
            if(App.getInstance().openIssue(doc)){
                EventBus.register(dir.getEventName(), this); // show popup after completed
            }
            return false;
        }

        // Download OK -> now open the document, an HTML issue in the HTML reader
        if(doc.isHtml()){ return openIssueHtml(doc, page0, false); }
        // Both reader calls pass false as their last argument, and their result becomes the return
        // value.
        return openPdfIssue(doc, page0, false);
    }

    /**
     * Always returns false. The download button starts the download, stores what to open once it
     * is done, and shows a BuyFragment with dialogMode 1 for the issue.
     */
    protected boolean showMissingDocumentDialog(final PdfDocument doc, final String articleId,
                                                        final Bookmark bookmark){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.favDocumentMissingDialogMsg);

        builder.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                App.getInstance().openIssue(doc);

                // A bookmark of any type other than text_article or av_bookmark is kept as pending
                // bookmark. Otherwise the document and articleId are kept as pending request; from
                // openCloudBookmark, which passes no article id, a text_article bookmark stores a
                // null articleId.
                if (bookmark != null && !bookmark.getType().equals("text_article") && !bookmark.getType().equals("av_bookmark"))
                    BaseApp.getInstance().setPendingBookmark(bookmark);
                else
                    BaseApp.getInstance().setPendingRequest(doc, articleId);

                final Bundle b = new Bundle();
                b.putInt("issueId", doc.getId());
                b.putInt("dialogMode", 1);
                BuyFragment buyFrag = new BuyFragment();
                buyFrag.setArguments(b);
                showPopup(buyFrag);
            }
        });

        builder.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();

        return false;
    }

    /**
     * Follows openIssueWithParent without the entitlement check. A document that is not downloaded
     * gets the missing-document dialog instead of a download start.
     */
    public boolean openArticle(final PdfDocument doc, final String articleId, final P4PFragment requester){
        if(doc == null){ return false; }

        final PdfDocumentMerge merge;
        if(doc instanceof PdfDocumentMerge){
            merge = (PdfDocumentMerge)doc;
        }else{
            merge = App.getInstance().getEntitlementStore().getMerged(doc);
        }

        // Handle doc updates -> show download dialog
        if(merge.hasChanges()){
            // do not set dummy parameter but still call method - no onCancel action is necessary here
            handleDownloadRequest(requester, merge, null);
            return false;
        }

        // Check if we have the doc downloaded
        ZipDirectory dir = App.getInstance().getDownloadClient(doc);
        if(dir == null){
            return false;
        }

        if (dir.getState() != 3) {
            return showMissingDocumentDialog(doc, articleId, null);
        }

        // Page -1 is passed together with the article id extra, and the reader opens animated
        // without preview content.
        PdfReader.ReaderIntentBuilder builder = buildPdfIntent(doc, -1, true, false);
        if (builder == null) return false;
        builder.getIntent().putExtra("extra_pdf_article_id_tag", articleId);

        // The result of start becomes the return value, so true means the reader was launched.
        return builder.start();
    }

    /**
     * Without network, whatever is on the device is opened. A finished download shows the
     * reload-or-open popup and returns true. Any other state starts the default update and returns
     * false. Any throwable, including a null download client, ends in false.
     */
    protected boolean handleDownloadRequest(P4PFragment requester, PdfDocument pdfDocument, Object onCancelData){
        if(pdfDocument == null){ return false; }
        try {
            if (!DeviceIdentity.isNetworkAvailable()) {
                // No network -> open what is available
                openIssue(pdfDocument, onCancelData);
                return false;
            }
            ZipDirectory downloadClient = App.getInstance().getDownloadClient(pdfDocument);
            if (downloadClient.getState() == 3) {
                // Already downloaded -> ask whether to reload or open
                showUpdatedDocPopup(pdfDocument, onCancelData);
                return true;
            } else {
                updateIssueDefault(pdfDocument, onCancelData);
                return false;
            }
        } catch(Throwable t) {
            return false;
        }
    }

    public boolean openSearchResult(final TMGSResultEntry entry, final P4PFragment requester){
        // The document comes from the entry; if findItem returns null, openArticle returns false.
        return openArticle(entry.findItem(), entry.getArticleId(), requester);
    }

    // Event listener
    @Override
    public boolean onEvent(String topic, Object data) {
        // Events that arrive while the activity is not active are not handled and report false.
        if(!isActive()){ return false; }

        if(topic != null && topic.equals("evAppInitDone")){
            // If not already set (on splash screen) -> show it now
            if(getCurrentFragment() == null) {
                showKiosk();
            }
            // Runs even when a tab was already shown.
            onLoadingFinished();

            // Push is initialised only when the event carries an AppState.
            if (data instanceof AppState) {
                DirectPushManager.initialize((AppState) data);
            }

            // We have handled this event
            return true;
        }else if(topic != null && topic.startsWith("pdfZipEvent-") && data instanceof ZipDirectory){
            final ZipDirectory directory = (ZipDirectory)data;
            // Only finished downloads count. The prompt appears when incrementDownloadCounter
            // returns true, and its open button jumps straight to the auto-delete page of the
            // menu. Every download event is reported as handled, whether or not a prompt appears.
            if(directory.getState() == 3 &&
                    IssueAutoDelete.incrementDownloadCounter(directory)){
                // Show auto delete popup
                final DialogFactory.AlertBuilder builder = BaseApp.getInstance().getGuiManager()
                        .createDialog(getString(R.string.autodelete_popup, 14));
                builder.setPositive(getString(R.string.autodelete_popup_open_button), new Runnable() {
                    @Override
                    public void run() {
                        // Show auto delete menu
                        openMenuWith(true, "showAutoDelete");
                    }
                });
                builder.setNeutral(getString(R.string.autodelete_popup_cancel_button), null);
                builder.show(this);
            }
            return true;
        }else if(topic != null && topic.equals("evProbeAboFinished")){
            final Fragment onboarding = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
            // While onboarding is still attached, the dialogs are left to removeOnboarding, which
            // shows them after removing it.
            if(onboarding == null){
                // Show tracking dialog first
                if(BaseApp.getInstance().getTracker().isTrackingMessagePending()){
                    showTrackingDialog();
                }else if(BaseApp.getInstance().getContentManager().isCheckMessagePending()){
                    showProbeAboDialog();
                }
            }
            // The event counts as handled even when the dialogs are deferred.
            return true;
        }
        // Any other topic is left for other receivers.
        return false;
    }

    public ArchiveFragment getArchiveFragment() {
        // The instance is created once and reused, so its state is kept across tab switches.
        if(archiveFragment == null) {
            archiveFragment = new ArchiveFragment();
        }
        return archiveFragment;
    }

    public P4PFragment getCurrentFragment() {
        // Null when main_container is empty. The cast assumes every fragment placed there is a
        // P4PFragment.
        return (P4PFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    // Returns the onboarding or big popup fragment if one of them is shown
    public Fragment getOverlayFragment() {
        // When both overlays are attached, the onboarding fragment is returned.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("onboardingFragment");
        if(frag != null){
            return frag;
        }
        Fragment bigPopup = getSupportFragmentManager().findFragmentByTag("bigPopup");
        if(bigPopup != null){
            return bigPopup;
        }
        return null;
    }

    @Override
    public boolean openCloudBookmark(final Bookmark bookmark){
        // Try to get linked document and entitlement
        if(bookmark == null){ return false; }
        PdfDocument doc = bookmark.getIssue();
        if(doc == null){ return false; }

        final PdfDocumentMerge merge;
        if(doc instanceof PdfDocumentMerge){
            merge = (PdfDocumentMerge)doc;
        }else{
            merge = App.getInstance().getEntitlementStore().getMerged(doc);
        }

        // Handle doc updates -> show download dialog
        if(merge.hasChanges()){
            // do not set dummy parameter but still call method - no onCancel action is necessary here
            handleDownloadRequest(null, merge, null);
            return false;
        }

        // Check if we have the doc downloaded
        ZipDirectory dir = App.getInstance().getDownloadClient(doc);
        if(dir == null){
            return false;
        }

        if (dir.getState() != 3) {
            return showMissingDocumentDialog(doc, null, bookmark);
        }

        if(doc.isPdf()){
            return openCloudPdf(bookmark);
        }
        else if(doc.isHtml()){
            return openCloudHtml(bookmark);
        }
        return false;
    }

    /**
     * Labels follow currentTab. The archive tab reports "Merkzettel" while its bookmarks section
     * is shown and "Meine Ausgaben" otherwise.
     */
    public String getTrackingLabel() {
        String label = null;
        switch(currentTab) {
            case KIOSK_FRAGMENT:
                label = "Kiosk";
                break;
            case ARCHIVE_FRAGMENT:
                if(this.getArchiveFragment() != null && this.getArchiveFragment().isBookmarksSection()) {
                    label = "Merkzettel";
                }
                else {
                    label = "Meine Ausgaben";
                }
                break;
            case THEMEN_FRAGMENT:
                label = "Themenradar";
                break;
        }
        return label;
    }

    @Override
    public void layoutShowAllHelloMessages(View view) {
        // Hello and update messages are shown whether or not they are new.
        this.showHelloMessages(false);
        this.showUpdateMessages(false);
    }

    @Override
    public void layoutShowAllInappMessages(View view) {
        // Only the first message is processed and shown. HTML messages use their index URL,
        // falling back to the text when the URL is null; PLAIN messages use the text. Any other
        // type opens the fragment with neither.
        List<InappMessage> messages = InappMessageManager2.getInstance().getMessages();
        if(messages != null && messages.size() > 0) {
            InappMessage inmsg = messages.get(0);
            InappMessageManager2.getInstance().processMessage(null, inmsg);
            String msg = null, indexUrl = null, title = getResources().getString(R.string.menu_inappmessage_button);
            if(inmsg.getType().equals("HTML")) {
                indexUrl = inmsg.getIndexUrl();
                // if empty -> just show it as a msg
                if(indexUrl == null) {
                    indexUrl = inmsg.getText();
                }
            }
            else if(inmsg.getType().equals("PLAIN")) {
                msg = inmsg.getText();
            }

            MessageFragment messageFrag = MessageFragment.newInstance(title, msg, null, indexUrl);
            showPopup(messageFrag);
        }
    }

    @Override
    public void layoutShowNewHelloMessages(View view) {
        // Shows hello and update messages only when the queue flags them as new.
        this.showHelloMessages(true);
        this.showUpdateMessages(true);
    }

    @Override
    public void layoutShowNewInappMessages(View view) {
        List<InappMessage> messages = InappMessageManager2.getInstance().getCachedMessages();
        // COUPON messages are dropped from the returned list through the iterator, which avoids a
        // ConcurrentModificationException. The first remaining message is then shown as in
        // layoutShowAllInappMessages.
        Iterator<InappMessage> iter = messages.iterator();
        while(iter.hasNext()) {
            InappMessage m = iter.next();
            if(m.getType().equals("COUPON")) {
                iter.remove();
            }
        }

        if(messages.size() > 0) {
            InappMessage inmsg = messages.get(0);
            InappMessageManager2.getInstance().processMessage(null, inmsg);
            String msg = null, indexUrl = null, title = getResources().getString(R.string.menu_inappmessage_button);
            if(inmsg.getType().equals("HTML")) {
                indexUrl = inmsg.getIndexUrl();
                // if empty -> just show it as a msg
                if(indexUrl == null) {
                    indexUrl = inmsg.getText();
                }
            }
            else if(inmsg.getType().equals("PLAIN")) {
                msg = inmsg.getText();
            }

            MessageFragment messageFrag = MessageFragment.newInstance(title, msg, null, indexUrl);
            showPopup(messageFrag);
        }
    }
}
