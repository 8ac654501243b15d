/*
 * Fetches account data in the background and hands it to the listener on the main thread. The
 * request uses the app-id URL from the config, the given status and the device key. On server
 * success, the returned token becomes the session value and the returned entitlements are synced
 * into the app state and stores.
 */
package com.obnomex.p4p;

public class AccountInfoTask extends BaseAsyncTask<Void, Void, Api.AccountData> {

	public static interface AccountListener {
		public void onResult(Api.AccountData result) ;
	}
		
	private AccountListener listener ;
	private String status ;
	
	
	public AccountInfoTask(String status, AccountListener accountListener) {
		this.listener = accountListener ;
		this.status = status ;
	}
	
	@Override
	protected Api.AccountData doInBackground(Void... params) {
		Api.VerificationResult<Api.AccountData> res = Api.fetchAccount(App.getInstance().getState().getConfig().getAppIdUrl(),  
				status, DeviceIdentity.getInstance().getDeviceKey()) ;
		
		// A failed request yields null. A request that went through but reports no success still
		// returns its data, with the token and entitlements left untouched.
		if(!res.success) return null ;
		else if(res.data.success) {
			DeviceIdentity.getInstance().setSessionValue(res.data.token);
			App.getInstance().syncEntitlements(res.data.entitlements, App.getInstance().getState(), App.getInstance().getPurchaseStore(), App.getInstance().getEntitlementStore(), false, true) ;
		}
		return res.data ;
	}

	@Override
	protected void onPostExecute(Api.AccountData result) {
		listener.onResult(result) ;
	}

}
