/*
 * Purchase dialog for a single issue. On resume it looks up the requested issue from the issueId
 * argument and picks the issue actually offered for sale. In mode 0 it shows buy buttons; in mode
 * 1 it shows a read button. Purchase options are built once into options and attached as tags to
 * the single-issue and four subscription buttons, after which the billing library is queried for
 * their SKUs; onProductsLoaded fills in SKUs and prices, and updateButtons shows each button from
 * its tag. A click starts the billing flow, and onPurchaseComplete registers the transaction and
 * closes the dialog on success.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.base.BaseDialogFragment;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.Session;
import com.obnomex.p4p.model.Transaction;
import com.obnomex.util.ui.LoadingListener;
import com.branetra.epaper.levz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lib.billing.BillingLibrary;

public class BuyFragment extends BaseDialogFragment
    implements View.OnClickListener, EventReceiver, BillingLibrary.ProductsCallback, BillingLibrary.PurchaseCallback, LoadingListener {
    private BuyItemHolder itemHolder;
	/**
	 * requestedIssue comes from issueId and parentIssue from parentIssueId; purchaseIssue is the
	 * issue whose products are offered, chosen in onResume.
	 */
	private PdfDocument requestedIssue, purchaseIssue, parentIssue;
    protected Button singleIssueButton, abo30Button, abo90Button, abo180Button, abo365Button, loginButton;
	protected TextView titleView2, aboInfoTextView, readButton;
	protected View datenschutzButton, agbButton, readButtonsLayout, buyButtonsLayout, infoLayout;
	/**
	 * Filled once by setupOptions; because the list is then non-empty, later resumes neither
	 * rebuild it nor query the store again.
	 */
	private List<PurchaseOption> options = new ArrayList<PurchaseOption>();
	/**
	 * Shared by all instances and created on the first onCreateView from a localized pattern;
	 * BuyItemHolder formats release dates with it.
	 */
	static SimpleDateFormat dateFormat;
	/**
	 * Set between onLoadingStarted and onLoadingFinished; while it is set, onClick ignores
	 * purchase buttons, so only one billing flow starts at a time.
	 */
	boolean busy = false;

	/**
	 * Missing arguments or a missing key mean mode 0, the buy view; onResume uses 1 as the read
	 * view and dismisses the dialog for any other value.
	 */
	private int getDialogMode(){
		if(getArguments()!=null)
			return getArguments().getInt("dialogMode", 0);
		else
			return 0;
	}

	/**
	 * Each button is visible only while its tag holds a PurchaseOption, is labelled with that
	 * product's price, and is enabled only once the store has supplied a SKU; buttons without an
	 * option are hidden.
	 */
	private void updateButtons() {
		if (singleIssueButton.getTag() != null && singleIssueButton.getTag() instanceof PurchaseOption) {
			PurchaseOption opt = (PurchaseOption) singleIssueButton.getTag();
			singleIssueButton.setText(getString(R.string.buy_single_issue_button, opt.product.getPrice()));
			singleIssueButton.setVisibility(View.VISIBLE);
			singleIssueButton.setEnabled(opt.sku != null);
		}
		else
			singleIssueButton.setVisibility(View.GONE);

		if (abo30Button.getTag() != null && abo30Button.getTag() instanceof PurchaseOption) {
			PurchaseOption opt = (PurchaseOption) abo30Button.getTag();
            abo30Button.setText(getString(R.string.buy_abo30_button, opt.product.getPrice()));
			abo30Button.setVisibility(View.VISIBLE);
            abo30Button.setEnabled(opt.sku != null);
		}
		else
            abo30Button.setVisibility(View.GONE);

		if (abo90Button.getTag() != null && abo90Button.getTag() instanceof PurchaseOption) {
			PurchaseOption opt = (PurchaseOption) abo90Button.getTag();
            abo90Button.setText(getString(R.string.buy_abo90_button, opt.product.getPrice()));
			abo90Button.setVisibility(View.VISIBLE);
            abo90Button.setEnabled(opt.sku != null);
		}
		else
            abo90Button.setVisibility(View.GONE);
		
		if (abo180Button.getTag() != null && abo180Button.getTag() instanceof PurchaseOption) {
			PurchaseOption opt = (PurchaseOption) abo180Button.getTag();
            abo180Button.setText(getString(R.string.buy_abo180_button, opt.product.getPrice()));
			abo180Button.setVisibility(View.VISIBLE);
            abo180Button.setEnabled(opt.sku != null);
		}
		else
            abo180Button.setVisibility(View.GONE);

		if (abo365Button.getTag() != null && abo365Button.getTag() instanceof PurchaseOption) {
			PurchaseOption opt = (PurchaseOption) abo365Button.getTag();
            abo365Button.setText(getString(R.string.buy_abo365_button, opt.product.getPrice()));
			abo365Button.setVisibility(View.VISIBLE);
            abo365Button.setEnabled(opt.sku != null);
		}
		else
            abo365Button.setVisibility(View.GONE);
	}
	
	private void updateLoginButton(){
		// The login button is offered only while Session holds no accounts.
		loginButton.setVisibility(Session.getAccounts().isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The body runs only while options is empty, so repeated resumes reuse the first set; without
	 * a purchase issue all five buy buttons are disabled instead.
	 */
	private void setupOptions() {
		if (purchaseIssue == null) {
			singleIssueButton.setEnabled(false);
			abo30Button.setEnabled(false);
			abo90Button.setEnabled(false); 
			abo180Button.setEnabled(false);
			abo365Button.setEnabled(false);
			return;
		}

		if (options.size() == 0) {
			Product p;
			p = purchaseIssue.findProduct();
			if (p != null) {
				PurchaseOption opt = new PurchaseOption();
				opt.product = p;
				opt.issue = purchaseIssue;
				singleIssueButton.setTag(opt);
				options.add(opt);

			} else {
				singleIssueButton.setTag(null);
			}

            // Subscription tags are cleared first, so a button keeps no option unless the loop
            // below assigns a new one.
            abo30Button.setTag(null);
            abo90Button.setTag(null);
            abo180Button.setTag(null);
            abo365Button.setTag(null);
			ProductGroup pg = purchaseIssue.getGroup();		
			// Subscriptions are offered only when the purchase issue is its group's latest
			// document; older issues can be bought only as single issues.
			if (pg.getLatestDocument().equals(purchaseIssue)){
				for (Product fli : pg.getAvailableProducts()) {
					Button b;
					PurchaseOption opt;
					switch (fli.getType()) {
					case ABO_30:
						opt = new PurchaseOption();
						opt.product = fli;
						opt.issue = purchaseIssue;
						b = abo30Button;
						break;
					case ABO_90:
						opt = new PurchaseOption();
						opt.product = fli;
						opt.issue = purchaseIssue;
						b = abo90Button;
						break;
					case ABO_180:
						opt = new PurchaseOption();
						opt.product = fli;
						opt.issue = purchaseIssue;
						b = abo180Button;
						break;						
					case ABO_365:
						opt = new PurchaseOption();
						opt.product = fli;
						opt.issue = purchaseIssue;
						b = abo365Button;
						break;
					// Product types other than the four subscription lengths get no button and are
					// not added to options.
					default:
						continue;
					}
					b.setTag(opt);
					options.add(opt);
				}
			}
			
			// One inventory query covers all option product ids and uses the device locale tag;
			// the answer arrives in onProductsLoaded.
			if (options.size() > 0) {
				List<Product> prodList = new ArrayList<Product>();
				for (PurchaseOption opt : options) {
					prodList.add(opt.product);
				}
				List<String> skus = Product.toIdList(prodList);
				BillingLibrary.getInstance().queryInventory(this, skus, DeviceIdentity.getInstance().getLocaleTag());
			}
		}
	}

	@Override
	public void onPurchaseComplete(String productId, lib.billing.Product sku, boolean success, Object tag) {
		// A purchase counts only when billing succeeded and App accepted the Transaction passed as
		// tag; the access change is announced either way.
		boolean authed = success
		&& App.getInstance().registerPurchase((Transaction) tag, sku.getDescription(),
                false);
		App.getInstance().notifyDocAccessChanged();
		final boolean fauthed = authed;

		// The UI work is posted to the main thread, where it re-enables the buttons and closes the
		// dialog only after a registered purchase.
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onLoadingFinished();
				if (fauthed)
					dismiss();
			}
		});
	}

	/**
	 * Matches store products to options by case-insensitive product id, keeps the SKU and copies
	 * the store's price text into the catalog product. The refresh afterwards makes the buttons
	 * show store prices and become clickable; a null list changes nothing.
	 */
	@Override
	public void onProductsLoaded(List<lib.billing.Product> products) {
		if (products == null)
			return;
		for (int i = 0; i < products.size(); i++) {
			lib.billing.Product sku = products.get(i);
			for (PurchaseOption opt : options) {
				Product fli = opt.product;
				if (fli != null && fli.getProductId().equalsIgnoreCase(sku.getProductId())) {
					opt.sku = sku;
					fli.setPrice(sku.getPriceText());
				}
			}
		}
		updateButtons();
	}

	@Override
	public boolean onEvent(final String eventName, Object objectSender) {
		// Events are handled only while the fragment is attached and not being removed, and false
		// is returned otherwise.
		if (isAdded() && !isRemoving()) {
			if (eventName != null && eventName.equals("evDocAccessUpdated")) {
				// An access update closes the dialog as soon as the purchase issue has become
				// readable.
				if(purchaseIssue!=null && App.getInstance().getPurchaseStore().hasAccess(purchaseIssue))
					dismiss();

			}else if (eventName!=null && eventName.equals("evLoginStateChanged")){
				updateLoginButton();
			}
			return true;

		} else
			return false;
	}

	@Override
	public void onLoadingStarted() {
		busy = true;
		singleIssueButton.setEnabled(false);
		abo30Button.setEnabled(false);
		abo90Button.setEnabled(false);
		abo180Button.setEnabled(false);
		abo365Button.setEnabled(false);
	}

	@Override
	public void onLoadingFinished() {
		busy = false;
		singleIssueButton.setEnabled(true);
		abo30Button.setEnabled(true);
		abo90Button.setEnabled(true);
		abo180Button.setEnabled(true);
		abo365Button.setEnabled(true);
	}
	
	@Override
	public void onClick(View v) {
		if (v == singleIssueButton || v == abo30Button || v == abo90Button || 
			v == abo180Button || v == abo365Button) {
			// Purchase buttons act only when idle and carrying an option. Buttons are disabled
			// before the billing flow starts; a null result re-enables them at once, and otherwise
			// they stay disabled until onPurchaseComplete.
			if (!busy && v.getTag() != null && v.getTag() instanceof PurchaseOption) {
				onLoadingStarted();
				PurchaseOption opt = (PurchaseOption) v.getTag();
				String tr = App.getInstance().handleBillingResult(getActivity(), this, opt.product, opt.sku, new Transaction(opt.product, opt.issue, opt.sku));
				if(tr==null)
					onLoadingFinished();
				// Each purchase click is tracked with a product-type label for the pressed button,
				// plus the issue's tracking name and the price joined by a pipe.
				String productType = "";
				if(v==singleIssueButton)
					productType = "Einzelausgabe";
				else if(v==abo30Button)
					productType = "Monatsabo";
				else if(v==abo90Button)
					productType = "3Monateabo";
				else if(v==abo180Button)
					productType = "6Monateabo";
				else if(v==abo365Button)
					productType = "Jahresabo";
				BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Ausgabe kaufen", productType, AnalyticsTracker.getTrackingName(opt.issue)+"|"+opt.product.getPrice());
			}
			
		}else if (v == loginButton){
			// Closes this dialog and the search, and opens the menu on the login screen.
			dismiss();
			getMainActivity().openMenuWith(true, "showLogin");
			getMainActivity().removeSearchFragment(true);
			BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Ausgabe kaufen", "Anmelden für Abonnenten", AnalyticsTracker.getTrackingName(purchaseIssue));
			
		}else if (v == datenschutzButton){
			// Privacy content is chosen in order: the configured privacy URL, then locally stored
			// privacy text, then a further value from BaseApp passed as the URL.
			Bundle extras = new Bundle();
			extras.putString("extraTitle", getString(R.string.menu_datenschutz_button));
			String privacyUrl = null;
			if(App.getInstance().getState()!=null && App.getInstance().getState().getConfig()!=null)
				privacyUrl = App.getInstance().getState().getConfig().getPrivacyUrl();
			if(privacyUrl!=null && privacyUrl.length()>0)
				extras.putString("extraUrl", privacyUrl);
			else{
				String privacy = App.getInstance().getTextStore().loadText("privacy");
				if(privacy!=null && privacy.length()>0)
					extras.putString("extraData", privacy);
				else
					extras.putString("extraUrl", BaseApp.getInstance().getSubscriptionType());
			}
			WebViewFragment f = new PrivacyFragment();
			f.setArguments(extras);
			getMainActivity().showPopup(f);
			
		}else if (v == agbButton){
			// Terms follow the same order with the termsOfUseUrl parameter and stored termsOfUse
			// text, but are shown in a plain WebViewFragment without the tracking switch.
			Bundle extras = new Bundle();
			extras.putString("extraTitle", getString(R.string.menu_agb_button));
			String termsOfUseUrl = null;
			if(App.getInstance().getState()!=null && App.getInstance().getState().getConfig()!=null)
				termsOfUseUrl = App.getInstance().getState().getConfig().getParameter("termsOfUseUrl");
			if(termsOfUseUrl!=null && termsOfUseUrl.length()>0)
				extras.putString("extraUrl", termsOfUseUrl);
			else{
				String agb = App.getInstance().getTextStore().loadText("termsOfUse");
				if(agb!=null && agb.length()>0)
					extras.putString("extraData", agb);
				else
					extras.putString("extraUrl", BaseApp.getInstance().getAccountId());
			}
			WebViewFragment f = new WebViewFragment();
			f.setArguments(extras);
			getMainActivity().showPopup(f);
			
		}else if(v==readButton){
			itemHolder.startReading();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout and wires listeners; binding to an issue waits until onResume,
		// when the arguments are read.
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat(getString(R.string.buy_date_format), Locale.getDefault());
		
		View view = inflater.inflate(R.layout.buy_fragment, container, false);
		
		itemHolder = new BuyItemHolder(view.findViewById(R.id.buy_item));
		titleView2 = (TextView) view.findViewById(R.id.navigation_TitleTextView);
		singleIssueButton = (Button) view.findViewById(R.id.buy_singleIssueButton);
		singleIssueButton.setOnClickListener(this);
        abo30Button = (Button) view.findViewById(R.id.buy_abo30Button);
        abo30Button.setOnClickListener(this);
        abo90Button = (Button) view.findViewById(R.id.buy_abo90Button);
        abo90Button.setOnClickListener(this);
        abo180Button = (Button) view.findViewById(R.id.buy_abo180Button);
        abo180Button.setOnClickListener(this);
        abo365Button = (Button) view.findViewById(R.id.buy_abo365Button);
        abo365Button.setOnClickListener(this);
		loginButton = (Button) view.findViewById(R.id.buy_loginButton);
		loginButton.setOnClickListener(this);
		datenschutzButton = view.findViewById(R.id.buy_datenschutzButton);
		datenschutzButton.setOnClickListener(this);
		agbButton = view.findViewById(R.id.buy_agbButton);
		agbButton.setOnClickListener(this);
		
		readButtonsLayout = view.findViewById(R.id.buy_readButtonsLayout);
		readButton = (TextView) view.findViewById(R.id.buy_readButton);
		readButton.setOnClickListener(this);
		buyButtonsLayout = view.findViewById(R.id.buy_buyButtonsLayout);
		infoLayout = view.findViewById(R.id.buy_infoLayout);
		aboInfoTextView = (TextView) view.findViewById(R.id.buy_aboInfoTextView);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getArguments()!=null){
			// Issues are resolved again on every resume; a missing issueId defaults to -1, and if
			// no issue is found the dialog is dismissed.
			requestedIssue = App.getInstance().getState().getCatalog().getArticle(getArguments().getInt("issueId", -1));
			parentIssue = App.getInstance().getState().getCatalog().getArticle(getArguments().getInt("parentIssueId", -1));
		}

		if(requestedIssue==null){
			dismiss();
			return;
		}

		// find the right issue to display for purchasing
		purchaseIssue = null;
		// Only requests with no product or a single-purchase product are redirected to a related
		// issue; others are sold as themselves.
		Product requestedProduct = requestedIssue.findProduct();
		if(requestedProduct==null ||
		   requestedProduct.isSinglePurchase()){
			List<PdfDocument> documents = BaseApp.getInstance().getContentManager().getRelatedIssues(requestedIssue);
			// Sorting newest first makes every later fallback prefer the most recent related
			// issue.
			Collections.sort(documents, PdfDocument.DATE_DESC_COMPARATOR);
			for (PdfDocument issue : documents) {
				// doc not purchase-able...
				if(issue.findProduct()==null) continue;
				// First choice is the related issue whose id equals parentIssueId, provided it has
				// a product.
				if(parentIssue!=null && parentIssue.getId() == issue.getId()){
					purchaseIssue = issue;
					break;
				}
			}

			// fall back to the first purchasable issue of a preferred group, else to the first candidate
			PdfDocument firstIssue = null;
			if(purchaseIssue==null){
				Iterator<PdfDocument> issueIterator = documents.iterator();
				Product latestProduct = null;
				while(issueIterator.hasNext()){
					PdfDocument issue = issueIterator.next();
					Product product = issue.findProduct();
					// firstIssue stops moving at the first issue with a product. For example, with
					// [A no product, B product in another region, C product in the current
					// region], firstIssue becomes B and purchaseIssue becomes C. If no issue has a
					// product, firstIssue ends as the last one.
					if(latestProduct==null){
						latestProduct = product;
						firstIssue = issue;
					}
					if(product!=null && BaseApp.getInstance().getContentManager().isCurrentRegion(issue.getGroup())){
						purchaseIssue = issue;
						break;
					}
				}
			}
			// If nothing matched, firstIssue is used, and after that the requested issue itself.
			if(purchaseIssue==null && firstIssue!=null)
				purchaseIssue = firstIssue;
		}

		if(purchaseIssue==null){
			purchaseIssue = requestedIssue;
		}

		if (getDialogMode()==0){
			// The card shows purchaseIssue, but the access check uses requestedIssue, so the
			// dialog closes when the requested issue is already readable.
			itemHolder.bind(purchaseIssue);
			PdfDocument issue = requestedIssue;
			if (App.getInstance().getPurchaseStore().hasAccess(issue)) {
				dismiss();
				return;
			}
			readButtonsLayout.setVisibility(View.GONE);
			buyButtonsLayout.setVisibility(View.VISIBLE);
			
			updateLoginButton();
			setupOptions();
			updateButtons();

			// The receivers are registered on each mode-0 resume; onEvent ignores any event that
			// arrives after the fragment is detached.
			EventBus.register("evDocAccessUpdated", this);
			EventBus.register("evLoginStateChanged", this);
			
			// A null aboInfoText uses the bundled default text, an empty value hides the info
			// block, and any other value is rendered as HTML.
			String infoString = App.getInstance().getState().getConfig().getParameter("aboInfoText");
			if(infoString!=null){
				if(infoString.length()>0){
					aboInfoTextView.setText(Html.fromHtml(infoString));
					infoLayout.setVisibility(View.VISIBLE);
				}else{
					aboInfoTextView.setText(null);
					infoLayout.setVisibility(View.GONE);
				}
			}else{
				aboInfoTextView.setText(R.string.buy_info_text);
				infoLayout.setVisibility(View.VISIBLE);	
			}
			
			titleView2.setText(R.string.buy_title);
			
		}else if (getDialogMode()==1){
			// Read mode shows the requested issue itself, with only the read button and no
			// purchase or info parts.
			itemHolder.bind(requestedIssue);
			titleView2.setText(R.string.buy_read_title);
			
			readButtonsLayout.setVisibility(View.VISIBLE);
			buyButtonsLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			
		}else{
			dismiss();
		}
	}
	
	@Override
	public int getStatusBarColor() {
		return R.color.colorBackground;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.buy_title);
	}

	/**
	 * Links a catalog product and the issue it buys to the store SKU, which stays null until
	 * onProductsLoaded finds a match.
	 */
	private final class PurchaseOption {
		Product product;
		PdfDocument issue;
		lib.billing.Product sku;
	}

	/**
	 * Issue card for this dialog; opening is always allowed, and dates use the shared dateFormat.
	 */
	private class BuyItemHolder extends IssueViewHolder {

		public BuyItemHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected boolean canOpen(PdfDocument i) {
			return true;
		}

		@Override
		protected String getDateText(PdfDocument item) {
			return dateFormat.format(item.getReleaseDate());
		}

		@Override
		protected Fragment getFragment() {
			return BuyFragment.this;
		}

		@Override
		protected void refreshState() {
			super.refreshState();
			// Besides the base refresh, the dialog dismisses itself once the download task reports
			// state 3.
			if (this.downloadTask.getState() == 3)
				dismiss();
		}

		/**
		 * Opens requestedIssue rather than purchaseIssue, and restores the read label that
		 * cancelling a download replaces.
		 */
		public void startReading(){
			App.getInstance().openIssue(requestedIssue);
			readButton.setText(R.string.buy_read_button);
		}

		@Override
		public void onContentClick(View v) {
			if (v == coverImage) {
				// A cover tap starts reading only when a cancel button exists and is not visible.
				if(cancelButton!=null &&
				   cancelButton.getVisibility() != View.VISIBLE)
				    startReading();
			}
		}

		@Override
		public void onClick(View v) {
			// Cancel stops the download session, hides its progress container and relabels the
			// read button as download; any other view is handled as a content click.
			if (v == cancelButton) {
				this.downloadTask.openSession(true).stop();
				downloadContainer.setVisibility(View.INVISIBLE);
				readButton.setText(R.string.download);
			} else {
				onContentClick(v);
			}
		}
	}
}
