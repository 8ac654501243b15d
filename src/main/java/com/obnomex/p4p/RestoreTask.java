package com.obnomex.p4p;

import com.obnomex.util.ui.LoadingListener;

import java.util.Date;

import lib.billing.BillingLibrary;

/**
 * Restores the user's store purchases. The store reports each purchase and subscription it holds,
 * and then the end of the restore, which are passed on to the app. The loading listener shows the
 * restore from execute() until the result.
 */
public class RestoreTask implements BillingLibrary.BillingListener {

	public interface RestoreCallback {
		void onRestoreResult(boolean success);
	}

	private final RestoreCallback callback;
	private final LoadingListener loading;

	public RestoreTask(RestoreCallback callback, LoadingListener loading) {
		this.callback = callback;
		this.loading = loading;
	}

	/**
	 * Fails at once when no store is set up or a restore is already running.
	 */
	public void execute() {
		loading.onLoadingStarted();
		BillingLibrary billing = BillingLibrary.getInstance();
		if (billing == null || !billing.launchFlow(this, null)) {
			onSetupResult(false, 0);
		}
	}

	@Override
	public void onPurchaseResult(String sku, String payload, Object tag, String token, String receipt, String signature) {
		App.getInstance().onPurchaseResult(sku, payload, tag, token, receipt, signature);
	}

	@Override
	public void onSubscriptionResult(String sku, String payload, Object tag, String token, Date from, Date to, String receipt, String signature) {
		App.getInstance().onSubscriptionResult(sku, payload, tag, token, from, to, receipt, signature);
	}

	/**
	 * The end of the restore with the number of purchases found. The store calls it from its
	 * background thread.
	 */
	@Override
	public void onSetupResult(final boolean success, final int count) {
		App.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().onSetupResult(success, count);
				loading.onLoadingFinished();
				callback.onRestoreResult(success);
			}
		});
	}
}
