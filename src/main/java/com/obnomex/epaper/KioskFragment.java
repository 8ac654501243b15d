/*
 * Builds the kiosk screen: a main cover for one issue of the selected region, a calendar popup to
 * pick another issue of the same group, a paged list of supplements for that issue, a brochure web
 * view and a bottom banner ad. onResume registers for bus events, creates the supplement adapter
 * and then calls updateContent, which picks the issue, binds it and calls refreshSupplements. Bus
 * events and calendar picks run the same refresh path. The fields mainDocDate and lastDate survive
 * instance state, so a restored screen reopens the same issue unless a newer one has appeared. All
 * view fields are set in onCreateView and must exist before onResume runs.
 */
package com.obnomex.epaper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.access.RegionAccess;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.epaper.gui.PageControlLayout;
import com.obnomex.epaper.gui.PagedLinearLayoutManager;
import com.obnomex.epaper.gui.PagedSnapHelper;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.Session;
import com.obnomex.util.DateUtils;
import com.branetra.epaper.levz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class KioskFragment extends BaseNavFragment implements EventReceiver, View.OnClickListener{

    /**
     * Static and created lazily in the first onCreateView from a string resource and the default
     * locale, so every instance shares the first format built.
     */
    static SimpleDateFormat dateFormat;

    private MainCoverHolder mainCover;
    private View regionButton;
    private Button loginButton;

    private View additionalIssuesLayout;
    private View beilageLayout;
    private RecyclerView supplementRecycler;
    private View supplementProgress;
    private PageControlLayout pageControl;
    private View supplementsLayout;
    private WebView brochureWebView;
    private SupplementAdapter supplementAdapter;

    private View bottomLayout;
    private FrameLayout adContainer;
    private PublisherAdView adView;
    private boolean adLoaded = false;

    /**
     * Release date restored from saved state; updateContent uses it once to reselect the issue and
     * then clears it.
     */
    private Date mainDocDate = null;
    /**
     * Release date of the newest document in the group the last time content was updated. A later
     * newest document means a new issue has arrived.
     */
    private Date lastDate = null;

    /**
     * Holder for the large cover. It adds a date control that opens the calendar popup and tracks
     * clicks on the buy button and on the cover.
     */
    private class MainCoverHolder extends IssueViewHolder {

        private View dateButton;


        public MainCoverHolder(View itemView) {
            super(itemView);
            dateButton = itemView.findViewById(R.id.kiosk_mainCover_dateButton);
            // Both date controls are optional in the layout; the text only reacts when the layout
            // marks it clickable.
            if (dateButton != null) {
                dateButton.setOnClickListener(this);
            }
            if(dateText != null && dateText.isClickable()) {
                dateText.setOnClickListener(this);
            }
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onContentClick(View view) {
            try {
                KioskFragment.this.getMainActivity().showIssue(getEdition(), -1, KioskFragment.this);
            }catch(Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected boolean canOpen(PdfDocument product) {

            // The main cover never refuses to open a product.
            return true;
        }

        @Override
        protected String getDateText(PdfDocument document) {
            return dateFormat.format(document.getReleaseDate());
        }

        @Override
        public void onClick(View view) {
            if (view == dateButton || view == dateText) {
                // The popup is anchored under the date text, while the button (or the text, if
                // there is no button) shows the activated state.
                showCalendarPopup(dateText, dateButton != null ? dateButton : dateText);
            } else {
                // The buy button is read into a local before super.onClick runs, and the
                // comparison uses that local.
                View buyButton = this.buyButton;
                super.onClick(view);
                if(view == buyButton) {
                    BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Kiosk", "Kaufen", null);
                } else {
                    BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Kiosk", AnalyticsTracker.getProductType(getEdition()), AnalyticsTracker.getTrackingName(getEdition()));
                }
            }
        }
    }

    /**
     * Holder for one supplement tile; it opens the supplement with the main cover's edition as its
     * parent issue.
     */
    private class SupplementHolder extends IssueViewHolder {

        public SupplementHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onContentClick(View view) {
            try {
                KioskFragment.this.getMainActivity().openIssueWithParent(getEdition(), mainCover.getEdition(), -1, KioskFragment.this);
                BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Kiosk", AnalyticsTracker.getProductType(getEdition()), AnalyticsTracker.getTrackingName(getEdition()));
            }catch(Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected String getDateText(PdfDocument document) {
            // Supplements are labelled by document name, not by release date.
            return document.getName();
        }

    }

    /**
     * Lists the release dates of every document in the main cover's group and rebinds the cover to
     * whichever date is picked. It returns without a popup when the cover has no edition or the
     * edition has no group.
     */
    private void showCalendarPopup(final View anchor, final View toggle) {
        if(mainCover.getEdition() == null) {
            return;
        }
        if(mainCover.getEdition().getGroup() == null) {
            return;
        }
        LayoutInflater  inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.kiosk_calendar_popup, null);

        final List<Date> dates = new ArrayList<Date>();
        List<PdfDocument> docs = mainCover.getEdition().getGroup().getDocuments();
        // Dates keep the group's document order, and the popup shows the rows in that order.
        for(PdfDocument d: docs) {
            dates.add(d.getReleaseDate());
        }

        ListView listView = (ListView) view.findViewById(R.id.kiosk_calendar_listView);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return dates.size();
            }

            @Override
            public Object getItem(int i) {
                return dates.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The date in milliseconds serves as the row id, so two documents released at the
                // same instant would share an id.
                return dates.get(i).getTime();
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.kiosk_calendar_item, parent, false);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.kiosk_calendarItem_title);
                Date date = (Date) getItem(i);
                textView.setText(dateFormat.format(date));
                // The row for the currently shown issue is disabled, so it cannot be picked again.
                convertView.setEnabled(!(mainCover.getEdition() != null && date.equals(mainCover.getEdition().getReleaseDate())));
                return convertView;
            }
        });

        DialogFactory.PopupHelper helper = BaseApp.getInstance().getGuiManager().createPopup(view, getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height), getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical), getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));

        final PopupWindow window = helper.createPopupWindow(getActivity(), anchor);

        // A tap anywhere on the popup's root view closes it.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                window.dismiss();
                toggle.setActivated(false);
            }
        });

        // Covers dismissals from outside the popup too, so the toggle never stays activated once
        // the popup is gone.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                toggle.setActivated(false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Date date = (Date) adapterView.getAdapter().getItem(i);
                // The chosen date comes from the same group, so the lookup searches that group.
                // The cover is bound before the supplements are refreshed, because
                // refreshSupplements reads the cover's edition.
                PdfDocument d = mainCover.getEdition().getGroup().findDocumentByDate(date);
                mainCover.bind(d);
                refreshSupplements();
                window.dismiss();
                toggle.setActivated(false);
            }
        });

        helper.showAt(getActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The toggle is activated only after the popup has been shown.
        toggle.setActivated(true);
    }


    /**
     * The config value "sollazoMapping" is a JSON object keyed by group id as a decimal string,
     * e.g. group 12 reads key "12". If the mapping lacks that key, getString throws, so nothing is
     * requested. Only a missing config value sends an empty string.
     */
    private void loadSollazo(ProductGroup group) {
        try {
            String mappingStr = App.getInstance().getState().getConfig().getParameters().get("sollazoMapping");

            String mappingToAdServer = null;

            if (mappingStr != null) {
                JSONObject mapping = new JSONObject(mappingStr);

                int groupId = group.getGroupId();

                mappingToAdServer = mapping.getString(Integer.toString(groupId));
            }

            // Any failure here, such as unparsable JSON, a missing key or a null group while a
            // mapping exists, lands in the catch below. It is only printed, and the rest of
            // updateContent still runs.
            d.a.a.d.b_2.a_2 request = d.a.a.d.b_2.b().a();

            request.a(getActivity());
            request.a(brochureWebView);

            request.b(getString(R.string.sollazoQueryString));
            request.c(mappingToAdServer != null ? mappingToAdServer : "");

            request.a();
        } catch (Throwable tx) {
            tx.printStackTrace();
        }
    }

    /**
     * Fills the supplement list with the access issues of the cover's edition and shows or hides
     * the supplement block to match.
     */
    private void refreshSupplements() {
        final RegionAccess ra = BaseApp.getInstance().getContentManager();

        // The supplement list depends on the edition now bound, so this must run after every
        // mainCover.bind.
        final List<PdfDocument> list = ra.getAccessIssues(mainCover.getEdition());
        supplementAdapter.setItems(list);
        ra.getFallbackIssues(mainCover.getEdition());

        // An empty or null list hides the supplement block.
        if (list == null || list.size() == 0) {
            beilageLayout.setVisibility(View.GONE);
        } else {
            beilageLayout.setVisibility(View.VISIBLE);
            // The adapter has just received the non-empty list, so its count matches that list.
            if(supplementAdapter.getItemCount() > 0) {
                supplementProgress.setVisibility(View.INVISIBLE);
            }else{
                supplementProgress.setVisibility(View.VISIBLE);
            }
        }

        supplementsLayout.setVisibility(View.VISIBLE);
        if (additionalIssuesLayout != null) {
            if (supplementsLayout.getVisibility() == View.GONE && beilageLayout.getVisibility() == View.GONE) {
                additionalIssuesLayout.setVisibility(View.GONE);
            } else {
                additionalIssuesLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Requests a banner once per view. adLoaded stays true after a success, so later resumes skip
     * the request. A failed load clears it again, so the next resume retries.
     */
    private void loadAd() {
        if(!adLoaded) {
            String adUnitId = BaseApp.getInstance().buildAdUnitId("HOME", "inlist-banner-1");
            // The ad view is created only once per fragment view, and only when an ad unit id can
            // be built. With no unit id the bottom area is hidden.
            if(adView == null && adUnitId != null) {
                bottomLayout.setVisibility(View.VISIBLE);
                adView = new PublisherAdView(this.getContext());
                adContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The banner size is fixed at 300 by 100.
                adView.setAdSizes(new AdSize(300, 100));
                adView.setAdUnitId(adUnitId);
            }
            if(adView != null) {
                bottomLayout.setVisibility(View.VISIBLE);
                // A fresh listener replaces the old one on each attempt. A failure hides the
                // bottom area and allows a later retry.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adLoaded = false;
                        bottomLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        adLoaded = true;
                    }
                });
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                adView.loadAd(builder.build());
            }else{
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the issue to show for the selected region and binds it together with its
     * supplements. The issue chosen is the restored date or the current cover's date, matched by
     * calendar day; without a match it is the group's latest document.
     */
    private void updateContent() {
        RegionAccess ra = BaseApp.getInstance().getContentManager();
        ProductGroup group = ra.getSelectedRegion();

        loadSollazo(group);

        Date mainDocDate = null;
        if(mainCover.getEdition() != null) {
            mainDocDate = mainCover.getEdition().getReleaseDate();
        }
        // A restored date wins over the date of the issue already on the cover.
        if(this.mainDocDate != null) {
            mainDocDate = this.mainDocDate;
        }

        // a newer issue than the last one seen resets the selection to the latest issue
        if(lastDate != null && group != null) {
            PdfDocument doc = group.getLatestDocument();
            // Example: lastDate is day 5 and the restored date is day 3. If the latest document is
            // from day 6, day 6 is after day 5, so the choice falls back to the latest issue (day
            // 6) and lastDate becomes day 6.
            if(doc != null && doc.getReleaseDate().after(lastDate)) {
                mainDocDate = null;
            }
        }

        // The restored date is consumed here, so later updates follow the cover's current issue.
        this.mainDocDate = null;

        PdfDocument doc = null;
        if(group != null) {

            if (mainDocDate != null) {

                for (PdfDocument d : group.getDocuments()) {
                    // Same-day comparison means a date that differs only in time of day still
                    // matches its document.
                    if (DateUtils.isSameDay(d.getReleaseDate(), mainDocDate)) {
                        doc = d;
                        break;
                    }
                }
            }
            if(doc == null) {
                doc = group.getLatestDocument();
            }
            if(group.getLatestDocument() != null) {
                this.lastDate = group.getLatestDocument().getReleaseDate();
            }
        }

        // The region picker is shown only when more than one region is offered.
        regionButton.setVisibility(ra.getRegions().size() > 1 ? View.VISIBLE : View.GONE);

        // doc stays null when no region is selected, and the cover is then bound to null.
        mainCover.bind(doc);
        refreshSupplements();
    }

    private void updateLoginButton() {
         if (loginButton != null) {
             // The label is chosen by whether any session is active.
             if (Session.getActiveSessions().isEmpty()) {
                 loginButton.setText(R.string.kiosk_login_button);
             }else {
                 loginButton.setText(R.string.kiosk_logout_button);
             }
         }
     }

    /**
     * Ignores all events until the fragment is attached. Region changes and access updates rebuild
     * the content, and login changes only relabel the button.
     */
    @Override
    public boolean onEvent(String eventName, Object data) {
        if(!isAdded()) {
            return false;
        }
        if(eventName.equals("evAppInitDone")) {
            AppState state = (AppState) data;
            if (state == null) {
                // App init with no state is reported as handled without updating.
                return true;
            }

            // Only app states with status 1 or 2 trigger a content update.
            if(state.getStatus() == 1 || state.getStatus() == 2) {
                updateContent();
            }
        }else if(eventName.equals("evRegionChanged") || eventName.equals("evDocAccessUpdated")) {
            updateContent();
        }else if(eventName.equals("evLoginStateChanged")) {
            updateLoginButton();
        }
        // Other events still fall through here: the result is true only while the fragment is
        // resumed and visible.
        return isResumed() && isVisible();
    }


    @Override
    public void onClick(View v) {
        if (v == regionButton) {
            getMainActivity().openMenuWith(true, "showRegion");
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Kiosk", "Lokalausagbe wählen", null);
        } else if (v == loginButton) {
            // The session list is captured at tap time, and the confirmation logs out each session
            // in that list.
            final List<Session> sessions = Session.getActiveSessions();
            if (sessions.isEmpty()) {
                getMainActivity().openMenuWith(true, "showLogin");
            } else {
                DialogFactory.AlertBuilder builder = BaseApp.getInstance().getGuiManager().createDialog(R.string.logout_question);
                builder.setNegative(getString(R.string.nein), null);
                builder.setPositive(getString(R.string.ja), new Runnable() {

                    @Override
                    public void run() {
                        for (Session s : sessions) {
                            s.logout();
                        }
                    }
                });
                builder.show(getActivity());
            }
            // The tap is tracked whether it led to login or to the logout question.
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Kiosk", "Anmelden", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared format is built only once, so later configuration changes do not rebuild it.
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat(getString(R.string.kiosk_date_format), Locale.getDefault());
        }

        final View v = inflater.inflate(R.layout.kiosk_fragment, container, false);


        View mainCoverView = v.findViewById(R.id.kiosk_mainItem);
        mainCover = new MainCoverHolder(mainCoverView);

        regionButton = v.findViewById(R.id.kiosk_regionButton);
        if(regionButton != null) {
            regionButton.setOnClickListener(this);
        }
        loginButton = (Button) v.findViewById(R.id.kiosk_loginButton);
        if(loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        additionalIssuesLayout = v.findViewById(R.id.kiosk_addtionalIssuesLayout);
        beilageLayout = v.findViewById(R.id.kiosk_beilageLayout);
        supplementRecycler = (RecyclerView) v.findViewById(R.id.kiosk_beilageRecyclerView);
        supplementProgress = v.findViewById(R.id.kiosk_beilageProgressBar);

        pageControl = (PageControlLayout) v.findViewById(R.id.kiosk_beilagePageControl);
        // The recycler's layout manager must be a PagedLinearLayoutManager; any other type fails
        // this cast when the view is created.
        pageControl.attachManager((PagedLinearLayoutManager)supplementRecycler.getLayoutManager());

        supplementsLayout = v.findViewById(R.id.kiosk_supplementsLayout);

        brochureWebView = (WebView) supplementsLayout.findViewById(R.id.wvBrochureWidget);
        brochureWebView.setBackgroundColor(Color.TRANSPARENT);

        new PagedSnapHelper().attachToRecyclerView(supplementRecycler);

        bottomLayout = v.findViewById(R.id.kiosk_bottomLayout);
        adContainer = (FrameLayout) v.findViewById(R.id.kiosk_adViewContainer);

        // A date is restored only if onSaveInstanceState stored one; a missing key leaves the
        // field as it is.
        if(savedInstanceState != null && savedInstanceState.containsKey("mainDocDate")) {
            this.mainDocDate = new Date(savedInstanceState.getLong("mainDocDate"));
        }

        if(savedInstanceState != null && savedInstanceState.containsKey("lastDate")) {
            this.lastDate = new Date(savedInstanceState.getLong("lastDate"));
        }


        return v;
    }

    /**
     * Releasing the ad view and clearing adLoaded makes the next view build a new banner and
     * request it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(adView != null) {
            adView.destroy();
            adView = null;
        }
        adLoaded = false;
    }

    /**
     * Listeners are registered on each resume. The adapter is created once and reattached because
     * the view, and with it the recycler, may have been recreated. It must exist before
     * updateContent, since refreshSupplements calls setItems on it.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.register("evAppInitDone", this);
        EventBus.register("evRegionChanged", this);
        EventBus.register("evLoginStateChanged", this);
        EventBus.register("evDocAccessUpdated", this);

        if(supplementAdapter == null) {
            supplementAdapter = new SupplementAdapter(R.layout.kiosk_beilage_item);
        }
        supplementRecycler.setAdapter(supplementAdapter);

        updateContent();
        updateLoginButton();

        loadAd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dates are saved as milliseconds and turned back into Date objects in onCreateView.
        if(mainCover != null && mainCover.getEdition() != null && mainCover.getEdition().getReleaseDate() != null) {
            outState.putLong("mainDocDate", mainCover.getEdition().getReleaseDate().getTime());
        }
        if(lastDate != null) {
            outState.putLong("lastDate", lastDate.getTime());
        }
    }

    /**
     * Adapter for the supplement tiles. Its view type carries the layout resource to inflate, and
     * stable ids come from each document's id.
     */
    private class SupplementAdapter extends RecyclerView.Adapter<SupplementHolder> {

        private List<PdfDocument> items = new ArrayList<PdfDocument>();

        private int layoutRes;

        public SupplementAdapter(int layout) {
            layoutRes = layout;
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            PdfDocument item = getItemAt(position);
            if(item != null) {
                return item.getId();
            }
            // Positions outside the list get no id instead of an exception.
            return RecyclerView.NO_ID;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(SupplementHolder holder, int position) {
            holder.bind(getItemAt(position));

        }

        public void setItems(List<PdfDocument> issues) {
            // A null or empty list becomes a new empty list, so getItemCount never sees null. A
            // non-empty list is kept as the same object the caller passed.
            if(issues == null || issues.size() <= 0) {
                this.items = new ArrayList<PdfDocument>();
            }else{
                this.items = issues;

            }
            notifyDataSetChanged();
        }

        @Override
        public synchronized int getItemViewType(int position) {
            // Every position reports the layout resource as its type, and onCreateViewHolder
            // inflates that value directly.
            return layoutRes;
        }


        public PdfDocument getItemAt(int position) {
            if(position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }


        @Override
        public SupplementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new SupplementHolder(view);
        }
    }
}
