/*
 * Verifies a single purchase for a document in the background and reports the outcome to a
 * DocumentListener. A fully successful answer is tracked as a purchase event, then recorded and
 * saved in the purchase store. With reconnect set, the issue is also opened. onPostExecute reports
 * success through onDocumentEvent plus a doc-access change, and anything else through
 * onDocumentEventWithFlag with the failed flag.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.analytics.AnalyticsTracker;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.Product;

public class RegisterTask extends BaseAsyncTask<Void, Void, Api.VerificationResult<Api.PurchaseUpdate>> {
	PdfDocument account;
	DocumentListener callback;
	Object data;
	/**
	 * Set on the worker thread for a failed request or any throwable, and read in onPostExecute to
	 * tell errors from a declined or skipped purchase.
	 */
	boolean failed ;
	boolean reconnect ;
	
	public RegisterTask(PdfDocument account, Object data, boolean reconnect, DocumentListener callback) {
		this.failed = false ;
		this.reconnect = reconnect ;
		this.account = account;
		this.data = data;
		this.callback = callback;
	}

	@Override
	protected Api.VerificationResult<Api.PurchaseUpdate> doInBackground(Void... params) {
		Api.VerificationResult<Api.PurchaseUpdate> purchaseResult = null ;
		try{
			Product prod = account.findProduct() ;
			// Documents without a product, or with a product that is not a single purchase, skip
			// verification and return null. onPostExecute reports that through the flagged
			// callback with failed still false.
			if(prod != null && prod.isSinglePurchase()) {
				String receiptData = App.getInstance().getState().getConfig().getApiKey() ;
				purchaseResult = Api.verifyPurchase(
						prod.getProductId(), 
						1, 
						account.getGroupId(), 
						account.getId(),
						account.getReleaseDate(), 
						"", 
						receiptData, 
						null, null, null, null); 
				if(purchaseResult != null && purchaseResult.success) {
					// A request that went through but was declined is returned as is, without
					// setting failed.
					if(purchaseResult.data == null || !purchaseResult.data.success) {
						return purchaseResult ;
					} 
					AnalyticsTracker.PurchaseEvent event = new AnalyticsTracker.PurchaseEvent(purchaseResult.data.trackingInfo) ;
					App.getInstance().getEventLogger().trackPurchase(prod.getProductId(), null, account.getId(), account.getGroupId(),
							purchaseResult.data.date, purchaseResult.data.expiryDate, event.withGpToken(purchaseResult.data.purchaseToken).withAmount(purchaseResult.data.price).withCurrency(purchaseResult.data.currency)) ;
					App.getInstance().getPurchaseStore().addPurchase(account, prod, "", null, null) ;
					App.getInstance().getPurchaseStore().save() ;
					if(reconnect)
						App.getInstance().openIssue(account) ;
				} else failed = true ;
			}
		}catch(Throwable t) {
			failed = true ;
		}
		return purchaseResult;
	}

	@Override
	protected void onPostExecute(Api.VerificationResult<Api.PurchaseUpdate> res) {
		if(res == null || res.data == null || !res.data.success) {
			if(callback != null)
				callback.onDocumentEventWithFlag(account, data, failed) ;
		} else {
			if(callback != null)
				callback.onDocumentEvent(account, data) ;
			App.getInstance().notifyDocAccessChanged() ;
		}
	}
}
