/*
 * Applies a fetched AppState in the background. It stores the account token, syncs purchase and
 * entitlement stores, verifies pending purchases and signals completion. On the main thread, the
 * state gets status 1 and becomes the app's current state.
 */
package com.obnomex.p4p;

public class SyncTask extends BaseAsyncTask<Void, Void, AppState> {

	private AppState session ;
	
	
	public SyncTask(AppState session) {
		super() ;
		this.session = session ;
	}
	
	@Override
	protected AppState doInBackground(Void... params) {
		DeviceIdentity.getInstance().setSessionValue(session.account.token) ;
		App.getInstance().syncState(session, App.getInstance().getPurchaseStore(), App.getInstance().getEntitlementStore(), false, true) ;
		App.getInstance().getPurchaseStore().verifyPendingPurchases(session);
		App.getInstance().onStateSynced();
		return session;
	}
	
	@Override
	protected void onPostExecute(AppState result) {
		if(result != null) {
			result.setStatus(1);
			App.getInstance().setState(result);
			App.getInstance().refreshAppState() ;
		}
	}

}
