/*
 * Sends a user-name check to the unregister-device URL in the background. On success it clears the
 * session token and revalidates the license. onPostExecute turns the outcome into a boolean for
 * the listener.
 */
package com.obnomex.p4p;

public class CheckTask extends BaseAsyncTask<Void, Void, Api.Result> {

	public static interface BoolCallback {
		public void onResult2(boolean success) ;
	}
	
	private BoolCallback listener ;
	private String userName ;
	
	
	
	public CheckTask(String userName, BoolCallback listener) {
		super();
		this.listener = listener;
		this.userName = userName;
	}



	@Override
	protected Api.Result doInBackground(Void... params) {
		String action = App.getInstance().getState().getConfig().getUnregisterDeviceUrl() ;
		Api.VerificationResult<Api.Status> response = Api.checkUser(action, userName, DeviceIdentity.getInstance().getDeviceKey()) ;
		if(response.success && response.data.success) {
			// The token is cleared from settings first, so it is already gone when
			// validateLicense(false) runs.
			DeviceIdentity.getInstance().setSessionValue(null) ;
			return App.getInstance().validateLicense(false) ;
		}
		return null ;
	}

	@Override
	protected void onPostExecute(Api.Result response) {
		
		// A result that came back but is not valid still carries an app id, which is applied after
		// reporting false. A null result (request or server failure) only reports false.
		if(response == null || !response.valid) {
			if(response != null) {
				listener.onResult2(false) ;
				App.getInstance().setAppId(response.appId) ;
			}
			else 
				listener.onResult2(false) ;
		}
		else 
			listener.onResult2(true) ;
		
	}

}
