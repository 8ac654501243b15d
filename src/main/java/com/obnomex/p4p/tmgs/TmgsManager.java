/*
 * Keeps a single TmgsManager that runs topic-monitor, search and bookmark requests for a
 * TMGSDataProvider host. Each request is a TmgsSearchQuery built with the host's app and SSO ids
 * and then started. Results return through the EventBus event "EV_QUERY_RESULT_SET_UPDATED", where
 * onEvent caches topicResult and bookmarksResult, rebuilds the topic maps and starts follow-up
 * requests. Document and app lifecycle events clear the cached id lists and the host cache and
 * reload the topics. getInstance stays null until init has been called.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TmgsManager implements EventReceiver{

	protected TMGSDataProvider host;

	/**
	 * searchResult is set by searchTopic. topicResult and bookmarksResult are replaced whenever
	 * matching results arrive in onEvent.
	 */
	protected TmgsSearchQuery searchResult, topicResult, bookmarksResult;

	protected List<SearchPhrase> topics;
	/**
	 * getTopicByName lowercases the name before looking it up.
	 */
	protected Map<String, SearchPhrase> topicsByName, topicsByKey;

	/**
	 * Built lazily by their getters and set back to null by the document events in onEvent.
	 */
	protected String boughtDocumentIds, downloadedDocumentIds;

	protected static TmgsManager instance;
	/**
	 * This single-thread executor is shut down only when init replaces the instance.
	 */
	protected Executor executor = Executors.newSingleThreadScheduledExecutor();
	protected int newHitsCount = 0;

	/**
	 * Each instance registers itself for four lifecycle events and for query-result updates.
	 */
	protected TmgsManager (TMGSDataProvider host) {
		this.host = host;

		EventBus.register("evAppInitDone", this);
		EventBus.register("evDocAccessUpdated", this);
		EventBus.register("evZipDirReady", this);
		EventBus.register("evZipDirRemoved", this);

		EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
	}

	/**
	 * Calling it again with the same host does nothing. A different host shuts down the old
	 * executor and replaces the instance.
	 */
	public static void init(TMGSDataProvider host){
		if (instance != null && instance.getHost() == host) return;
		if (instance != null && instance.executor instanceof ExecutorService) ((ExecutorService) instance.executor).shutdown();
		instance = new TmgsManager(host);
	};

	/**
	 * Get the present instance
	 * @return {@code null} if not yet initialized by {@code init}
	 */
	public static TmgsManager getInstance() {
		return instance;
	}

	public SearchPhrase getTopicById(String topicId){
		if (topicsByKey == null) return null;
		return topicsByKey.get(topicId);
	}

	/**
	 * The store cache is cleared after the bookmark is created, so later lookups re-read the
	 * store.
	 */
	public TMGSBookmarkItem addArticleBookmark(TMGSResultEntry entry){
		TMGSBookmarkItem item = host.getItemStore().createArticleBookmark(entry);

		//invalidate bookmark cache
		host.getItemStore().clear();
		return item;
	}

	/**
	 * Builds the request but does not start it.
	 */
	public TmgsSearchQuery createBookmarksRequest(TMGSFilter filter){
		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.BOOKMARKS_ORGANIZE);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());
		query.withFilter(filter);
		query.withBookmarks(host.getItemStore().getAll());

		return query.build();
	}

	/**
	 * Any failure while building returns null, and onEvent calls loadMore on the result directly.
	 */
	public TmgsSearchQuery createTopicMonitorGet(TMGSFilter filter, List<SearchPhrase> phrases){
		try{
			TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
			query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_GET);
			query.withAppId(host.getAppId());
			query.withSsoId(host.getSsoId());
			query.withFolders(phrases);
			query.withPersistFilters(true);
			query.withFilter(filter);

			return query.build();
		}catch (Throwable t){}
		return null;
	}

	/**
	 * Validation happens before the try, so bad input throws IllegalArgumentException, and only a
	 * failure while building returns null. The query is stored but not started.
	 */
	public TmgsSearchQuery searchTopic(String phrase, TMGSFilter filter){

		if (!isValidQuery(phrase) || filter == null) throw new IllegalArgumentException();

		try{
			TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
			query.withAppId(host.getAppId());
			query.withSsoId(host.getSsoId());
			query.withPhrase(phrase);
			query.withSecondSearch(true);
			query.withFilter(filter);
			searchResult = query.build();

			return searchResult;

		}catch (Throwable t){}
		return null;
	}

	/**
	 * Appends a fixed path to the host's base URL. A missing base URL throws inside the try, so it
	 * is logged and null is returned, as for any type without a case.
	 */
	public String getUrl(TmgsSearchQuery.QueryType tmQueryType) {
		try {
			String apiBaseUrl = host.getApiBaseUrl();
			if (apiBaseUrl == null)
				throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");

			switch (tmQueryType) {
				case SEARCH:
					return (apiBaseUrl + "/search");

				case TOPIC_MONITOR_GET:
					return (apiBaseUrl + "/tm/get");

				case TOPIC_MONITOR_ADD:
					return (apiBaseUrl + "/tm/add");

				case TOPIC_MONITOR_DELETE:
					return (apiBaseUrl + "/tm/delete");

				case TOPIC_MONITOR_LIST:
					return (apiBaseUrl + "/tm/list");

				case TOPIC_MONITOR_NEW_HITS_COUNT:
					return (apiBaseUrl + "/tm/newarticlesnum");

				case TOPIC_MONITOR_MERGE:
					return (apiBaseUrl + "/tm/merge");

				case BOOKMARKS_ORGANIZE:
					return (apiBaseUrl + "/bookmarks");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * onEvent handles the result under TOPIC_MONITOR_MERGE.
	 */
	public void mergeTopicMonitor() {
		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_MERGE);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());

		query.build().loadNextPage();
	}

	/**
	 * A null or unchanged folder list leaves the maps alone and posts no event.
	 */
	protected void updateTopics(TmgsSearchQuery res){
		List<SearchPhrase> tmp = res.getResultSet().getFolders();

		if (tmp == null || tmp.equals(topics)) return;

		//result has updated topics
		topics = tmp;
		topicsByName = res.getResultSet().getFoldersByName();
		topicsByKey = res.getResultSet().getFoldersById();

		EventBus.post("EV_TOPIC_FOLDERS_UPDATED", res);
	}

	/**
	 * The clear flag only skips building the cached query and does not reset bookmarksResult.
	 * Every call also starts a fresh request, and its result replaces bookmarksResult in onEvent.
	 */
	public void loadBookmarks(boolean clear){
		if (bookmarksResult == null && !clear){
			TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
			query.withQueryType(TmgsSearchQuery.QueryType.BOOKMARKS_ORGANIZE);
			query.withAppId(host.getAppId());
			query.withSsoId(host.getSsoId());
			query.withFilter(host.createDefaultFilter());
			query.withBookmarks(host.getItemStore().getAll());

			bookmarksResult = query.build();
			bookmarksResult.query("BOOKMARKS_ORGANIZE");
		}

		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.BOOKMARKS_ORGANIZE);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());
		query.withFilter(host.createDefaultFilter());
		query.withBookmarks(host.getItemStore().getAll());

		query.build().loadMore("BOOKMARKS_ORGANIZE");
	}

	public boolean removeBookmark(TMGSBookmarkItem bm){
		boolean res = host.getItemStore().removeItem(bm);

		//invalidate bookmark cache
		host.getItemStore().clear();

		return res;
	}

	/**
	 * Items must be non-null; getBookmark is called on each one.
	 */
	public boolean removeBookmarks(Collection<TmgsItem> items){
		boolean saved = false;

		// Returns true if at least one removal succeeded. Items without a bookmark are skipped, and
		// an exception ends the loop silently. The cache is cleared in every case.
		try{
			for (TmgsItem item : items){
				if (item.getBookmark() == null) continue;
				boolean result = host.getItemStore().removeItem(item.getBookmark());
				saved |= result;
			}
		}catch (Throwable t){};

		//invalidate bookmark cache
		host.getItemStore().clear();

		return saved;
	}

	/**
	 * name must be non-null once the map exists.
	 */
	public SearchPhrase getTopicByName(String name){

		if (topicsByName == null) return null;

		return topicsByName.get(name.toLowerCase());
	}

	public TMGSBookmarkItem findBookmark(TMGSResultEntry article){
		return host.getItemStore().findMatching(article);
	}

	/**
	 * Unless clear is set, the first call builds and queries the cached topicResult. Every call
	 * then requests both the folder list and the topic hits with the current topics, followed by
	 * the new-hit count.
	 */
	public void loadTopics(boolean clear){

		//always reload dir list

		if (topicResult == null && !clear){
			TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
			query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_GET);
			query.withAppId(host.getAppId());
			query.withSsoId(host.getSsoId());
			query.withFolders(topics);
			topicResult = query.build();
			topicResult.query("TOPIC_MONITOR_GET");
		}

		TmgsSearchQuery.QueryBuilder tmp = new TmgsSearchQuery.QueryBuilder();
		tmp.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_LIST);
		tmp.withAppId(host.getAppId());
		tmp.withSsoId(host.getSsoId());
		TmgsSearchQuery result = tmp.build();
		result.loadMore("TOPIC_MONITOR_LIST");

		TmgsSearchQuery.QueryBuilder tmp2 = new TmgsSearchQuery.QueryBuilder();
		tmp2.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_GET);
		tmp2.withAppId(host.getAppId());
		tmp2.withSsoId(host.getSsoId());
		tmp2.withFolders(topics);
		result = tmp2.build();
		result.loadMore("TOPIC_MONITOR_GET");

		fetchNewHitsCount();
	}

	public TMGSDataProvider getHost() {
		return host;
	}

	/**
	 * Both bounds are inclusive. For example, with a minimum of 3 and a maximum of 50, "ab" is
	 * rejected and "abc" is accepted.
	 */
	public boolean isValidQuery(String phrase){

		return phrase != null && phrase.length() >= host.getMinPhraseLength()
				&& phrase.length() <= host.getMaxPhraseLength();
	}

	public String getDownloadedDocumentIds() {
		if (downloadedDocumentIds == null){
			downloadedDocumentIds = PdfDocument.joinIds(host.getArticles());
		}
		return downloadedDocumentIds;
	}

	public void addTopic(String topicName){
		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_ADD);
		query.withPhrase(topicName);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());
		query.build().loadNextPage();
	}

	public Executor getExecutor(){
		return executor;
	}

	/**
	 * An unknown key sends no request.
	 */
	public void deleteTopic(String key) {
		SearchPhrase phrase = getTopicById(key);

		if (phrase == null) return;

		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_DELETE);
		query.withFolder(phrase);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());
		query.build().loadNextPage();
	}

	public TmgsSearchQuery getBookmarksResult(){
		return bookmarksResult;
	}

	public void deleteTopicByName(String name) {
		SearchPhrase phrase = getTopicByName(name);
		if (phrase == null) return;

		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_DELETE);
		query.withFolder(phrase);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());
		query.build().loadNextPage();
	}

	public TmgsSearchQuery getSearchResult(){
		return searchResult;
	}

	public TmgsSearchQuery getTopicResult(){
		return topicResult;
	}

	public long now(){
		return System.currentTimeMillis();
	}

	public int getNewHitsCount(){
		return newHitsCount;
	}

	public List<SearchPhrase> getTopics(){
		return topics;
	}


	/**
	 * onEvent stores the count in newHitsCount and posts EV_NEW_TM_HITS_COUNT.
	 */
	public void fetchNewHitsCount(){
		TmgsSearchQuery.QueryBuilder query = new TmgsSearchQuery.QueryBuilder();
		query.withQueryType(TmgsSearchQuery.QueryType.TOPIC_MONITOR_NEW_HITS_COUNT);
		query.withAppId(host.getAppId());
		query.withSsoId(host.getSsoId());
		query.build().loadNextPage();
	}

	public void clearSearch(){

		searchResult = null;
	}

	public void markSearchInfoShown(){
		App.getPrefsEditor().putBoolean("prefTmgsSearchInfoWasShown", true).apply();
	}

	/**
	 * Returns false while the host is disabled. Otherwise it returns true until
	 * markSearchInfoShown has stored the preference flag.
	 */
	public boolean shouldShowSearchInfo(){
		if (!host.isEnabled()) return false;

		return !App.getPrefs().getBoolean("prefTmgsSearchInfoWasShown", false);
	}

	public String getBoughtDocumentIds(){
		if (boughtDocumentIds == null){
			boughtDocumentIds = PdfDocument.joinIds(host.getFilteredItems());
		}
		return boughtDocumentIds;
	}

	/**
	 * Always returns true. Results that are not loaded or have no result set are ignored.
	 * TOPIC_MONITOR_LIST, SEARCH and TOPIC_MONITOR_GET leave the switch and reach updateTopics,
	 * while every other type returns early.
	 */
	@Override
	public boolean onEvent(String evType, Object data){

		if (evType.equals("EV_QUERY_RESULT_SET_UPDATED")){
			//handle result
			TmgsSearchQuery res = (TmgsSearchQuery) data;
			if (!res.isLoaded()) return true;
			else if (res.getResultSet() == null) return true;


			switch(res.getQueryType()){
				case TOPIC_MONITOR_LIST:
				case SEARCH:
					break;

				case TOPIC_MONITOR_NEW_HITS_COUNT:
					newHitsCount = res.getResultSet().numFound;
					EventBus.post("EV_NEW_TM_HITS_COUNT", newHitsCount);
					return true;

				case TOPIC_MONITOR_GET:

					//update results for topic monitor
					topicResult = res;
					break;

				// After an add or delete, the topics are refreshed and a new hits request is sent,
				// keeping the current filter when topicResult exists.
				case TOPIC_MONITOR_ADD:
				case TOPIC_MONITOR_DELETE:

					//request topic folder update
					updateTopics(res);

					if (this.topicResult == null){
						createTopicMonitorGet(null, topics).loadMore("TOPIC_MONITOR_GET");
					}else{
						createTopicMonitorGet(topicResult.getFilter(), topics).loadMore("TOPIC_MONITOR_GET");
					}

					return true;
				case TOPIC_MONITOR_MERGE:

					//merge completed
					updateTopics(res);

					if (this.topicResult == null){
						createTopicMonitorGet(null, topics).loadMore("TOPIC_MONITOR_GET");
					}else{
						createTopicMonitorGet(topicResult.getFilter(), topics).loadMore("TOPIC_MONITOR_GET");
					}

					return true;

				case BOOKMARKS_ORGANIZE:

					bookmarksResult = res;
					return true;

				default:
					return true;
			}

			updateTopics(res);
		}else if (evType.equals("evAppInitDone") || evType.equals("evDocAccessUpdated")
				|| evType.equals("evZipDirReady") || evType.equals("evZipDirRemoved")){

			//clear thumbnail cache
			host.clearCache();

			// The cached id lists are dropped so the next getter call recomputes them from the host.
			boughtDocumentIds = null;
			downloadedDocumentIds = null;

			// App init loads the topics only if none are cached. An access update passes
			// clear=true, which skips the cached initial query but still sends the list and hits
			// requests.
			if (evType.equals("evAppInitDone")){
				if (topicResult == null) loadTopics(false);

			}else if (evType.equals("evDocAccessUpdated")){
				loadTopics(true);
			}
		}
		return true;
	}
}
