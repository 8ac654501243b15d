package com.obnomex.p4p;

import com.obnomex.p4p.model.AppConfig;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.IssueList;
import com.obnomex.p4p.model.ProductCatalog;
import com.obnomex.p4p.model.ServerConfig;
import com.obnomex.p4p.model.UserInfo;

/**
 * Snapshot of the app state loaded from the server or the cache: the init status, the app config
 * and the content (catalogue, products). Status codes: 1 online, 2
 * offline from the cache, 3 app id required, 100 update required, -1 no network, -1000 init
 * error, -1001 service unavailable.
 */
public class AppState {

	public static class AppIdRequest {
		public String appId;
	}

	public AppIdRequest appIdRequest;
	public Api.AccountData account;

	private int status;
	private int loadState;
	private long timestamp = System.currentTimeMillis();
	private boolean valid = true;
	private boolean preliminary = false;
	private final String appId;
	private final String locale;

	private AppConfig config;
	private ServerConfig serverConfig;
	private Catalog catalog;
	private ProductCatalog products;
	private IssueList issueList;
	private UserInfo userInfo;

	/**
	 * Remembers the account's app id and the locale the state is loaded for.
	 */
	public AppState(int status) {
		this.status = status;
		this.appId = DeviceIdentity.getInstance() != null ? DeviceIdentity.getInstance().getStoredToken() : null;
		this.locale = App.getInstance().getResources().getConfiguration().locale.toString();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLoadState() {
		return loadState;
	}

	public void setLoadState(int loadState) {
		this.loadState = loadState;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The app id the state is loaded for; a state that brings an account (status 3) is for its app id.
	 */
	public String getAppId() {
		return account != null ? account.token : appId;
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * A state with content, online or from the cache.
	 */
	public boolean isInitialized() {
		return status == 1 || status == 2;
	}

	public boolean isLoaded() {
		return isInitialized() && catalog != null;
	}

	/**
	 * Loaded online and not replaced by a later load.
	 */
	public boolean isReady() {
		return status == 1 && !preliminary;
	}

	public boolean isDisabled() {
		return !isInitialized();
	}

	public boolean isPreliminary() {
		return preliminary;
	}

	public void setPreliminary(boolean preliminary) {
		this.preliminary = preliminary;
	}

	public boolean isInvalid() {
		return !valid;
	}

	/**
	 * An invalid state is loaded again on the next init.
	 */
	public void invalidate() {
		valid = false;
	}

	/**
	 * Makes the state stale, so the next init loads it again while it stays usable.
	 */
	public void refresh() {
		timestamp = 0;
	}

	/**
	 * Valid, and loaded online within the refresh interval.
	 */
	public boolean isUpToDate() {
		return valid && status == 1 && System.currentTimeMillis() - timestamp < com.obnomex.p4p.AppConfig.instance.refreshIntervalMillis;
	}

	/**
	 * The purchase store of the account the state is loaded for.
	 */
	public com.obnomex.p4p.model.EntitlementStore getEntitlements() {
		return App.getInstance().getPurchaseStore();
	}

	public boolean hasInappMessages() {
		return config != null && config.isInAppMsg();
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public AppConfig getConfig() {
		return config;
	}

	public void setConfig(AppConfig config) {
		this.config = config;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	public void setServerConfig(ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * The issue list kept in the data cache, or null.
	 */
	public IssueList getIssueList() {
		return issueList;
	}

	public void setIssueList(IssueList issueList) {
		this.issueList = issueList;
	}

	/**
	 * The product catalogue; its products are the bundles and the products shared by several
	 * publications.
	 */
	public ProductCatalog getBundles() {
		return products;
	}

	public ProductCatalog getSharedProducts() {
		return products;
	}

	public void setProducts(ProductCatalog products) {
		this.products = products;
	}
}
