/*
 * Shows one page spread inside a view pager. The fragment reads its index once from its arguments
 * under "pageFragmentIdx". It then looks up its spread through the PdfReaderActivity singleton and
 * caches the result. findPosition compares that cached spread with the adapter's current list, so
 * the pager can keep or recreate the fragment. The neighbor, page-change and back-press hooks are
 * empty defaults that subclasses can override.
 */
package com.obnomex.pdf.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {


        /**
         * The value -2 means the index has not been read yet. findPosition also uses it as its
         * "not found" sentinel.
         */
        private int pageIndex = -2;
        /**
         * Cached after the first successful lookup. While it is null, every getPage call tries the
         * lookup again.
         */
        private PageSpread page;

        public PageFragment() {
            // The fragment is not retained across configuration changes, so a recreated fragment
            // reads its index and spread anew.
            this.setRetainInstance( false );
        }

        /**
         * Returns PagerAdapter.POSITION_UNCHANGED only when this fragment's spread, compared by
         * identity, still sits at the same index. Otherwise it returns POSITION_NONE, so the pager
         * recreates the fragment.
         */
        public int findPosition( List<PageSpread> pages ) {

            PageSpread myPage = getPage();
            if( myPage == null ) {
                return PagerAdapter.POSITION_NONE;
            }

            int found = -2;
            for( int i = 0; i < pages.size(); ++i ) {
                if( pages.get( i ) == myPage ) {
                    found = i;
                    break;
                }
            }

            // getPage above has already loaded pageIndex from the arguments when it first resolved
            // the spread, so the field is current here. The -2 check stops a missing spread from
            // matching an unread index.
            if ( found == pageIndex && found != -2 ){
                return PagerAdapter.POSITION_UNCHANGED;
            }

            return PagerAdapter.POSITION_NONE;

        }

        /**
         * The neighbor and page-change hooks do nothing in this class.
         */
        public void onNeighborAdded( PageFragment fragment ) {

        }

        public void onNeighborRemoved( PageFragment fragment ) {

        }

        public void onPageChanged( int delayMs ) {

        }

        /**
         * Reads the argument once and keeps it. If the arguments are missing or lack the key, the
         * exception is caught and the value stays -2. A later call then tries again.
         */
        public final int getPageIndex() {

            if( pageIndex == -2 ) {
                try {
                    pageIndex = getArguments().getInt( "pageFragmentIdx", -2 );
                    if( pageIndex == -2 ) {
                        throw new IllegalArgumentException( "PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE" );
                    }
                } catch ( Throwable t ) {
                }
            }

            return pageIndex;

        }

        @Override
        public void onAttach( Activity activity ) {
            super.onAttach( activity );
        }

        @TargetApi( Build.VERSION_CODES.M )
        @Override
        public void onAttach( Context context ) {
            super.onAttach( context );
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Any failure, such as no activity instance or a bad index, is caught and leaves page
         * null. The next call then retries the lookup.
         */
        public final PageSpread getPage() {

            if( page != null ) {
                return page;
            }

            try {
                page = PdfReaderActivity.getInstance().getPage( getPageIndex() );
            } catch ( Throwable t ) {
                page = null;
            }

            return page;

        }

        /**
         * The base version never handles the back press.
         */
        public boolean handleBackPress() {
            return false;
        }

        @Override
        public String toString() {
            // Calls getPage, so printing the fragment can trigger the spread lookup.
            return "Fragment: " + getPage();
        }

}
