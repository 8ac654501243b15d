/*
 * Supplies TMGS with app-wide settings: identity from DeviceIdentity, the API base URL and limits
 * from app config parameters, image loading through ThumbsManager, and articles from downloads.
 * Config values that are missing or malformed fall back to the superclass defaults. The phrase
 * limits and the parsed date are cached on first use and reset when "evAppInitDone" arrives. An
 * SSO state change merges local topics into the monitor on login and reloads topics after login or
 * logout alike.
 */
package com.obnomex.p4p.tmgs;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.sso.SSOConfig;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class representing a P4P Topic Monitor Configuration,
 * reading its limits and options from the app configuration
 **/
public abstract class TopicMonitorConfig extends TMGSDataProvider implements EventReceiver{

    public TopicMonitorConfig(){
        // Both events are handled in onEvent.
        EventBus.register("evSsoStateChanged",this);
        EventBus.register("evAppInitDone",this);
    }

    @Override
    public String getSsoId() {
        return DeviceIdentity.getInstance().getStoredEmail();
    }

    @Override
    public String getApiBaseUrl() {
        return App.getInstance().getState().getConfig().getParameter("GSBaseURL");
    }

    @Override
    public void loadImage(Fragment attachedFragment, String imgUrl, String imgHash, ImageView destTarget) {
        ThumbsManager.getInstance().loadImage(attachedFragment,imgUrl,imgHash,destTarget);
    }

    @Override
    public boolean onEvent(String evName, Object param) {
        if(evName.equals("evSsoStateChanged")){
            // The parameter is cast to SSOConfig, so whoever posts this event must pass one.
            boolean atLogin = ((SSOConfig) param).isLoggedIn();
            if(atLogin) {
                //merge local topic monitor phrases to TM
                TmgsManager.getInstance().mergeTopicMonitor();
            }
            // Topics reload on both login and logout.
            TmgsManager.getInstance().loadTopics(true);
            return true;
        }
        if(evName.equals("evAppInitDone")){
            // Negative values make the phrase-limit getters read "GSPhraseLimit" again on their
            // next call.
            maxPhraseLength = minPhraseLength = -1; //to refresh min/max phrase length
            cachedMinDate = null;
            return true;
        }
        return false;
    }

    @Override
    protected List<PdfDocument> loadArticles() {
        List<PdfDocument> articles = new ArrayList<>();
        try {
            Catalog cat = App.getInstance().getState().getCatalog();
            for(ZipDirectory dir:DownloadManager.getInstance().getDownloads()){
                if(dir.getState()==3){
                    PdfDocument article = cat.getArticle(dir.getId());
                    // Downloads with no matching catalog article are skipped.
                    if(article!=null){
                        articles.add(article);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, such as a missing catalog, ends the scan and returns the articles
            // gathered so far.
            t.printStackTrace();
        }
        return articles;
    }

    @Override
    public String getAppId(){
        return DeviceIdentity.getInstance().getStoredToken();
    }

    @Override
    public String getPeriodOptions() {
        String option = App.getInstance().getState().getConfig().getParameter("GSDateSet");
        // A missing or empty "GSDateSet" uses the superclass options.
        if(option!=null && option.length()>0) return option;
        return super.getPeriodOptions();
    }

    private int maxPhraseLength = -1;

    @Override
    public int getMaxPhraseLength() {
        if(maxPhraseLength<0){
            try {
                // "GSPhraseLimit" is split at commas and index 1 is the maximum, so "3,60" gives
                // 60; a missing parameter, no comma or a non-number falls back to the superclass
                // value, which is then cached as well until the next evAppInitDone.
                maxPhraseLength = Integer.parseInt(App.getInstance().getState().getConfig().getParameter("GSPhraseLimit").split(",")[1]);
            }catch (Throwable t){
                maxPhraseLength = super.getMaxPhraseLength();
            }
        }
        return maxPhraseLength;
    }

    private int minPhraseLength = -1;

    @Override
    public int getMinPhraseLength() {
        if(minPhraseLength<0){
            try {
                // Index 0 is the minimum, so "3,60" gives 3; failures fall back to the superclass
                // value and cache it.
                minPhraseLength = Integer.parseInt(App.getInstance().getState().getConfig().getParameter("GSPhraseLimit").split(",")[0]);
            }catch (Throwable t){
                minPhraseLength = super.getMinPhraseLength();
            }
        }
        return minPhraseLength;
    }

    private Date cachedMinDate;

    @Override
    public Date getLatestDate() {
        try {
            String ds = App.getInstance().getState().getConfig().getParameter("GSMinDate");
            // Without a "GSMinDate" parameter, or if parsing fails, getEarliestDate is returned.
            if(ds==null){
                return getEarliestDate();
            }
            // The parsed date is kept until evAppInitDone clears it, so a changed parameter is not
            // re-read before then.
            if(cachedMinDate==null){
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                cachedMinDate =df.parse(ds);
            }
            return cachedMinDate;
        } catch (Throwable e) {
            return getEarliestDate();
        }
    }

    @Override
    public int getSearchLimit() {
        try {
            // A missing or non-numeric "GSItemsPerPage" falls back to the superclass limit.
            return Integer.parseInt(App.getInstance().getState().getConfig().getParameter("GSItemsPerPage"));
        } catch (Throwable t) {
            return super.getSearchLimit();
        }
    }

    @Override
    public String getRangeLimit() {
        try {
            // A null from getParameter is returned as is; only a thrown error reaches the
            // superclass value.
            return App.getInstance().getState().getConfig().getParameter("GSRangeLimit");
        } catch (Throwable t) {
            return super.getRangeLimit();
        }
    }
}
