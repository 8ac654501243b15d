/*
 * Checks the given token against the reset-app-id URL from the config in the background and
 * reports a plain boolean to the listener.
 */
package com.obnomex.p4p;

public class BooleanCheckTask extends BaseAsyncTask<Void, Void, Boolean>{

	public static interface BooleanListener {
		public void onResult(boolean b) ;
	}
	
	private BooleanListener listener ;
	private String token ;
	
	
	
	public BooleanCheckTask(String token, BooleanListener listener) {
		super();
		this.listener = listener ;
		this.token = token ;
	}



	@Override
	protected Boolean doInBackground(Void... params) {
		String action = App.getInstance().getState().getConfig().getResetAppIdUrl() ;
		Api.VerificationResult<Api.Status> res = Api.check(action, token, DeviceIdentity.getInstance().getDeviceKey()) ;
		// True only when both the request and the server's status succeed; a failure at either
		// level becomes false.
		return res.success && res.data.success ? Boolean.TRUE : Boolean.FALSE ;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result.booleanValue() ) ;
	}

	
	
	
}
