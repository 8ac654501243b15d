/*
 * Shows the articles of an e-paper issue as swipeable WebView pages, with a left drawer index and
 * a top bar for share, print, bookmark and font size. initViews builds the pager and buttons, and
 * onPageSelected and selectArticle keep currentArticle, selectedArtIdx and pageNo in step with the
 * pager and the index fragment. Each selection also sends analytics and starts a
 * BookmarkStatusTask that sets the pin button from the cloud bookmark state. The nested page
 * fragment renders one article per page and overlays a 300x250 ad container whose position the
 * page script reports back through a JavaScript bridge. TextSizePopup and the inline font buttons
 * both go through layoutOnIncFontSize and layoutOnDecFontSize, which save the chosen index.
 */
package com.obnomex.epaper.reader;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.access.PopRatingManager;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.analytics.ArticleTracker;
import com.obnomex.p4p.analytics.ListArticleTracker;
import com.obnomex.p4p.article.HtmlTemplate;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.ByteFormat;
import com.obnomex.util.print.PrintHelper;
import com.branetra.epaper.levz.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as drawer listener so menuButton follows the drawer however it is moved, and as click
 * listener for every top bar button; onClick tells the buttons apart by identity.
 */
public class MOLArticleActivity extends PdfArticleViewActivity implements DrawerLayout.DrawerListener, View.OnClickListener {

    /**
     * Created on first use by getTracker and reused afterward.
     */
    private ArticleTracker articleTracker;
    protected DrawerLayout drawerLayout;
    /**
     * These are looked up again in onConfigurationChanged because the top bar is re-inflated
     * there, so references to the old views go stale after a rotation.
     */
    private View menuButton, shareButton, printButton, pinButton, fontSizeButton, fontMaxButton, fontMinButton;

    /**
     * Points at the popup that is showing so onConfigurationChanged can dismiss it; the popup
     * itself clears this when it is dismissed, and the weak reference does not keep a closed popup
     * reachable.
     */
    private WeakReference<TextSizePopup> textSizePopupRef = null;

    // Wird dareingeschrieben, welcher Artikel gerade angezeigt wird. Wird bei jedem Artikelwechsel aktualisiert.
    private MediaManifest.ArticleJsonMedia currentArticle = null;
    /**
     * Read from the extra "gaArticleTrackingLAbel"; if that extra is missing this is null, and
     * string concatenation in buildTrackingLabel then yields "null|S.1" and so on.
     */
    protected String trackingLabel;
    /**
     * Only used as the first argument of the share footer string.
     */
    private String groupName;

    @Override
    protected void readIntentExtras() {
        // Base extras are read first so the fields the base class fills are ready before this
        // subclass adds its own.
        super.readIntentExtras();
        Intent intent = getIntent();
        // Die Daten kommen direkt in die Members.
        trackingLabel = intent.getStringExtra("gaArticleTrackingLAbel");
        groupName = intent.getStringExtra("GROUP_NAME");
    }

    protected boolean handlesInteractivity() {
        return false;
    }

    @Override
    public ArticleFragment createFragment() {
        // Every pager page is a PdfArticlePageFragment.
        return new PdfArticlePageFragment();
    }

    /**
     * The page index is zero-based and the label one-based: with trackingLabel "Lokal" and page
     * index 2 the result is "Lokal|S.3". A null article gives an empty string, not a partial
     * label.
     */
    public String buildTrackingLabel( MediaManifest.ArticleJsonMedia article ) {
        if( article != null )
            return trackingLabel + "|S." + (article.getPageIndex() + 1);
        else
            return "";
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // When finishing, no views or drawer are created, which is why onDestroy checks
        // drawerLayout for null.
        if(isFinishing())
            return;

        // Fourteen steps, indices 0 to 13, with index 2 as 100%; fontSizeIdx indexes this array
        // and the last index, 13, is the upper limit checked by the buttons.
        fontSizeLabels = new String[] { "73%", "86%", "100%", "113%", "126%", "140%",
                "153%", "166%", "180%", "193%", "206%", "220%",
                "233%", "246%" };

        setContentView(R.layout.article_activity);

        @SuppressWarnings("unused")
        boolean onTablet = App.getInstance().isTablet();

        menuButton = findViewById(R.id.article_menuButton);
        menuButton.setOnClickListener(this);
        shareButton = findViewById(R.id.article_shareButton);
        shareButton.setOnClickListener(this);
        printButton = findViewById(R.id.article_printButton);
        printButton.setOnClickListener(this);
        // Printing stays visible but disabled where PrintHelper reports no support.
        printButton.setEnabled(PrintHelper.isSupported());
        pinButton = findViewById(R.id.article_pinButton);

         pinButton.setOnClickListener(this);

        fontSizeButton = findViewById(R.id.article_fontSizeButton);
        // The font size button and the inline min and max buttons may be absent from a layout
        // variant, hence the null checks before each use.
        if( fontSizeButton != null){
            fontSizeButton.setOnClickListener(this);
        }
        fontMaxButton = findViewById(R.id.pdfArticleFontMax);
        fontMinButton = findViewById(R.id.pdfArticleFontMin);

        // Only the end the saved index has reached is disabled: index 13 disables the max button,
        // index 0 the min button, any other index leaves both as inflated.
        if( loadFontSize() == fontSizeLabels.length - 1 ) {
            if( fontMaxButton != null )
                fontMaxButton.setEnabled( false );
        } else if( loadFontSize() == 0 ) {
            if( fontMinButton != null )
                fontMinButton.setEnabled( false );
        }

        // The listener registered here is removed again in onDestroy.
        drawerLayout = (DrawerLayout)findViewById(R.id.articleDrawerLayout);
        drawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
        drawerLayout.addDrawerListener(this);

        pagerAdapter = createPagerAdapter();
        viewPager = (ViewPager)findViewById(R.id.pdfArticleViewPager);
        // The pager does not restore its own saved position; the selected article comes from the
        // activity's state instead.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        // Page changes arrive in onPageSelected below.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
    }

    @Override
    protected boolean loadCustomArticles(List<MediaManifest.Media> artList, Intent intent) {
        // Only the key "allItems" is handled; it fills artList and returns true, while any other
        // key returns false with artList untouched.
        String key = intent.getStringExtra("CustomSetOfArticles");
        if("allItems".equals(key) && mediaRepository != null) {
            // Collects every article-type media of every page in page order; pages whose media
            // list is null are skipped, and non-article media such as other media kinds are
            // dropped.
            for ( int page = 0; page < mediaRepository.getPageCount(); page++ ) {
                if(mediaRepository.getPageMedia(page) != null){
                    for ( MediaManifest.Media media : mediaRepository.getPageMedia(page) ) {
                        if ( media instanceof MediaManifest.ArticleJsonMedia )
                            artList.add((MediaManifest.ArticleJsonMedia) media);
                    }
                }
            }
            // The incoming "pdfSelectedMediaIdx" counts within the raw page's media list, so the
            // selected media is taken from a freshly parsed copy of that page and then searched
            // for in the combined list to remap the index.
            MediaManifest.Media currentMedia = (MediaManifest.Media) mediaRepository.parseMedia(mediaJson, rawPageIdx).remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
            for ( MediaManifest.Media media : artList ) {
                if( media instanceof MediaManifest.ArticleJsonMedia && currentMedia instanceof MediaManifest.ArticleJsonMedia ) {
                    // Matching is by article id. Example: page 0 gives 3 articles and page 1 gives
                    // 4; if the selected one is the second article of page 1, the extra becomes 4.
                    // With no match the extra keeps its raw-page value.
                    if ( ((MediaManifest.ArticleJsonMedia) media).getArticleId() == ((MediaManifest.ArticleJsonMedia) currentMedia).getArticleId() ) {
                        intent.putExtra("pdfSelectedMediaIdx", artList.indexOf(media));
                        break;
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPageSelected(final int position) {
        // Positions outside the list, or a missing list, are ignored so no state changes on a
        // stale callback.
        if(articles != null && position >= 0 && position < articles.size()) {
            MediaManifest.ArticleJsonMedia oldArticle = currentArticle;

            // The cast requires every entry of articles to be an ArticleJsonMedia, as
            // loadCustomArticles collects them.
            currentArticle = (MediaManifest.ArticleJsonMedia)articles.get(position);
            // Tracking is skipped when the article id is the same as before, so a repeated
            // selection of the same article, e.g. the echo from selectArticle, is not counted
            // twice.
            boolean pageChange = true;
            if(oldArticle != null && currentArticle != null && currentArticle.getArticleId() == oldArticle.getArticleId())
                pageChange = false;

            selectedArtIdx = position;
            // pageNo follows the article's page so the base class sees the matching PDF page.
            pageNo = currentArticle.getPageIndex();
            if(getIndexFragment() != null)
                getIndexFragment().updateSelectedArticle(currentArticle);

            // A new task per selection refreshes the pin button in the background; onPostExecute
            // writes the result on the UI thread.
            new BookmarkStatusTask().execute(currentArticle);

            getTracker().selectArticle(selectedArtIdx);
            if (pageChange) {
                if (currentArticle != null) {

                    // The screen name joins the tracking label and the title with pipes, e.g.
                    // "Lesemodus|Textansicht|Lokal|S.3|Title"; an empty or null title drops the
                    // last segment and its pipe.
                    String strTitle = "";
                    if (currentArticle != null) {
                        strTitle = MOLPdfIndexFragment.getArticleTitle(currentArticle);
                    }
                    if (strTitle == null || strTitle.length() == 0) {
                        strTitle = "";
                    } else {
                        strTitle = "|" + strTitle;
                    }
                    BaseApp.getInstance().getTracker().trackScreen("Lesemodus|Textansicht|" + buildTrackingLabel(currentArticle) + strTitle);

                    String selectedAuthorName = currentArticle.getValue("author");
                    String authorName = "";
                    if (selectedAuthorName != null && selectedAuthorName.length() > 0) {
                        authorName = "|" + Html.fromHtml(selectedAuthorName.trim()).toString();
                    }
                    // The event label adds the author after the title; Html.fromHtml turns any
                    // markup or entities in the author value into plain text first.
                    BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Leseansicht", "Leseansicht", buildTrackingLabel(currentArticle) + strTitle + authorName);
                }
            }
        }
    }

    /**
     * Selects an article chosen outside the pager, such as from the index. currentArticle is set
     * before setCurrentItem, so when the pager reports the selection back through onPageSelected
     * it finds the same id and skips the tracking done here.
     */
    public void selectArticle(MediaManifest.ArticleJsonMedia art) {
        // indexOf compares with equals; an article not in the list leaves every field unchanged.
        int indexOf = articles.indexOf(art);
        if(indexOf != -1) {
            MediaManifest.ArticleJsonMedia oldArticle = currentArticle;

            selectedArtIdx = indexOf;
            currentArticle = art;
            boolean pageChange = true;
            if(oldArticle != null && currentArticle != null && currentArticle.getArticleId() == oldArticle.getArticleId())
                pageChange = false;

            pageNo = currentArticle.getPageIndex();
            // Smooth scroll to the page; this also causes onPageSelected, which starts one more
            // status task.
            viewPager.setCurrentItem(indexOf, true);
            new BookmarkStatusTask().execute(currentArticle);


            if(getIndexFragment() != null)
                getIndexFragment().updateSelectedArticle(currentArticle);

            getTracker().selectArticle(selectedArtIdx);
            if (pageChange) {
                if (currentArticle != null) {

                    String strTitle = "";
                    if (currentArticle != null) {
                        strTitle = MOLPdfIndexFragment.getArticleTitle(currentArticle);
                    }
                    if (strTitle == null || strTitle.length() == 0) {
                        strTitle = "";
                    } else {
                        strTitle = "|" + strTitle;
                    }
                    BaseApp.getInstance().getTracker().trackScreen("Lesemodus|Textansicht|" + buildTrackingLabel(currentArticle) + strTitle);

                    String selectedAuthorName = currentArticle.getValue("author");
                    String authorName = "";
                    if (selectedAuthorName != null && selectedAuthorName.length() > 0) {
                        authorName = "|" + Html.fromHtml(selectedAuthorName.trim()).toString();
                    }
                    BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Leseansicht", "Leseansicht", buildTrackingLabel(currentArticle) + strTitle + authorName);
                }
            }
        }
    }

    @Override
    public void onDrawerStateChanged(int state) {
        // ignorieren wir
    }

    @Override
    public ArticleTracker getTracker() {
        // Built from the articles list and issue id present on the first call.
        if(articleTracker == null)
            articleTracker = new ListArticleTracker(articles, getIssueId());

        return articleTracker;
    }

    public String getCoverUrl() {
        Intent intent = getIntent();
        return intent.getStringExtra("PDF_COVER_URL");
    }

    public MediaManifest.ArticleJsonMedia getCurrentArticle() {
        // Before any selection the first article stands in; an empty list returns null.
        if(currentArticle == null && articles.size() > 0)
            return (MediaManifest.ArticleJsonMedia) articles.get(0);

        return currentArticle;
    }

    public MOLArticleIndexFragment getIndexFragment() {
        // Looked up by tag on every call, so it returns null whenever the index fragment is not
        // attached.
        return (MOLArticleIndexFragment)getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    /** Schließt den Inhaltsverzeichnisbereich. */
    public void closeIndexDrawer() {
        // Only acts when the drawer is open, and keeps menuButton's activated look in step with
        // the drawer.
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT, true);
            menuButton.setActivated(false);
        }
    }

    /** Ermittelt, ob der Artikel als Beilage bzw. im Beilagenmodus geöffnet ist. */
    public boolean isSupplement() {
        Intent intent = getIntent();
        return intent.getBooleanExtra("PDF_IS_BEILAGE", false);
    }

    /** Liest den Punkt aus, ob der Inhaltsverzeichnisbereich geöffnet ist. */
    public boolean isIndexDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /** Öffnet den Inhaltsverzeichnisbereich. */
    public void openIndexDrawer() {
        if(!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT, true);
            // The index highlights the shown article each time it opens.
            getIndexFragment().updateSelectedArticle(getCurrentArticle());
            menuButton.setActivated(true);
        }
    }

    @Override
    public void layoutOnDecFontSize( View view ) {
        // The base method changes fontSizeIdx first; this only adjusts the buttons to the new
        // index, tracks the click and saves the index.
        super.layoutOnDecFontSize(view);

        if(fontMinButton != null && fontSizeIdx == 0) {
            fontMinButton.setEnabled(false);
        }
        if(fontMaxButton != null && !fontMaxButton.isEnabled()) {
            fontMaxButton.setEnabled( true );
        }
        BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Leseansicht", "Font+", trackingLabel);
        // Saved so initViews, onConfigurationChanged and the page fragments read it back through
        // loadFontSize.
        saveFontSize(fontSizeIdx);
    }

    @Override
    public void layoutOnIncFontSize( View view ) {
        super.layoutOnIncFontSize(view);
        if(fontMaxButton != null && fontSizeIdx == fontSizeLabels.length - 1) {
            fontMaxButton.setEnabled( false );
        }
        if(fontMinButton != null && !fontMinButton.isEnabled()) {
            fontMinButton.setEnabled(true);
        }
        BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Leseansicht", "Font-", trackingLabel);
        saveFontSize(fontSizeIdx);
    }

    @Override
    public void onBackPressed() {
        // The result code is the media index plus one, so index 0 becomes 1 and cannot be taken
        // for RESULT_CANCELED, which is 0; with no article shown no result is set.
        MediaManifest.Media media = currentArticle;
        if(media != null)
            setResult(media.getIndex() + 1);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Shared by the branches that track their click after acting.
        AnalyticsTracker tracker;
        String label, action;
        if(v == menuButton) {//Indexbutton öffnet den Kasten
            // Wir toggeln den Zustand
            if(isIndexDrawerOpen())
                closeIndexDrawer();
            else
                openIndexDrawer();

            BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Leseansicht", "Index", trackingLabel);
        } else if(v == shareButton) {//teilen
            try {
                MediaManifest.ArticleJsonMedia articleMedia = getCurrentArticle();
                // Each field is cleaned through ByteFormat; a missing key gives null so the part
                // is left out below.
                String topline = ByteFormat.cleanText(articleMedia.getJson().optString("topline", null));
                String title = ByteFormat.cleanText(articleMedia.getJson().optString("title", null));
                String subtitle = ByteFormat.cleanText(articleMedia.getJson().optString("subtitle", null));
                String teaser = ByteFormat.cleanText(articleMedia.getJson().optString("teaser", null));
                String htmlBody = articleMedia.getJson().optString("body", "");
                // The body HTML is flattened to text and its newlines turned back into <br/>, so
                // paragraphs survive the later Html.fromHtml call: "A\n\nB" becomes
                // "A<br/><br/>B".
                String articleBody = Html.fromHtml(htmlBody).toString().replaceAll("\n", "<br/>").trim();
                String path = articleMedia.getJson().optString("image", null);

                // The image path is relative to the media directory and kept only if that file
                // exists, then made absolute; otherwise no attachment is added.
                if(path != null){
                    File file = new File(getMediaDir(), path);

                    if(file.exists()){
                        path = file.getAbsolutePath();
                    } else {
                        path = null;
                    }
                }

                // Parts are joined with blank lines in the order topline, title, subtitle, teaser,
                // body; the subtitle is left out when the body already starts with it, so it is
                // not repeated. A footer with group name, release date as dd.MM.yyyy and page
                // index follows.
                String item = "";
                if(topline != null)
                    item += topline + "<br/><br/>";
                if (title != null)
                    item += title + "<br/><br/>";
                if(subtitle != null && (articleBody == null || !articleBody.startsWith(subtitle)))
                    item += subtitle + "<br/><br/>";
                if (teaser != null)
                    item += teaser + "<br/><br/>";
                if (articleBody != null)
                    item += articleBody + "<br/><br/>";
                if(item.length() > 0)
                    item += getString(R.string.av_share_page_email_subject, groupName, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(getReleaseDate()), articleMedia.getPageIndex() + "");

                HtmlTemplate renderer = getRenderer();
                // The article rendered at the current font size, sent as the HTML text extra when
                // present.
                HtmlTemplate.RenderedPage renderedPage = renderer.loadToWebView(articleMedia, null, fontSizeIdx);
                String html = renderedPage != null ? renderedPage.getHtml(false) : null;

                String content = null;
                // The subject is the raw title, or the subtitle when the title is empty. If both
                // are missing content is null and replaceAll throws, which ends in the no-email
                // dialog below.
                String rawTitle = articleMedia.getJson().optString("title", null);
                if (rawTitle != null && rawTitle.length() != 0) {
                    content = rawTitle;
                } else {
                    content = articleMedia.getJson().optString("subtitle", null);
                }
                // The pattern catches <br>, <br/> and <br />, so "A<br />B" becomes two lines.
                content = content.replaceAll("<br\\s*/?>", "\n");
                content = ByteFormat.cleanText(content);

                // The mailto SENDTO intent only serves to ask which activities handle email; each
                // of them then gets its own ACTION_SEND intent below, which can carry the
                // attachment.
                Intent baseIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                baseIntent.putExtra(Intent.EXTRA_SUBJECT, content);
                baseIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(item));
                if(html != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    baseIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
                }
                if(path != null && path.length() > 0) {
                    Uri imgUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File newFile = new File(path);
                        imgUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);
                    } else {
                        imgUri = Uri.parse("file://" + path);
                    }
                    baseIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                }

                // One labeled intent is built per mail app, with the same subject, text, HTML and
                // image as baseIntent.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities( baseIntent, 0);

                List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                for( int i = 0; i < resInfo.size(); i++ ) {
                    Intent intent = new Intent( Intent.ACTION_SEND );
                    intent.setComponent(new ComponentName(resInfo.get(i).activityInfo.packageName, resInfo.get(i).activityInfo.name));
                    intent.putExtra(Intent.EXTRA_SUBJECT, content);
                    intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml(item));
                    if(html != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
                    }

                    if(path != null && path.length() > 0) {
                        Uri imgUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File newFile = new File(path);
                            imgUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);
                        } else {
                            imgUri = Uri.parse("file://" + path);
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    }

                    intentList.add(new LabeledIntent(intent, resInfo.get(i).activityInfo.packageName, resInfo.get(i).loadLabel(getPackageManager()), resInfo.get(i).icon));
                }

                // The last intent becomes the chooser's main target and the rest are offered as
                // initial intents. With no mail app the list is empty, remove(-1) throws, and the
                // catch shows the no-email dialog.
                Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), getString(R.string.share_mail_choose_app));
                // convert intentList to array
                LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                startActivity(openInChooser);
            } catch(Throwable t) {
                // Any failure during share, including the null subject and empty app list cases,
                // ends here.
                showAlertDialog(0, R.string.NoEmail, R.string.OK, null);
            }

            // The share click is tracked whether or not the chooser opened.
            tracker = BaseApp.getInstance().getTracker();
            label = trackingLabel;
            action = "Teilen";
            tracker.trackEvent("buttonClick", "Leseansicht", action,label);
        } else if(v == printButton) {
            try {
                // Wir erraten den Namen aus dem Titel des Artikels, wenn er als Indexartikel vorliegt, ansonsten,
                // vergeben wir einen Standardbezeichner.
                WebView webView = currentFragment.getWebView();
                // The print name is the article title, or the app name plus "_article"; newlines
                // are dropped and spaces become underscores, so "Neue Brücke\n" gives
                // "Neue_Brücke". Print errors are only logged.
                String printName = null;
                if(currentArticle != null)
                    printName = MOLPdfIndexFragment.getArticleTitle(currentArticle);
                if(printName == null || printName.length() == 0)
                    printName = getString(R.string.app_name) + "_article";
                printName = printName.replace("\n", "").trim();

                printName = printName.replace(" ", "_").trim();
                PrintHelper.printWebView(printName, this, webView);
            } catch(Throwable t) {
                t.printStackTrace();
            }

            tracker = BaseApp.getInstance().getTracker();
            label = trackingLabel;
            action = "Print";
            tracker.trackEvent("buttonClick", "Leseansicht", action,label);
        } else if(v == pinButton) { // Merkliste Button
            // The pin flips at once, and the task then sets it from the bookmark state read back
            // after the change.
            if(pinButton.isActivated()) {
                pinButton.setActivated(false);
                RemoveBookmarkTask task = new RemoveBookmarkTask();
                task.execute(currentArticle);
            } else {
                pinButton.setActivated(true);
                AddBookmarkTask task = new AddBookmarkTask();
                task.execute(currentArticle);
            }
            tracker = BaseApp.getInstance().getTracker();
            label = trackingLabel;
            action = "Speichern auf Merkliste";
            tracker.trackEvent("buttonClick", "Leseansicht", action,label);

        }
        else if (v == fontSizeButton){ // fontsize Button
        	if(isIndexDrawerOpen())
        		closeIndexDrawer();
        	
            // A new popup per click; showPopup registers it in textSizePopupRef.
            TextSizePopup textSizePopup = new TextSizePopup(this);
        	textSizePopup.showPopup(fontSizeButton);
        }
    }

   /**
    * Runs for configuration changes the manifest lets the activity handle itself instead of being
    * recreated; the top bar is re-inflated so the layout for the new configuration is used.
    */
   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Wir suchen unsere Topbar
        View topBar = findViewById(R.id.pdfOverlayTopBarLayout);
        // Without a top bar in the current layout nothing is swapped or rebound.
        if(topBar != null) {
            ViewGroup parent = (ViewGroup)topBar.getParent();
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Inflated against the parent for its layout params but not attached; the id is set
            // again so later findViewById calls find the new bar.
            View newTopBar = layoutInflater.inflate(R.layout.article_topbar, parent, false);
            newTopBar.setId(R.id.pdfOverlayTopBarLayout);
            // Wir tauschen jetzt die Topbar, aber halten uns die Positoon

            int pos = parent.indexOfChild(topBar);
            // The old position is kept so the sibling order in the parent stays the same.
            parent.removeView(topBar);
            parent.addView(newTopBar, pos);

            menuButton = findViewById(R.id.article_menuButton);
            menuButton.setOnClickListener(this);
            // The new menu button starts from the actual drawer state, not from the layout
            // default.
            menuButton.setActivated(drawerLayout.isDrawerOpen(Gravity.LEFT));
            shareButton = findViewById(R.id.article_shareButton);
            shareButton.setOnClickListener(this);
            printButton = findViewById(R.id.article_printButton);
            printButton.setOnClickListener(this);
            printButton.setEnabled(PrintHelper.isSupported());
            pinButton = findViewById(R.id.article_pinButton);

             pinButton.setOnClickListener(this);
          // The pin state is copied from the old bar's button so no cloud query is needed; only if
          // the old bar had no pin button is the state read again.
          View oldPin = topBar.findViewById(R.id.article_pinButton);
            if(oldPin != null){
                pinButton.setActivated(oldPin.isActivated());
            } else {
                BookmarkStatusTask task = new BookmarkStatusTask();
                task.execute(currentArticle);
            }

            fontSizeButton = findViewById(R.id.article_fontSizeButton);
        	if( fontSizeButton != null){
        		fontSizeButton.setOnClickListener(this);
        	}
        	// The popup anchored to the removed font button is closed.
        	if( textSizePopupRef != null && textSizePopupRef.get() != null){
				textSizePopupRef.get().dismissPopup();
			}
        	
        	fontMaxButton = findViewById(R.id.pdfArticleFontMax);
        	fontMinButton = findViewById(R.id.pdfArticleFontMin);

        	// The same end-of-range rule as in initViews, applied to the new buttons.
        	if( loadFontSize() == fontSizeLabels.length - 1 ) {
        		if( fontMaxButton != null )
        			fontMaxButton.setEnabled( false );
        	} else if( loadFontSize() == 0 ) {
        		if( fontMinButton != null )
        			fontMinButton.setEnabled( false );
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because initViews may return before drawerLayout is set.
        if(drawerLayout != null)
            drawerLayout.removeDrawerListener(this);
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View arg0) {
        // Also runs when the user swipes the drawer, which the button methods do not see.
        menuButton.setActivated(false);
    }

    @Override
    public void onDrawerOpened(View arg0) {
        menuButton.setActivated(true);
        getIndexFragment().updateSelectedArticle(getCurrentArticle());
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The rating manager is told about every pause and, in onResume, every resume.
        PopRatingManager.INSTANCE.onApplicationPause(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A static field of the base class, so setting it here affects every instance.
        PdfArticleViewActivity.debugMode = true;
        // The status bar color is only set on Android M and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor( this,R.color.colorPrimary));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after each resume, so coming back from the share chooser or another screen sends
        // the screen and event tracking again for the current article.
        if (getIndexFragment() != null) {
            getIndexFragment().updateSelectedArticle(getCurrentArticle());
        }

        if (currentArticle != null) {

            String strTitle = "";
            if (currentArticle != null) {
                strTitle = MOLPdfIndexFragment.getArticleTitle(currentArticle);
            }
            if (strTitle == null || strTitle.length() == 0) {
                strTitle = "";
            } else {
                strTitle = "|" + strTitle;
            }
            BaseApp.getInstance().getTracker().trackScreen("Lesemodus|Textansicht|" + buildTrackingLabel(currentArticle) + strTitle);

            String selectedAuthorName = currentArticle.getValue("author");
            String authorName = "";
            if (selectedAuthorName != null && selectedAuthorName.length() > 0) {
                authorName = "|" + Html.fromHtml(selectedAuthorName.trim()).toString();
            }
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Leseansicht", "Leseansicht", buildTrackingLabel(currentArticle) + strTitle + authorName);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // When no page selection has set currentArticle yet, it is taken from selectedArtIdx if
        // that is in range; onResume runs before onPostResume, so the tracking there then has an
        // article.
        if(currentArticle == null && articles != null && articles.size() > selectedArtIdx && selectedArtIdx >= 0) {
            currentArticle = (MediaManifest.ArticleJsonMedia) articles.get(selectedArtIdx);
            pageNo = currentArticle.getPageIndex();
        }

        PopRatingManager.INSTANCE.onApplicationResume(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class PdfArticlePageFragment extends ArticleFragment implements View.OnLayoutChangeListener {
        private FrameLayout adContainer;
        private PublisherAdView adView;
        /**
         * pageLoaded is set by the web client's page callbacks, adLoaded by the ad listener.
         */
        private boolean adLoaded, pageLoaded;

        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // fragmentIdx is the position in the activity's articles list, taken from saved state
            // if present, else from the arguments under the same key.
            fragmentIdx = savedInstanceState != null ? savedInstanceState.getInt("fragmentIdxARG") : (getArguments().getInt("fragmentIdxARG"));
            webView = new WebView(getActivity());
            webView.setBackgroundResource(R.color.white);
            webView.setWebViewClient(webViewClient);
            // Script is needed for the page functions called through "javascript:" URLs; file URLs
            // may load local files but not read other file or cross-origin resources.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.setWebChromeClient(new WebChromeClient());
            // The page script reaches onAdPositionChanged through the name "obnoMex".
            webView.addJavascriptInterface(new JsAdBridge(), "obnoMex");

            // The ad container is a child of the WebView, which is an AbsoluteLayout, so it can be
            // placed at pixel coordinates over the article; it starts hidden at 0,0.
            adContainer = new FrameLayout(getActivity());
            adContainer.setBackgroundResource(R.color.white);
            adContainer.setVisibility(View.GONE);
            adContainer.addOnLayoutChangeListener(this);
            float scale = getResources().getDisplayMetrics().density;
            // 300x250 dp converted to pixels: at density 2.0 this is 600x500.
            webView.addView(adContainer, new AbsoluteLayout.LayoutParams((int)(300 * scale), (int)(250 * scale), 0, 0));

            return webView;
        }

        @Override
        public void onDestroyView() {
            // The ad view is destroyed with the view and adLoaded reset, so a later view requests
            // a new ad; pageLoaded is reset by onPageStarted instead.
            super.onDestroyView();
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            adLoaded = false;
        }

        /**
         * Tracks page load state, places the ad and starts the image gallery once the page is
         * done, and opens links in a dialog.
         */
        private BaseWebViewClient webViewClient = new BaseWebViewClient() {
            @Override
            public FragmentActivity getHostActivity() {
                return getActivity();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set before the ad check so showAdvertisement, called from here or later from
                // onAdLoaded, sees the page as ready.
                pageLoaded = true;

                PdfArticleViewActivity parent = (PdfArticleViewActivity) getHostActivity();
                if(webView != null && parent != null) {
                    // If the ad has not loaded yet its slot in the page is hidden; a later
                    // onAdLoaded shows it.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!adLoaded) {
                                webView.loadUrl("javascript:hideAdvertisement()");
                            } else {
                                showAdvertisement();
                            }
                        }
                    });

                    // JSON bauen, bei mehr als einem vorhandenen Bild die Galerie starten
                    MediaManifest.Media media = parent.getArticles().get(fragmentIdx);
                    // The article's "content" value is itself a JSON string and is parsed
                    // separately; any error here is ignored and no gallery starts.
                    try {
                        JSONObject jsonObject = new JSONObject(media.getJson().getString("content"));
                        StringBuilder script = new StringBuilder("javascript:");

                        // Images
                        int imgCount = 0;

                        JSONArray images = jsonObject.optJSONArray("images");
                        if(images != null) {
                            MOLArticleActivity ma = (MOLArticleActivity)getHostActivity();
                            for (int i = 0; i < images.length(); i++) {
                                JSONObject image = images.optJSONObject(i);
                                if (image != null) {
                                    String src = image.optString("src", "");
                                    String desc = image.optString("desc", "");

                                    // Backslashes are escaped before quotes so the escape for a
                                    // quote is not doubled; "it's" becomes "it\'s" inside the
                                    // single-quoted script string.
                                    desc = desc.replace("\\", "\\\\").replace("'", "\\'");
                                    File imgFile = new File(ma.getMediaDir(), src);
                                    if(imgFile.exists()){
                                        src = "file://" + imgFile.getAbsolutePath();
                                        script.append("addGalleryImage('" + src + "', '" + desc + "');\n");
                                        imgCount++;
                                    }
                                }
                            }
                        }

                        // The gallery starts only with two or more images present; one image is
                        // left to the page as rendered.
                        if(imgCount > 1)
                            view.loadUrl(script.append("runGallery();\n").toString());
                    } catch(Exception e) {
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared so a newly loading page does not get ad calls before it is finished.
                pageLoaded = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the base client does not take open in a WebViewFragment dialog on the back
                // stack, and true keeps the WebView on the article.
                if(super.shouldOverrideUrlLoading(view, url))
                    return true;

                Bundle b = new Bundle();
                b.putString("extraUrl", url);

                WebViewFragment fragment = new WebViewFragment();
                fragment.setArguments(b);

                FragmentTransaction fragmentTransaction = getHostActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragment.show(fragmentTransaction, "articleModalDialog");

                return true;
            }
        };

        /**
         * Sends the container size in dp to the page, then asks the page for the ad slot position
         * through the bridge.
         */
        private void showAdvertisement() {
            if(pageLoaded && adLoaded) {
                float scale = getResources().getDisplayMetrics().density;
                // Measured pixels are turned back into dp: 600x500 at density 2.0 gives 300x250.
                int w = (int) (adContainer.getMeasuredWidth() / scale);
                int h = (int) (adContainer.getMeasuredHeight() / scale);

                boolean reinit = false;
                // Before the container has been measured a size is 0, so 300x250 is used and a
                // layout is requested; the resulting onLayoutChange calls this again with real
                // sizes.
                if(w <= 0) {
                    w = 300;
                    reinit = true;
                }
                if(h <= 0) {
                    h = 250;
                    reinit = true;
                }

                String js = "javascript:showAdvertisement(" + w + "," + h + ");";
                webView.loadUrl(js);
                webView.loadUrl("javascript:obnoMex.onAdPositionChanged(JSON.stringify(getAdvertisement()));");

                if(reinit)
                    webView.requestLayout();
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Each layout change of the container sends its size to the page again, but only once
            // both page and ad are ready.
            if(pageLoaded && adLoaded)
                showAdvertisement();
        }

        public final class JsAdBridge {
         @JavascriptInterface
         public void onAdPositionChanged(String jsonData) {
             try {
             final JSONObject data = new JSONObject(jsonData);
             // The runnable reads the parsed data; any error in it, such as a width without a
             // number, leaves the container as it was.
             webView.post(new Runnable() {
               @Override
               public void run() {
                try {
                 float scale = getResources().getDisplayMetrics().density;
                 // Positions come in dp and sizes as "NNNpx" strings; at density 2.0,
                 // {"x":10,"y":120,"width":"300px","height":"250px"} gives x 20, y 240, width 600,
                 // height 500.
                 int x = (int) (data.optInt("x") * scale);
                 int y = (int) (data.optInt("y") * scale);

                 String szWidth = data.optString("width");
                 String szHeight = data.optString("height");

                 int w = (int) (Integer.parseInt(szWidth.replace("px", "")) * scale);
                 int h = (int) (Integer.parseInt(szHeight.replace("px", "")) * scale);

                     AbsoluteLayout.LayoutParams ol = (AbsoluteLayout.LayoutParams) adContainer.getLayoutParams();
                     // Layout params are only replaced when something differs. Setting them always
                     // would fire onLayoutChange, which calls showAdvertisement and this bridge
                     // again, in an endless loop.
                     if(ol.x != x || ol.y != y || ol.width != w || ol.height != h) {
                         ol.x = x;
                         ol.y = y;
                         ol.width = w;
                         ol.height = h;

                         adContainer.setLayoutParams(ol);
                     }
                }catch (Throwable t) {
                }
               }
              });
             } catch (JSONException e) {
             }
           }
        }

        @Override
        public void onResume() {
            super.onResume();

            if(pageLoaded && getActivity() != null && getActivity() instanceof MOLArticleActivity ) {
                MOLArticleActivity articleActivity = (MOLArticleActivity) getActivity();
                // Reloads only an already loaded page, and only when the saved index is at least
                // length minus 5, that is 9 or above (193% and larger).
                if (articleActivity.loadFontSize() >= articleActivity.fontSizeLabels.length - 5) {
                    loadArticle( fragmentIdx );
                }
            }
        }

        @Override
        protected void loadIfFontChanged() {
            super.loadIfFontChanged();
            PdfArticleViewActivity articleActivity = (PdfArticleViewActivity)this.getActivity();

            // Ads are set up only while no ad has loaded, with the view created and fragmentIdx
            // inside the articles list.
            if(adContainer != null && articleActivity != null && !adLoaded && articleActivity.getArticles() != null && fragmentIdx < articleActivity.getArticles().size() && fragmentIdx >= 0) {
                MediaManifest.Media media = articleActivity.getArticles().get(fragmentIdx);
                if(media instanceof MediaManifest.ArticleJsonMedia) {
                    MediaManifest.ArticleJsonMedia article = (MediaManifest.ArticleJsonMedia) media;
                    String resort = article.getValue("resort");

                    // The ad unit comes from the article's "resort" value and the "rectangle"
                    // format; the ad view is created once per view.
                    String adUnitId = BaseApp.getInstance().buildAdUnitId(resort, "rectangle");
                    // A null unit id with no existing ad view goes to the final else branch and
                    // hides the ad slot.
                    if(adView == null && adUnitId != null) {
                        adContainer.setVisibility(View.VISIBLE);
                        adView = new PublisherAdView(getContext());
                        adContainer.addView(adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        adView.setAdSizes(new AdSize(300, 250));
                        adView.setAdUnitId(adUnitId);
                    }

                    if(adView != null) {
                        adContainer.setVisibility(View.VISIBLE);
                        // The listener is replaced and a new request made on each call while
                        // adLoaded is false.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // On failure the container is hidden on the UI thread when the
                                // fragment is attached; the page's slot is hidden only if the page
                                // has finished.
                                adLoaded = false;
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adContainer.setVisibility(View.INVISIBLE);
                                            if (pageLoaded) {
                                                webView.loadUrl("javascript:hideAdvertisement()");
                                            }
                                        }
                                    });
                                } else {
                                    adContainer.setVisibility(View.INVISIBLE);
                                    if (pageLoaded) {
                                        webView.loadUrl("javascript:hideAdvertisement()");
                                    }

                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                // showAdvertisement still waits for pageLoaded; if the page
                                // finishes later, onPageFinished shows the ad.
                                adLoaded = true;
                                showAdvertisement();
                            }
                        });

                        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
                        adView.loadAd(adRequestBuilder.build());
                    } else {
                        adContainer.setVisibility(View.INVISIBLE);
                        if (pageLoaded) {
                            webView.loadUrl("javascript:hideAdvertisement()");
                        }
                    }
                }
            }
        }
    }

    /**
     * A popup with increase and decrease buttons that route to the activity's font methods and
     * update their own enabled state.
     */
    class TextSizePopup
            implements View.OnClickListener {
        protected PopupWindow popupWindow;
        protected View contentView;

        protected View increaseButton, decreaseButton;

        public TextSizePopup(Context c) {
            contentView = LayoutInflater.from(c).inflate(R.layout.article_textsize_popup, null);
            increaseButton = contentView.findViewById(R.id.articleTextSize_fontIncButton);
            increaseButton.setOnClickListener(this);
            decreaseButton = contentView.findViewById(R.id.articleTextSize_fontDecButton);
            decreaseButton.setOnClickListener(this);
        }
        
        /**
         * The shared reference is cleared only if it still points at this popup, so a newer popup
         * stays registered.
         */
        protected void dismissPopup(){
        	popupWindow.dismiss();
            if( textSizePopupRef != null && textSizePopupRef.get() == this){
                textSizePopupRef = null;
            }
        }
        
        public void showPopup(final View anchor){
        	// Width, offsets and margins come from dimension resources; the GUI manager builds the
        	// window.
        	DialogFactory.PopupHelper ph = BaseApp.getInstance().getGuiManager().createPopup(getContentView(), getResources().getDimensionPixelSize(R.dimen.share_popup_width), 0, getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical), getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));
            popupWindow = ph.createPopupWindow(MOLArticleActivity.this, anchor);
            // A tap on the popup background closes it and resets the anchor's look.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    anchor.setActivated(false);
                }
            });
            // Runs however the popup closes, so the anchor is always reset and the reference
            // released.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setActivated(false);
                    if( textSizePopupRef != null){
						if(textSizePopupRef.get() == TextSizePopup.this){
							textSizePopupRef = null;
						}
                    }
                }
            });
            ph.showAt(MOLArticleActivity.this, anchor, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            anchor.setActivated(true);
            // Registered after showing so onConfigurationChanged can close it.
            textSizePopupRef = new WeakReference<TextSizePopup>( this );
        }
        public View getContentView(){
            return contentView;
        }

        @Override
        public void onClick(View v) {
            // The activity method changes fontSizeIdx first; the popup then disables the button at
            // its end of the range (13 or 0) and re-enables the other.
            if(v == increaseButton) {
                layoutOnIncFontSize( v );
                if( fontSizeIdx == fontSizeLabels.length - 1 ){
                    increaseButton.setEnabled( false );
                }
                if( !decreaseButton.isEnabled() )
                    decreaseButton.setEnabled( true );
            } else if(v == decreaseButton) {
                layoutOnDecFontSize( v );
                if( fontSizeIdx == 0 ){
                    decreaseButton.setEnabled( false );
                }
                if( !increaseButton.isEnabled() )
                    increaseButton.setEnabled( true );
            }
        }
    }
    /**
     * Reads whether the given article is bookmarked and sets the pin button on the UI thread.
     * False when cloud bookmarks are off, the argument is not an article, an id is missing, or
     * anything throws.
     */
    class BookmarkStatusTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            pinButton.setActivated(result);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // An article with document id -1 falls back to the activity's issue id.
                if(AppConfig.cloudBookmarksEnabled) {
                    int groupId = -1, issueId = -1;
                    String aItemID = null;
                    if(params[0] instanceof MediaManifest.ArticleJsonMedia) {
                        MediaManifest.ArticleJsonMedia article = (MediaManifest.ArticleJsonMedia) params[0];
                        groupId = getGroupId();
                        issueId = article.getDocumentId();
                        // The same fallback keeps bookmarks findable for articles without their
                        // own document id.
                        if(issueId == -1)
                            issueId = getIssueId();

                        aItemID = article.getIdString();
                    }

                    if(groupId != -1 && issueId != -1 && aItemID != null) {
                        return CloudBookmarkManager.getInstance().hasAvBookmark(groupId, issueId, aItemID);
                    }
                }
            } catch(Throwable t) {}

            return false;
        }
    }

    /**
     * Sets the bookmark and reads the state back; the button shows that state, and the "added"
     * dialog appears after the task whatever the result.
     */
    class AddBookmarkTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            pinButton.setActivated(result);
            DialogFactory.AlertBuilder alertDialogBuilder = BaseApp.getInstance().getGuiManager().createDialog(R.string.pdf_bookmark_added);
            alertDialogBuilder.setNeutral(getString(R.string.ok), null);
            alertDialogBuilder.show(MOLArticleActivity.this);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if(AppConfig.cloudBookmarksEnabled) {
                    int groupId = -1, issueId = -1;
                    String aItemID = null;
                    if(params[0] instanceof MediaManifest.ArticleJsonMedia) {
                        MediaManifest.ArticleJsonMedia article = (MediaManifest.ArticleJsonMedia) params[0];
                        groupId = getGroupId();
                        issueId = article.getDocumentId();
                        if(issueId == -1) issueId = getIssueId();
                        aItemID = article.getIdString();
                    }

                    // Reading back after setting means the button reflects what the bookmark store
                    // holds, not the requested change.
                    if(groupId != -1 && issueId != -1 && aItemID != null) {
                        CloudBookmarkManager.getInstance().setAvBookmark(groupId, issueId, aItemID);
                        return CloudBookmarkManager.getInstance().hasAvBookmark(groupId, issueId, aItemID);
                    }
                }
            } catch(Throwable t) {}

            return false;
        }
    }

    /**
     * Removes the bookmark and reads the state back, so the pin stays active if the removal did
     * not take effect.
     */
    class RemoveBookmarkTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            pinButton.setActivated(result);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if(AppConfig.cloudBookmarksEnabled) {
                    int groupId = -1, issueId = -1;
                    String aItemID = null;
                    if(params[0] instanceof MediaManifest.ArticleJsonMedia) {
                        MediaManifest.ArticleJsonMedia article = (MediaManifest.ArticleJsonMedia) params[0];
                        groupId = getGroupId();
                        issueId = article.getDocumentId();
                        if(issueId == -1)
                            issueId = getIssueId();
                        aItemID = article.getIdString();
                    }

                    // All three ids must be known; otherwise nothing is removed and false is
                    // returned.
                    if(groupId != -1 && issueId != -1 && aItemID != null) {
                        CloudBookmarkManager.getInstance().unsetAvBookmark(groupId, issueId, aItemID);
                        return CloudBookmarkManager.getInstance().hasAvBookmark(groupId, issueId, aItemID);
                    }
                }
            } catch(Throwable t) {}

            return false;
        }
    }
}
