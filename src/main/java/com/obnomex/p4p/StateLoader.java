package com.obnomex.p4p;

import com.obnomex.p4p.model.AdvertisementList;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.CategoryList;
import com.obnomex.p4p.model.DataCache;
import com.obnomex.p4p.model.ProductCatalog;
import com.obnomex.p4p.model.ServerConfig;

/**
 * Loads the app state: the app-config list from the server, this app's config picked by its app
 * id, then the catalogue, categories, advertisements and products the config names. Each part is
 * kept in the DataCache; the catalogue, categories and products are downloaded again only when the
 * config reports a newer version. A failed download falls back to the cached state (status 2). A
 * device without a stored App-ID gets one from the config's App-ID service (status 3).
 */
public class StateLoader {

	/**
	 * Hooks the app gets at each step; each returns the state to go on with.
	 */
	public interface Delegate {
		AppState onStateLoaded(AppState state);

		AppState onStateParsed(AppState state);

		AppState onStateRestored(AppState state);

		AppState keepState(AppState state);

		AppState resetStateLinks(AppState state);
	}

	private final Delegate delegate;

	public StateLoader(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * @param force load every part again, even when the cached one is current
	 */
	public AppState load(boolean force) {
		DataCache cache = DataCache.getInstance();
		if (cache != null) {
			cache.load();
		}
		AppState state;
		try {
			state = loadOnline(cache, force);
		} catch (Throwable e) {
			state = restore(cache);
		}
		return delegate.keepState(state);
	}

	private AppState loadOnline(DataCache cache, boolean force) throws Exception {
		com.obnomex.p4p.model.AppConfig config = com.obnomex.p4p.model.AppConfig.findByAppId(fetch(AppConfig.instance.companiesUrl, false),
				AppConfig.instance.getDefaultName());
		if (config == null) {
			return new AppState(-1001);
		}
		AppState state = new AppState(isUpdateRequired(config) ? 100 : 1);
		state.setConfig(config);
		state = delegate.onStateLoaded(state);
		String country = getCountry();
		com.obnomex.p4p.model.AppConfig.CountryPlaces places = config.getCountryPlaces(country);

		Catalog catalog = cache == null ? null : cache.loadCatalog();
		if (force || catalog == null || config.getPdfPlacesUpdated().after(cache.getCatalogDate())) {
			catalog = Catalog.parse(fetch(places.getZipUrl(), true), country);
			if (cache != null) {
				cache.putCatalog(catalog);
				cache.setCatalogDate(config.getPdfPlacesModified());
			}
		}
		state.setCatalog(catalog);
		state.setIssueList(cache == null ? null : cache.loadIssues(catalog));

		if (cache != null && (force || cache.loadCategories() == null || config.getPdfCategoriesUpdated().after(cache.getCategoriesDate()))) {
			cache.putCategories(CategoryList.parse(fetch(places.getPdfCategoriesJson(), false)));
			cache.setCategoriesDate(config.getPdfCategoriesModified());
		}
		if (cache != null) {
			cache.putAdvertisements(AdvertisementList.fromJson(fetch(places.getAdvertisementsJson(), false)));
		}

		ProductCatalog products = cache == null ? null : cache.loadProducts();
		if (force || products == null || config.getProductsUpdated().after(cache.getProductsDate())) {
			products = ProductCatalog.parse(fetch(config.getProductsJson(), false));
			if (cache != null) {
				cache.putProducts(products);
				cache.setProductsDate(config.getProductsModified());
			}
		}
		state.setProducts(products);

		ServerConfig serverConfig = new ServerConfig(config);
		state.setServerConfig(serverConfig);
		if (cache != null) {
			cache.putServerConfig(serverConfig);
			cache.putAppConfig(config);
			cache.save();
		}
		requestAppId(state);
		return delegate.onStateParsed(state);
	}

	/**
	 * A device without a stored App-ID asks the App-ID service for one, the request form of an App-ID
	 * registration without the App-ID. Its answer turns the online state into status 3, whose account
	 * the app then stores (App.onAppInitFinished, SyncTask); without an answer the state stays as it is.
	 */
	private static void requestAppId(AppState state) {
		DeviceIdentity identity = DeviceIdentity.getInstance();
		if (state.getStatus() != 1 || identity == null || identity.getStoredToken() != null) {
			return;
		}
		Api.VerificationResult<Api.AccountData> result = Api.fetchAccount(state.getConfig().getAppIdUrl(), null, identity.getDeviceKey());
		if (result.success && result.data.success && result.data.token != null) {
			state.account = result.data;
			state.appIdRequest = new AppState.AppIdRequest();
			state.appIdRequest.appId = result.data.token;
			state.setStatus(3);
		}
	}

	/**
	 * The cached state with the offline status, or an error state when nothing is cached: -1
	 * without a network, -1000 otherwise.
	 */
	private AppState restore(DataCache cache) {
		if (cache != null && cache.loadAppConfig() != null && cache.loadCatalog() != null) {
			AppState state = new AppState(2);
			state.setConfig(cache.loadAppConfig());
			state.setCatalog(cache.loadCatalog());
			state.setProducts(cache.loadProducts());
			state.setServerConfig(cache.loadServerConfig());
			state.setIssueList(cache.loadIssues(state.getCatalog()));
			return delegate.onStateRestored(state);
		}
		return new AppState(DeviceIdentity.isNetworkAvailable() ? -1000 : -1);
	}

	/**
	 * The body of a GET answered with 200, or the first entry of a zip answer.
	 */
	private static String fetch(String url, boolean zip) throws Exception {
		P4PHttp.P4PRequestBuilder request = App.getInstance().getHttp().get(url);
		P4PHttp.HttpResponse response = (zip ? request.asZip() : request.asString()).execute();
		if (!response.isSuccessful() || response.getStatusCode() != 200 || response.getBody() == null) {
			throw new Exception("loading " + url + " failed: " + response.getStatusCode(), response.getError());
		}
		return response.getBody();
	}

	/**
	 * The catalogue's country key is the device's stored language.
	 */
	private static String getCountry() {
		return DeviceIdentity.getInstance() != null ? DeviceIdentity.getInstance().getStoredLanguage() : DeviceIdentity.defaultLanguage;
	}

	/**
	 * True when the app version is below the config's minimum Android version, compared number by
	 * number ("1.10" is above "1.9").
	 */
	private static boolean isUpdateRequired(com.obnomex.p4p.model.AppConfig config) {
		String[] version = AppConfig.instance.getAppVersionName(App.getInstance()).split("\\.");
		String[] minimum = config.getMinAndroidAppVersion().split("\\.");
		for (int i = 0; i < minimum.length; i++) {
			int have = i < version.length ? parse(version[i]) : 0;
			if (have != parse(minimum[i])) {
				return have < parse(minimum[i]);
			}
		}
		return false;
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
