/*
 * Loads a result page for a product group in the background, using the group's parent when it has
 * one. The result goes to an optional listener, with loading start and finish reported to an
 * optional progress listener.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.util.ui.LoadingListener;

public class PageLoadTask extends BaseAsyncTask<String, Void, Api.VerificationResult<Api.Result>>{

	public static interface ResultListener {
		public void onResult(Api.VerificationResult<Api.Result> result) ;
	}
	
	private ProductGroup source ;
	
	private LoadingListener progress ;
	private ResultListener listener ;
	
	public PageLoadTask(ProductGroup source, LoadingListener progress, ResultListener listener) {
		super() ;
		this.listener = listener ;
		this.progress = progress ;
		// A parent id of zero or more loads the page for the parent; a negative id keeps the group
		// itself.
		this.source = source.getParentId() >= 0 ? source.getParent() : source ;
	}

	@Override
	protected Api.VerificationResult<Api.Result> doInBackground(String... params) {
		return Api.loadPage(source.getGroupId(), params[0]) ;
	}

	@Override
	protected void onPostExecute(Api.VerificationResult<Api.Result> result) {
		// Here the listener runs before the progress finish callback.
		if(listener != null)
			listener.onResult(result) ;
		if(progress != null)
			progress.onLoadingFinished() ;
	}

	@Override
	protected void onPreExecute() {
		if(progress != null)
			progress.onLoadingStarted() ;
	}
	
}
