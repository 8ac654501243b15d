/*
 * Loads the entitlement list for the first argument passed to execute in the background. A
 * successful non-empty result refreshes subscriptions. The raw result goes to an optional
 * listener, with loading start and finish reported to an optional progress listener around the
 * run.
 */
package com.obnomex.p4p;

import java.util.Vector;

public class ListLoadTask extends BaseAsyncTask<String, Void, Api.VerificationResult<Vector<Api.Entitlement>>> {

	public static interface ListListener {
		public void onResult(Api.VerificationResult<Vector<Api.Entitlement>> result) ;
	}
	
	
	private ListListener listener ;
	private com.obnomex.util.ui.LoadingListener progress ;
	
	
	public ListLoadTask(com.obnomex.util.ui.LoadingListener progress, ListListener listener) {
		super();
		this.progress = progress ;
		this.listener = listener ;
	}


	@Override
	protected Api.VerificationResult<Vector<Api.Entitlement>> doInBackground(String... s) {
		Api.VerificationResult<Vector<Api.Entitlement>> res = Api.loadList(s[0]) ;
		// An empty list skips refreshSubscriptions, leaving existing subscriptions as they are;
		// the result is still passed on.
		if(res.success && res.data.size() > 0) {
			App.getInstance().refreshSubscriptions(res.data) ;
		}
		return res ;
	}

	@Override
	protected void onPostExecute(Api.VerificationResult<Vector<Api.Entitlement>> result) {
		// Progress is finished before the listener runs.
		if(progress != null) 
			progress.onLoadingFinished() ;
		if(listener != null)
			listener.onResult(result) ;
	}

	@Override
	protected void onPreExecute() {
		if(progress != null)
			progress.onLoadingStarted() ;
	}

}
