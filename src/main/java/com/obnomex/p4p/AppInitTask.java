package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.InappMessageManager2;

/**
 * Loads the app state in the background through StateLoader, fetches its in-app messages and opens
 * the stores of the billing account, then hands the state to the app and finishes its init on the
 * main thread.
 */
class AppInitTask extends BaseAsyncTask<Boolean, Void, AppState> {

	private final String accountId;
	private final boolean stateAlreadyReported;

	/**
	 * @param accountId the billing account, or null to load without opening user stores
	 * @param stateAlreadyReported the app has already reported its current state, which then is
	 *            replaced only by a state loaded online
	 */
	AppInitTask(String accountId, boolean stateAlreadyReported) {
		this.accountId = accountId;
		this.stateAlreadyReported = stateAlreadyReported;
	}

	/**
	 * @param params whether the account changed, which loads every part again; may be null
	 */
	@Override
	protected AppState doInBackground(Boolean... params) {
		AppState state = new StateLoader(App.getInstance()).load(Boolean.TRUE.equals(params[0]));
		// The config's in-app messages are fetched here, in the background, so that
		// onAppInitFinished finds them; the messaging server's paths are those of
		// PushMessageManager.getInAppUrl and getInAppConfirmUrl.
		String messagingUrl = state.hasInappMessages() ? state.getConfig().getMessagingUrl() : null;
		if (messagingUrl != null && InappMessageManager2.init(messagingUrl + "/msg/inappmsg/get", messagingUrl + "/msg/inappmsg/confirm", 10)) {
			InappMessageManager2.getInstance().refresh();
		}
		if (accountId != null) {
			App.getInstance().openUserStores(accountId);
		}
		return state;
	}

	@Override
	protected void onPostExecute(AppState state) {
		App app = App.getInstance();
		if (!stateAlreadyReported || state.getStatus() == 1) {
			app.setState(state);
		}
		if (accountId != null) {
			app.resetStateLinks(app.getState());
		}
		app.onAppInitFinished();
	}
}
