/*
 * Turns a buy deeplink into a store purchase in three steps. handleUrl parses a site id and
 * product code from the link, resolves the product group, product and document, and asks the
 * billing library for product details. onProductsLoaded builds a Transaction from the first
 * billing product returned and hands it to the app's billing flow, with this handler as callback.
 * onPurchaseComplete then registers a successful purchase and shows a success dialog. The fields
 * carry the latest link's state from handleUrl into the two callbacks, and errors in any step are
 * printed and swallowed.
 */
package app.deeplink;

import app.res.StringResourceIds;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.Transaction;
import com.obnomex.util.NumberUtils;
import lib.billing.BillingLibrary;
import lib.billing.Product;

import java.util.List;

public class BuyDeeplinkHandler extends DeeplinkHandler implements BillingLibrary.ProductsCallback, BillingLibrary.PurchaseCallback {

	protected ProductGroup catalog = null;
	protected PdfDocument store = null;
	
	protected int siteId = 0;
	protected String productCode = null;
	
	/**
	 * Billing-library product, as distinct from the model product in the next field.
	 */
	protected Product purchase = null;
	/**
	 * Model product looked up by productCode in handleUrl and reused when onProductsLoaded builds
	 * the Transaction.
	 */
	protected com.obnomex.p4p.model.Product product = null;
	
	public BuyDeeplinkHandler() {
		super("obnomex://engine/buy/");
	}
	
	
	@Override
	public void onPurchaseComplete(final String productCode, final Product product, boolean success, Object obj) {
		// A failed purchase does nothing and shows no dialog.
		if(success){
			try{
				// obj must be a Transaction; any other type throws ClassCastException, which the
				// catch prints.
				final Transaction tr = (Transaction) obj;
				// The billing product's description is what registerPurchase receives as the
				// locale tag.
				final String localeTag = product.getDescription();
				
				App.getInstance().registerPurchase(tr, localeTag, false);
				App.getInstance().getActivity().showResourceDialog(StringResourceIds.buyProductDeeplinkPurchaseSuccessMsgTitle, StringResourceIds.buyProductDeeplinkPurchaseSuccessMsgText, 0, null);
			}
			catch(Throwable th){
				th.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onProductsLoaded(List<Product> products) {
		
		try{
			if(products != null && products.size() > 0){
					
				// Only the first returned product is used; a null or empty list ends the flow
				// without any message.
				purchase = products.get(0);
				// product and store come from the preceding handleUrl call, so this callback
				// relies on that call having run first.
				final Transaction ta = new Transaction(product, store, this.purchase);
				
				App.getInstance().handleBillingResult(App.getInstance().getActivity(), BuyDeeplinkHandler.this, product, purchase, ta);
			}
		}
		catch(Throwable th){
			th.printStackTrace();
		}
	}

	@Override
	public boolean handleUrl(final String url) {

		try {
			
			// Assumes url begins with prefix, which callers check through matchesPrefix; only the
			// rest is parsed. Example: a rest of 12/ABC gives parts 12 and ABC, so siteId is 12
			// and productCode is ABC.
			final String body = url.substring(prefix.length());
			final String[] parts = body.split("/");

			// parts[0] is read as an int, with 0 passed as the fallback argument.
			siteId = NumberUtils.parseInt(parts[0], 0);
			// A rest without a slash splits into one part, so this index throws and handleUrl
			// returns false.
			productCode = parts[1];

			catalog = App.getInstance().getState().getCatalog().getIssue(siteId);
			product = catalog.getProduct(productCode);
			store = catalog.findDocumentOf(product);
			
			if(store == null){
				// fall back to the group's latest document
				store = catalog.getLatestDocument();
			}
			
			// Product details come back through onProductsLoaded because this handler is passed as
			// the callback; returning true means the query was issued, not that anything was
			// bought.
			BillingLibrary.getInstance().queryInventory(BuyDeeplinkHandler.this, com.obnomex.p4p.model.Product.toIds(product), DeviceIdentity.getInstance().getLocaleTag());
			
			return true;
		} 
		catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
