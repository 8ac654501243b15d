/*
 * Shows the articles of one PDF page as swipeable WebView pages. launch packs the page's media
 * JSON, the selected media index, the media directory and the raw page index into intent extras,
 * and onCreate reads them back to build the article list with the selected article first.
 * initViews then wires a PageController and a ViewPager whose adapter creates one ArticleFragment
 * per article. Each fragment reads the article list and the font-size index from its host activity
 * and reloads only when that index differs from the one it last rendered. The font index is kept
 * in shared preferences on stop and in the instance state on recreation, and the HTML template
 * renderer is cached in a static field.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.pdf.AnimResources;
import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.obnomex.p4p.App;
import com.obnomex.p4p.analytics.ArticleTracker;
import com.obnomex.p4p.analytics.EmptyArticleTracker;
import com.obnomex.p4p.article.HtmlTemplate;
import com.obnomex.p4p.article.MediaCache;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.util.ui.PageController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageController.PageListener, ViewPager.OnPageChangeListener
{
    /**
     * Set by getRenderer and not cleared anywhere in this class, so later instances of this
     * activity reuse a renderer built with an earlier instance's media directory and font index.
     */
    protected static HtmlTemplate sharedCache;
    public static boolean debugMode = false;


    /**
     * Non-static so it can read the enclosing activity's articles list and update its
     * currentFragment field.
     */
    public class ArticlePagerAdapter extends FragmentPagerAdapter
    {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return newArticleFragment(position);
        }

        @Override
        public int getCount()
        {
            return articles.size();
        }

        /**
         * The pager calls this for the page it settles on. Recording it lets the font buttons
         * reload the visible article. The reload check also catches pages that sat offscreen
         * during a font change: page 1 loaded at index 1, the user raises the font to 2 on page 0,
         * then swipes to page 1, so 1 != 2 and it reloads.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            if (object != null) {
                currentFragment = (ArticleFragment) object;
                currentFragment.loadIfFontChanged();
            }
        }

    }



    /**
     * Static with a public no-argument constructor so the framework can recreate it; its article
     * position travels under "fragmentIdxARG" in both the arguments and the saved state.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment
    {
        protected WebView webView;
        /**
         * -1 matches no font index reachable through increaseFontSize/decreaseFontSize, so the
         * first loadIfFontChanged always loads.
         */
        protected int loadedFontSize = -1;
        protected int fragmentIdx = 0;

        public ArticleFragment()
        {
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Saved state wins on recreation; otherwise the position comes from the arguments set
            // by newArticleFragment.
            if (savedInstanceState != null) {
                fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                @NonNull Bundle _fragmentArgs = getArguments();
                fragmentIdx = _fragmentArgs.getInt("fragmentIdxARG");
            }

            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            // These setters exist only from API 16, hence the version check. With both false,
            // scripts in file-scheme pages can reach neither other files nor other origins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
            }
            // Loads right away, because loadedFontSize is still -1.
            loadIfFontChanged();
            return webView;
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            // Nulling the field makes a later loadArticle or loadIfFontChanged return without
            // touching a destroyed view.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        /**
         * Chooses by media type. HTML articles load the URL variant for the current font size
         * through getArticleUrl. JSON articles are rendered by the shared HtmlTemplate at the
         * current font index. Other types load nothing. Any failure, including a null renderer, is
         * printed and swallowed.
         */
        protected void loadArticle(int artIdx)
        {
            try {
                PdfArticleViewActivity av = (PdfArticleViewActivity) getActivity();
                if (webView == null || av == null) return;
                MediaManifest.Media mediaContent = av.articles.get(artIdx);
                // Recorded before loading, so a load that throws is not retried by
                // loadIfFontChanged until the font index changes again.
                loadedFontSize = av.fontSizeIdx;
                if (mediaContent instanceof MediaManifest.ArticleHtmlMedia) {

                    String url = av.getArticleUrl(artIdx);
                    webView.loadUrl(url);

                } else if (mediaContent instanceof MediaManifest.ArticleJsonMedia) {
                    av.getRenderer().loadToWebView((MediaManifest.ArticleJsonMedia) mediaContent, webView, loadedFontSize);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        public WebView getWebView()
        {
            return webView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putInt("fragmentIdxARG", fragmentIdx);
        }

        /**
         * Runs when the view is created and when the fragment becomes the pager's primary item.
         */
        protected void loadIfFontChanged()
        {
            PdfArticleViewActivity av = (PdfArticleViewActivity) getActivity();
            if (av == null) return;
            if (loadedFontSize != av.fontSizeIdx)
                loadArticle(fragmentIdx);
        }

    }

    /**
     * Overridable hooks: a subclass can supply its own adapter or fragment type, while
     * newArticleFragment still attaches the position argument.
     */
    public ArticlePagerAdapter createPagerAdapter()
    {
        return new ArticlePagerAdapter(getSupportFragmentManager());
    }

    public ArticleFragment newArticleFragment(int position)
    {
        ArticleFragment af = createFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentIdxARG", position);
        af.setArguments(args);
        return af;
    }

    public ArticleFragment createFragment()
    {
        return new ArticleFragment();
    }

    /**
     * The number of labels bounds fontSizeIdx to 0..2; the default index 1 selects "130%".
     */
    protected String[] fontSizeLabels = new String[]{"100%", "130%", "160%"};
    protected int fontSizeIdx = 1;

    {
        new SparseArray<MediaManifest.Media>();
    }

    protected JSONArray mediaJson;
    /**
     * Pager position equals the index in this list; index 0 is the article the user tapped.
     */
    protected List<MediaManifest.Media> articles;

    protected MediaManifest mediaRepository;
    protected int pageNo;
    protected int rawPageIdx;
    protected File mediaDir;

    protected ViewPager viewPager;
    protected ArticlePagerAdapter pagerAdapter;


    protected int selectedArtIdx = 0;

    protected ViewGroup pageCtrlContainer;
    protected PageController pageController;
    protected TextView pageNoTextView;
    protected String pageFormat;
    /**
     * killProcessOnExit comes from the intent. exitProcess is set only in onBackPressed, so
     * onDestroy ends the process only after a user close, not after a configuration change.
     */
    protected boolean killProcessOnExit = false;
    protected boolean exitProcess = false;

    protected ArticleFragment currentFragment;

    /**
     * Returns early when onCreate has already started closing, as the custom-article path does
     * when loading fails.
     */
    protected void initViews(@Nullable Bundle savedInstanceState)
    {
        if (isFinishing()) return;
        setContentView(LayoutResources.pdf_article_activity);

        pageCtrlContainer = (ViewGroup) findViewById(IdResources.pdfArticlePageCtrlContainer);
        pageController = new PageController(pageCtrlContainer, this, getArticleCount());
        if (savedInstanceState != null)
        {
            // Restores the controller's highlighted page from the "artIdx" saved by
            // onSaveInstanceState.
            pageController.selectPage(savedInstanceState.getInt("artIdx", 0), false);
        }

        pageNoTextView = (TextView) findViewById(IdResources.pdfArticlePageNoTextView);
        pageFormat = getString(StringResourceIds.pdf_singlePageFormat);
        if (pageNoTextView != null)
            pageNoTextView.setText(String.format(pageFormat, getPageNo()));

        pagerAdapter = createPagerAdapter();
        viewPager = (ViewPager) findViewById(IdResources.pdfArticleViewPager);
        // The pager keeps no state of its own; its position comes back through "artIdx" and
        // onResume instead.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Each call returns a fresh tracker, so nothing carries over between calls unless a subclass
     * overrides this.
     */
    public ArticleTracker getTracker()
    {
        return new EmptyArticleTracker();
    }

    protected int getPageNo() {
        return pageNo;
    }

    protected File getMediaDir()
    {
        return mediaDir;
    }

    protected int getArticleCount()
    {
        return articles.size();
    }

    public MediaManifest getMediaRepository()
    {
        return mediaRepository;
    }

    /**
     * If creation throws, closeActivity is called and null is returned. loadArticle catches what
     * follows from that.
     */
    protected HtmlTemplate getRenderer()
    {
        if (sharedCache == null)
        {
            try {
                sharedCache = createRenderer();
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                // sharedCache stays null after a failure, so the next call tries to create the
                // renderer again.
                closeActivity();
            }
        }
        return sharedCache;
    }

    protected HtmlTemplate createRenderer()
    {
        return new HtmlTemplate(getTemplateFile(), mediaDir, fontSizeLabels, fontSizeIdx);
    }

    public List<MediaManifest.Media> getArticles() {
        return articles;
    }

    /**
     * Maps the font index to a URL variant: 0 gives the small URL, 1 the other URL, and 2 or
     * anything higher the big URL. Non-HTML media return null.
     */
    protected String getArticleUrl(int pos)
    {
        if (articles.get(pos) instanceof MediaManifest.ArticleHtmlMedia) {
            switch (fontSizeIdx) {
                case 0:
                    return ((MediaManifest.ArticleHtmlMedia)articles.get(pos)).getSmallUrl();
                case 1:
                    return ((MediaManifest.ArticleHtmlMedia)articles.get(pos)).getOtherUrl();
                default:
                    return ((MediaManifest.ArticleHtmlMedia)articles.get(pos)).getBigUrl();
            }
        } else {
            return null;
        }

    }

    /**
     * Returns true only when the index actually changed, so callers reload only then. With three
     * labels and the index at 2, it returns false and nothing reloads.
     */
    protected boolean increaseFontSize()
    {
        if (fontSizeIdx < fontSizeLabels.length-1) {
            fontSizeIdx++;
            return true;
        } else return false;
    }

    protected boolean decreaseFontSize()
    {
        if (fontSizeIdx > 0)
        {
            fontSizeIdx--;
            return true;
        } else return false;
    }

    /**
     * Falls back to index 1 when no value is stored or reading the preferences throws.
     */
    protected int loadFontSize()
    {
        try {
            return getSharedPreferences("pdfAV", Context.MODE_PRIVATE)
                    .getInt("pdfAvFontSize", 1);
        } catch (Throwable e)
        {
            return 1;
        }
    }

    /**
     * commit writes synchronously; any failure is ignored and the previous stored value stays.
     */
    protected void saveFontSize(int fontsize)
    {
        try {
            getSharedPreferences("pdfAV", Context.MODE_PRIVATE)
                .edit()
                .putInt("pdfAvFontSize", fontsize)
                .commit();
        } catch (Throwable ex) {

        }
    }

    /** Called by page-controller. Provides the widget for one page of the page-controller.
     */
    @Override
    public View createPageView(int pageNo)
    {
        // Not attached here (false); the PageController adds the view itself.
        return LayoutInflater.from(this)
                .inflate(LayoutResources.pdf_article_page_ctrl_item, pageCtrlContainer, false);
    }

    /* Handle layout-level button-click (e.g. onDecFontSize) */

    public void layoutOnIncFontSize(View view)
    {
        try {
            if (increaseFontSize())
                currentFragment.loadArticle(viewPager.getCurrentItem());
        } catch (Throwable ex){}
    }

    public void layoutOnDecFontSize(View view)
    {
        try {
            if (decreaseFontSize())
                currentFragment.loadArticle(viewPager.getCurrentItem());
        } catch (Throwable ex){}
    }

    public void layoutOnBackBtn(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The transition override must come right after finish to apply to this exit.
        finish();
        if (shouldAnimate()) {
            overridePendingTransition(AnimResources.pdf_av_hide_in,
                    AnimResources.pdf_av_hide_out);
        }
        // Read by onDestroy once the activity has finished.
        exitProcess = killProcessOnExit;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    /**
     * Keeps selectedArtIdx, the page controller and the tracker in step with swipes.
     */
    @Override
    public void onPageSelected(int pageNo)
    {
        selectedArtIdx = pageNo;
        pageController.selectPage(pageNo, false);
        getTracker().selectArticle(pageNo);
    }

    /* Handle PageController action */
    @Override
    public void goToPage(int pageNo)
    {
        // The pager then fires onPageSelected, which updates the controller and the tracker.
        viewPager.setCurrentItem(pageNo);
    }


    /* Default implementation: no custom set of articles is supported */
    protected boolean loadCustomArticles(List<MediaManifest.Media> articles, Intent intent)
    {
        return false;
    }

    /**
     * Returns false when the reader has no article activity class or any step throws. The show
     * animation is skipped only when the caller is a PdfReaderBaseActivity that says not to
     * animate.
     */
    public static boolean launch(Activity context, MediaManifest.Media mediaContent, MediaManifest manifest)
    {
        try {
            PdfReader reader = PdfReader.getInstance();
            Class<?> activityClass = reader.articleViewActivityClass;
            if (activityClass == null) return false; // Article-View not supported
            Intent intent = new Intent(context, activityClass);
            // The whole page's media array is passed; onCreate parses it again and uses
            // pdfSelectedMediaIdx as a position in the parsed list.
            final JSONArray media = manifest.getPageArray(mediaContent.getPageIndex());
            intent.putExtra("pdfMediaJson", media.toString());
            intent.putExtra("pdfSelectedMediaIdx", mediaContent.getIndex());
            intent.putExtra("pdfMediaDirPath", manifest.getBaseDir().getAbsolutePath());
            intent.putExtra("pdfRawPageIdx", mediaContent.getPageIndex());
            context.startActivity(intent);
            if (!(context instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity) context).shouldAnimate()) {
                context.overridePendingTransition(AnimResources.pdf_av_show_in,
                        AnimResources.pdf_av_show_out);
            }
            return true;
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article", e);
            return false;
        }
    }

    /**
     * Final, so subclasses customise through hooks such as loadCustomArticles and createFragment.
     * Any exception during setup logs the error and finishes the activity.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
        try {
            // On recreation the saved index wins; otherwise the stored preference is used.
            fontSizeIdx = (savedInstanceState != null) ?
                    savedInstanceState.getInt("mSize", 1) :
                    loadFontSize();
            articles = new ArrayList<>();
            // A missing directory extra makes new File(null) throw a NullPointerException, which
            // the catch below turns into finish.
            mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            mediaRepository = MediaCache.readManifest(mediaDir);
            String mediaJsonStr = getIntent().getStringExtra("pdfMediaJson");
            rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);

            // A missing JSON extra gives an empty list, so remove(0) further down throws and the
            // activity finishes.
            mediaJson = (mediaJsonStr == null) ? new JSONArray() : new JSONArray(mediaJsonStr);
            List<MediaManifest.Media> mediaList = mediaRepository.parseMedia(mediaJson, rawPageIdx);

            // On failure layoutOnBackBtn finishes the activity, and initViews then returns early
            // because isFinishing is true.
            if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
                if (loadCustomArticles(articles, this.getIntent())) {
                    selectedArtIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);//pre-select
                } else {
                    this.layoutOnBackBtn(null);
                }

            }else {
                // The selected item is moved to the front whatever its type; the rest are kept in
                // order only if they are HTML or JSON articles. For example, from the list [A, B
                // (not an article), C] with index 2 selected, articles becomes [C, A].
                MediaManifest.Media article = mediaList.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
                pageNo = article.getPage();
                articles.add(article);
                for(int i=0; i<mediaList.size(); i++) {
                    final MediaManifest.Media item = mediaList.get(i);
                    if(item instanceof MediaManifest.ArticleHtmlMedia || item instanceof MediaManifest.ArticleJsonMedia) {
                        articles.add(item);
                    }
                }
            }
            if (savedInstanceState != null)
                selectedArtIdx = savedInstanceState.getInt("artIdx", 0);
            initViews(savedInstanceState);
        } catch (Throwable ex) {
            Log.e("PDF", "Error launching article act", ex);
            finish();
            return;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getTracker().reportOpen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The pager already starts at 0, so only a later position needs setting.
        if (selectedArtIdx > 0)
            viewPager.setCurrentItem(selectedArtIdx, false);
        getTracker().selectArticle(selectedArtIdx);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Both keys are read back in onCreate and initViews.
        outState.putInt("mSize", fontSizeIdx);
        outState.putInt("artIdx", viewPager.getCurrentItem());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        saveFontSize(fontSizeIdx);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Reached only when onBackPressed copied a true killProcessOnExit into exitProcess.
        if (exitProcess)
        {
            System.exit(0);
        }
    }
}
