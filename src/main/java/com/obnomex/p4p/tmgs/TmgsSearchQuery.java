/*
 * Builds paged POST queries and runs them against a URL chosen by query type, then parses each
 * JSON reply into result sets of items, folders and filters. QueryBuilder fills the shared params
 * map from the filter, folders, bookmarks and type. query and loadMore load through a
 * P4PDataSource, while loadNextPage and refresh send a direct HTTP call whose handler is this
 * object's parse. A static registry keyed by query-type ordinal lets background tasks bail out
 * when a newer query of the same type has started. Loads that succeed advance pageNum and post
 * EV_QUERY_RESULT_SET_UPDATED.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import app.res.LayoutResources;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.datasource.P4PDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the JSON handler for direct HTTP calls and listens on the event bus for both request
 * completion and data-source loads.
 */
public class TmgsSearchQuery extends P4PHttp.JsonResponseHandler implements EventReceiver {

	// latest query per query type; only that one may still run its request
	private static SparseArray<TmgsSearchQuery> registry = new SparseArray<TmgsSearchQuery>();
	/**
	 * Request body parameters created in build(); pageNum is written into this same map before
	 * each paged request, so it changes between calls.
	 */
	protected Map<String,String> params;
	protected TMGSFilter filter;
	protected String phrase;
	protected List<SearchPhrase> folders;
	protected SearchPhrase folder;
	/**
	 * Day-precision pattern used by readFilters to parse dateStart and dateEnd; a value that
	 * doesn't fit throws ParseException out of the parser.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private boolean loaded = false;
	/**
	 * Set by parse on any exception and read, then reset, by finishRequest, so a reply that fails
	 * to parse does not advance the page.
	 */
	private volatile boolean parseFailed = false;
	protected boolean secondSearch;
	protected int numItemsPerPage;
	protected int pageNum;
	/**
	 * Non-null while a direct call is in flight; loadNextPage, refresh, query and loadMore all
	 * return early while it is set.
	 */
	protected volatile P4PHttp.HttpCall request;
	/**
	 * Compares by identity, so it is true only if this exact instance is still the latest one
	 * registered for its type.
	 */
	private static boolean isRegistered(TmgsSearchQuery query) {
		synchronized( registry) {
			return registry.get(query.getQueryType().ordinal()) == query;
		}
	}
	/**
	 * Replaces any earlier query of the same type, which makes that query's queued tasks return
	 * without sending.
	 */
	private static void register(TmgsSearchQuery query) {
		synchronized( registry) {
			registry.put(query.getQueryType().ordinal(), query);
		}
	}
	public TMGSFilter getFilter() {
		return filter;
	}
	public String getPhrase() {
		return phrase;
	}

	/**
	 * Folder-related types get a parser that reads a bare folder array, and the hit-count type
	 * gets a numFound-only parser; every other type, including SEARCH and BOOKMARKS_ORGANIZE, gets
	 * the full parser.
	 */
	private ResultSetParser createParser() {
		switch( queryType) {
			case TOPIC_MONITOR_LIST:
			case TOPIC_MONITOR_ADD:
			case TOPIC_MONITOR_DELETE:
				return new FolderListParser();
			case TOPIC_MONITOR_NEW_HITS_COUNT:
				return new NewHitsCountParser();
		}
		return new ResultSetParser();
	}

	/**
	 * Replaced rather than mutated: each new page produces a new object, and volatile makes the
	 * latest one visible to the UI thread and the executor.
	 */
	protected  volatile  ResultSetParser resultSet;
	public ResultSetParser getResultSet() {
		return resultSet;
	}

	/**
	 * Only reachable through QueryBuilder; defaults to SEARCH, page 1, and a page size taken from
	 * the host's search limit.
	 */
	protected TmgsSearchQuery() {
		EventBus.register("P4PHttp_asyncReqDone", this);
		EventBus.register("evP4PDataSourceLoaded", this);
		timestamp = TmgsManager.getInstance().now();

		this.secondSearch = false;
		numItemsPerPage = TmgsManager.getInstance().getHost().getSearchLimit();
		pageNum = 1;

		this.queryType = QueryType.SEARCH;
	}
	/**
	 * Ordinals key the static registry, so each constant holds its own single slot for the latest
	 * query.
	 */
	public enum QueryType {
		SEARCH,
		TOPIC_MONITOR_GET,
		TOPIC_MONITOR_ADD,
		TOPIC_MONITOR_DELETE,
		TOPIC_MONITOR_LIST,
		TOPIC_MONITOR_NEW_HITS_COUNT,
		TOPIC_MONITOR_MERGE,
		BOOKMARKS_ORGANIZE
	}

	/**
	 * Comma-joined ids of inactive folders, or null when withFolders got null.
	 */
	protected String deactivateFolders = null;
	protected boolean persist;
	protected boolean persistFilters;
	protected String appId;
	protected String ssoId;
	/**
	 * Keyed by the decimal string of each bookmark's unique key, which parse matches against
	 * bookmark ids in the reply.
	 */
	protected HashMap<String, TMGSBookmarkItem> bookmarks;
	protected long timestamp;
	protected QueryType queryType;


	/**
	 * Registers first, then queues the work; the task checks registration again because a newer
	 * query of the same type may register before it runs.
	 */
	public  void loadNextPage() {

		if( request != null)
			return;

		register(this);
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				final String url = TmgsManager.getInstance().getUrl(queryType);
				if( url == null || !isRegistered(TmgsSearchQuery.this))
					return;
				final P4PHttp.P4PRequestBuilder builder = App.getInstance().getHttp().post(url);
				// pageNum is read on the executor thread just before sending, so the request
				// carries the page current at that moment.
				params.put("pageNum", Integer.toString(pageNum));
				builder.addBodyParams(params);

				builder.setHandler(TmgsSearchQuery.this);
				// request must be assigned before execute, because finishRequest reads its result
				// and then clears it.
				TmgsSearchQuery.this.request = builder.build();
				request.execute();
				finishRequest();
				EventBus.post("EV_QUERY_RESULT_SET_UPDATED", TmgsSearchQuery.this);

			}
		};
		TmgsManager.getInstance().getExecutor().execute(task);
	}

	/**
	 * Reads only numFound from the top-level object and skips every other key, so results and
	 * display items stay empty.
	 */
	class NewHitsCountParser extends ResultSetParser {
		@Override
		public void parse(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				final String k = reader.nextName();
				if( k.equals("numFound")) {
					numFound = reader.nextInt();
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
	}

	/**
	 * Holds one page, or the pages merged so far. parse fills itemsById from highlighting and the
	 * entry list from response docs, then joins the two by entry id.
	 */
	class ResultSetParser extends P4PDataSource.Loader {


		protected List<TmgsItem> results = new ArrayList<TmgsItem>();
		protected List<TmgsItem> displayItems = new ArrayList<TmgsItem>();
		protected Map<String,TmgsItem> itemsById = new HashMap<String, TmgsItem>();
		protected TMGSFilter filter;
		protected List<SearchPhrase> folders = new ArrayList<SearchPhrase>();
		protected Map<String, SearchPhrase> foldersByName = new HashMap<String, SearchPhrase>();
		protected Map<String, SearchPhrase> foldersById = new HashMap<String, SearchPhrase>();
		protected List<TMGSResultEntry> bookmarks = new ArrayList<TMGSResultEntry>();
		/**
		 * Stays -1 until a response or reply object supplies numFound.
		 */
		protected int numFound = -1;
		protected boolean secondSearch = false;
		protected boolean hasMore = false;
		/**
		 * Cleared on a set that handle merged from earlier pages.
		 */
		protected boolean firstPage = true;

		/**
		 * Returns null rather than an empty list for an empty array, so readHighlighting leaves
		 * thumbnails unset. Elements that nextString rejects are skipped.
		 */
		private List<String> readStringArray( JsonReader reader) throws IOException {
			reader.beginArray();
			List<String> lst = null;
			while( reader.peek() != JsonToken.END_ARRAY) {
				try {
					final String s = reader.nextString();
					if( lst == null)
						lst = new ArrayList<String>();
					lst.add(s);
				}
				catch( Throwable t) {
					reader.skipValue();
				}
			}
			reader.endArray();
			return lst;
		}
		/**
		 * other is the older set, so its results come first, followed by this page's. Folders come
		 * from the newer page, and filter, numFound and the id maps are not carried over. With a
		 * page size of 20 and both sets holding at least 20, hasMore is true; a new page of 7
		 * makes it false.
		 */
		protected ResultSetParser handle(ResultSetParser other) {
			ResultSetParser rs = new ResultSetParser();
			rs.results.addAll(other.results);
			rs.results.addAll(results);
			rs.folders = folders;
			rs.hasMore = results.size() >= numItemsPerPage && other.results.size() >= numItemsPerPage;
			rs.firstPage = false;
			rs.buildDisplayList();
			return rs;
		}
		@Override
		public void onData(long len, InputStream inp) {
			try {
				final InputStreamReader streamReader = new InputStreamReader(inp, "utf-8");
				final JsonReader reader = new JsonReader(streamReader);
				parse(reader);
				reader.close();
			}
			catch( Throwable t) {
				throw sneakyThrow(t);
			}
		}
		/**
		 * Keys are matched ignoring case. The join runs only after the whole object is read,
		 * because highlighting may arrive before or after response.
		 */
		public void parse( JsonReader reader) throws ParseException, IOException {
			if( reader.peek() != JsonToken.BEGIN_OBJECT)
				throw new IllegalArgumentException();
			reader.beginObject();
			while( reader.hasNext()) {
				final String k = reader.nextName();
				if( k.equalsIgnoreCase("folders")) {
					readFolders(reader);
				}
				else if( k.equalsIgnoreCase("response")) {
					readResponse(reader);
				}
				else if( k.equalsIgnoreCase("responseHeader")) {
					readResponseHeader(reader);
				}
				else if( k.equalsIgnoreCase("filters")) {
					readFilters(reader);
				}
				else if( k.equalsIgnoreCase("highlighting")) {
					readHighlighting(reader);
				}
				else if( k.equalsIgnoreCase("secondSearch")) {
					secondSearch = reader.nextBoolean();
				}
				else {
					reader.skipValue();
				}
			}

			reader.endObject();

			// In this branch an entry is kept only when it has a highlighting item and its
			// bookmark id is in the query's bookmark map; ARTICLE bookmarks also get the entry
			// attached.
			if (queryType == QueryType.BOOKMARKS_ORGANIZE) {
				final Iterator<TMGSResultEntry> iterator = bookmarks.iterator();
				while (iterator.hasNext()) {
					final TMGSResultEntry bookmark = iterator.next();
					final TmgsItem tmgsItem = itemsById.get(bookmark.getEntryId());
					if (tmgsItem != null) {
						final String id = bookmark.getBookmarkId();
						// entries without a known bookmark are dropped
						final TMGSBookmarkItem bookmarkItem = TmgsSearchQuery.this.bookmarks.get(id);


						if (bookmarkItem != null) {
							if(bookmarkItem.getKind() == TMGSBookmarkItem.ItemKind.ARTICLE) {
								bookmarkItem.setEntry(bookmark);
							}
							tmgsItem.setBookmark(bookmarkItem);
							results.add(tmgsItem);
							continue;
						}

					}
					iterator.remove();
				}

				// Counted after dropping entries: with a page size of 20, 20 docs and one drop
				// leave 19, so hasMore is false.
				hasMore = bookmarks.size() == numItemsPerPage;
			} else {
				// Entries with no highlighting item are removed; the rest get their article
				// attached and keep the server's docs order.
				final Iterator<TMGSResultEntry> iterator = bookmarks.iterator();
				while (iterator.hasNext()) {
					final TMGSResultEntry entry = iterator.next();
					final TmgsItem item = itemsById.get(entry.getEntryId());
					if( item == null) {
						iterator.remove();
						continue;
					}
					item.setArticle(entry);
					results.add(item);
				}

				hasMore = bookmarks.size() == numItemsPerPage;
			}

			buildDisplayList();
		}

		/**
		 * Reads the first element of an array; an empty array or a first element that nextString
		 * rejects gives "".
		 */
		protected String readString( JsonReader reader) throws IOException {
			reader.beginArray();
			String s = "";
			if( reader.peek() != JsonToken.END_ARRAY) {
				try {
					s = reader.nextString();
				}
				catch( Throwable t) {
					s = "";
				}
			}
			reader.endArray();
			return s;
		}
		/**
		 * Adds a date header whenever an item's date differs from the previous item's. Date(0) as
		 * the start value means the first item gets a header unless its date is the epoch. Dates
		 * A, A, B give header A, item, item, header B, item.
		 */
		protected void buildDisplayList() {
			displayItems.clear();
			if( this.secondSearch)
				displayItems.add(new TmgsItem(LayoutResources.p4p_tmgs_item_displaying_other_results));
			Date date = new Date(0);
			for( int i = 0; i < results.size(); i++) {
				final TmgsItem item = results.get(i);
				if( date.equals(item.getDate()) == false) {
					displayItems.add(new TmgsItem(item.getDate()));
					date = item.getDate();
				}
				displayItems.add(item);
			}
			if( hasMore)
				displayItems.add(new TmgsItem(LayoutResources.p4p_tmgs_item_load_more));
		}
		public List<TmgsItem> getResults() {
			return results;
		}
		/**
		 * Entries go into the bookmarks list in server order; timestamps are parsed with a literal
		 * Z suffix.
		 */
		protected void readDocs( JsonReader reader) throws IOException {
			reader.beginArray();
			final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
					Locale.getDefault());
			while( reader.hasNext()) {
				TMGSResultEntry entry = new TMGSResultEntry(reader, inputFormat);
				bookmarks.add(entry);
			}
			reader.endArray();
		}
		public List<TmgsItem> getItems() {
			return displayItems;
		}
		/**
		 * For BOOKMARKS_ORGANIZE the builder starts from the host's default filter, so keys
		 * missing from the reply keep their defaults; other types start from an empty builder.
		 */
		protected void readFilters(JsonReader reader) throws ParseException, IOException {

			reader.beginObject();

			final TMGSFilter.Builder builder;
			if( getQueryType() == QueryType.BOOKMARKS_ORGANIZE)
				builder = new TMGSFilter.Builder(TmgsManager.getInstance().getHost().createDefaultFilter());
			else
				builder = new TMGSFilter.Builder();

			while( reader.hasNext()) {
				final String key = reader.nextName();
				if( key.equals("onlyBought")) {
					builder.setAccessibleOnly(reader.nextBoolean());
				}
				else if( key.equals("onlyDownloaded")) {
					builder.setDownloadedOnly(reader.nextBoolean());
				}
				else if( key.equals( "docType")) {
					builder.setContentTypeByName(reader.nextString());
				}
				else if( key.equals( "dateStart")) {
					builder.setStartDate(dateFormat.parse(reader.nextString()));
				}
				else if( key.equals( "dateEnd")) {
					builder.setEndDate(dateFormat.parse(reader.nextString()));
				}
				else if( key.equals("pdfPlacesIds")) {
					try {
						// Empty pieces are skipped, so "3,,7" selects groups 3 and 7; any error
						// stops handling the rest of the ids without reporting.
						final String[] ids = reader.nextString().split(",");
						for( int i =0; i< ids.length; i++) {
							if( ids[i].length() > 0) {
								builder.setPdfGroupById(Integer.parseInt(ids[i]), true);
							}
						}
					}
					catch( Throwable t) {

					}
				}
				else
					reader.skipValue();
			}
			reader.endObject();
			// The filter is built only after the object is closed, so it reflects every key read.
			filter = builder.build();
		}
		public TMGSFilter getFilter() {
			return filter;
		}
		/**
		 * Folders that fail to construct are skipped. A folder with the same lower-cased clean
		 * phrase or id overwrites the earlier one in the maps, but both stay in the list.
		 */
		protected void readFolders(JsonReader reader) throws IOException {

			reader.beginArray();
			while( reader.hasNext()) {
				try {
					final SearchPhrase search = new SearchPhrase(reader);
					folders.add(search);
					foldersByName.put(search.getCleanPhrase().toLowerCase(), search);
					foldersById.put(search.getId(), search);
				}
				catch( Throwable t) {
					reader.skipValue();
				}
			}
			reader.endArray();
		}
		public List<SearchPhrase> getFolders() {
			return folders;
		}
		/**
		 * Each key is an entry id holding highlight fields; missing fields default to "". Items
		 * are stored under their own getEntryId.
		 */
		protected void readHighlighting(JsonReader reader) throws IOException {
			reader.beginObject();
			while( reader.hasNext()) {
				final String key = reader.nextName();
				reader.beginObject();
				String title = "";
				String subTitle = "";
				String body = "";
				List<String> images = null;
				while( reader.hasNext()) {
					final String k = reader.nextName();
					if( k.equals("title_highlight"))
						title = readString(reader);
					else if( k.equals("subtitle_highlight"))
						subTitle = readString(reader);
					else if( k.equals("body_highlight"))
						body = readString(reader);
					else if( k.equals("image_src")) {
						images = readStringArray(reader);
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();


				final TmgsItem item = new TmgsItem(key, title, subTitle, body);
				if( images!= null)
					item.setThumbnailUrls(images);
				itemsById.put(item.getEntryId(), item);
			}

			reader.endObject();
		}
		public Map<String, SearchPhrase> getFoldersById() {
			return foldersById;
		}
		protected void readResponse(JsonReader reader) throws IOException {


			reader.beginObject();
			while( reader.hasNext()) {
				final String key = reader.nextName();
				if( key.equals("docs")) {
					readDocs(reader);
				}
				else if( key.equals("numFound")) {
					numFound = reader.nextInt();
				}
				else if( key.equals("start")) {
					// start offset is not used
					reader.nextInt();
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		public Map<String, SearchPhrase> getFoldersByName() {
			return foldersByName;
		}
		/**
		 * Skips the whole header value unread.
		 */
		protected void readResponseHeader(JsonReader reader) throws IOException {
			reader.skipValue();
		}
		public boolean isSecondSearch() {
			return secondSearch;
		}
		public boolean isFirstPage() {
			return firstPage;
		}

		// rethrows any exception without declaring it
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Does not register and does not set pageNum itself; params carries whatever pageNum an
	 * earlier call stored. A fresh parser replaces resultSet, so results are replaced rather than
	 * merged. Completion arrives later as evP4PDataSourceLoaded.
	 */
	public void query( String phrase) {
		final String url = TmgsManager.getInstance().getUrl(queryType);
		if( url == null || request != null)
			return;
		if( resultSet != null && resultSet.getState() == P4PDataSource.LoadState.LOADING)
			return;
		resultSet = createParser();
		final P4PHttp.P4PRequestBuilder builder = App.getInstance().getHttp().post(url);
		builder.addBodyParams(params);
		final P4PDataSource<ResultSetParser> dataSource =
				new P4PDataSource<ResultSetParser>(phrase, builder,App.getInstance().getCurrentDate() );
		dataSource.loadAsync(resultSet, TmgsManager.getInstance().getExecutor());
	}

	@Override
	public boolean onEvent(String event, Object param) {
		if( param == request) {
			finishRequest();
		}
		else if( event.equals("evP4PDataSourceLoaded")) {
			onSourceLoaded( ( P4PDataSource<ResultSetParser>)param);
		}
		return true;

	}
	/**
	 * Loads whose loader is no longer the current resultSet are ignored. The page advances only on
	 * a cache or server load, but the update event is posted for the current loader either way.
	 */
	protected void onSourceLoaded( P4PDataSource<ResultSetParser> dataSource) {
		if( dataSource.getLoader() == resultSet) {
			if( dataSource.getState() == P4PDataSource.LoadState.LOADED_CACHE || dataSource.getState() == P4PDataSource.LoadState.LOADED_SERVER) {
				loaded = true;
				this.pageNum++;
			}
			EventBus.post("EV_QUERY_RESULT_SET_UPDATED", this);
		}
	}

	@Override
	public void parse(JsonReader in) {
		final ResultSetParser rsp = createParser();
		try {
			rsp.parse(in);
			if( resultSet == null)
				resultSet = rsp;
			else
				resultSet = rsp.handle(resultSet);
		}
		catch( ParseException p) {
			parseFailed = true;
		}
		catch( Throwable t) {
			parseFailed = true;
		}
	}

	/**
	 * Clearing request re-enables loadNextPage and refresh; pageNum advances only on an HTTP
	 * success with a clean parse.
	 */
	protected void finishRequest() {
		if( request.getResult().isSuccessful() && !parseFailed) {
			loaded = true;
			pageNum++;
		}
		parseFailed = false;
		request = null;
		EventBus.post("EV_QUERY_RESULT_SET_UPDATED", this);
	}

	/**
	 * Works like query but runs synchronously on the executor with the current pageNum. It
	 * replaces resultSet with a fresh parser, so nothing is merged, and calls onSourceLoaded
	 * directly.
	 */
	public void loadMore(final String txt) {

		if( request != null)
			return;

		if( resultSet != null && resultSet.getState() == P4PDataSource.LoadState.LOADING)
			return;

		register(this);
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				final String url = TmgsManager.getInstance().getUrl(queryType);
				if( url == null || isRegistered(TmgsSearchQuery.this) == false)
					return;
				resultSet = createParser();
				params.put("pageNum", Integer.toString(pageNum));
				final P4PHttp.P4PRequestBuilder builder = App.getInstance().getHttp().post(url);
				builder.addBodyParams(params);
				final P4PDataSource<ResultSetParser> src = new P4PDataSource<ResultSetParser>(txt, builder, App.getInstance().getCurrentDate());
				src.loadSync(resultSet, false);
				onSourceLoaded(src);
			}
		};
		TmgsManager.getInstance().getExecutor().execute(task);
	}

	/**
	 * Every with* call writes into one query instance; calling build again returns that same
	 * instance with params rebuilt.
	 */
	public static class QueryBuilder {
		TmgsSearchQuery query;
		public QueryBuilder() {
			query = new TmgsSearchQuery();
		}
		protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		public QueryBuilder withFilter( TMGSFilter filter) {
			query.filter = filter;
			return this;
		}
		/**
		 * Folders 4 (inactive), 5 (active) and 9 (inactive) give "4,9"; with none inactive the
		 * result is an empty string, which is non-null and so is still sent for TOPIC_MONITOR_GET.
		 */
		public QueryBuilder withFolders( List<SearchPhrase> folders) {

			query.folders = folders;
			if( folders == null)
				query.deactivateFolders = null;
			else {
				final StringBuilder builder = new StringBuilder();
				for( SearchPhrase folder : folders) {
					if( folder.isActive() == false) {
						builder.append(folder.getId());
						builder.append(',');
					}
				}
				if( builder.length() > 0)
					builder.deleteCharAt(builder.length()-1);
				query.deactivateFolders = builder.toString();
			}
			return this;
		}
		public QueryBuilder withFolder(SearchPhrase folder) {
			query.folder = folder;
			return this;
		}
		public QueryBuilder withQueryType( QueryType type) {
			query.queryType = type;
			return this;
		}
		public QueryBuilder withAppId( String appId) {
			query.appId = appId;
			return this;
		}
		/**
		 * Adds to any existing map; a bookmark with the same unique key replaces the earlier one.
		 */
		public QueryBuilder withBookmarks( List<TMGSBookmarkItem> bookmarks) {

			if( query.bookmarks == null)
				query.bookmarks = new HashMap<String, TMGSBookmarkItem>();
			for( TMGSBookmarkItem bookmark : bookmarks) {
				query.bookmarks.put(Integer.toString(bookmark.getUniqueKey()), bookmark);
			}
			return this;
		}
		public QueryBuilder withPersistFilters( boolean persist) {
			query.persistFilters = persist;
			return this;
		}
		public QueryBuilder withPhrase( String phrase) {
			query.phrase=phrase;
			return this;
		}
		public QueryBuilder withSecondSearch(boolean secondSearch) {
			query.secondSearch = secondSearch;
			return this;
		}

		public QueryBuilder withSsoId(String ssoId) {
			query.ssoId = ssoId;
			return this;
		}

		/**
		 * Common parameters are set first, then those from the filter, then those for the type.
		 * Types missing from the switch, such as TOPIC_MONITOR_LIST, NEW_HITS_COUNT and MERGE,
		 * send only the common ones.
		 */
		public TmgsSearchQuery build() {

			query.params = new HashMap<String, String>();


			query.params.put("appId", query.appId);
			if( query.ssoId != null)
				query.params.put("ssoId", query.ssoId);
			query.params.put("appId", query.appId);

			query.params.put("boughtDocumentsIds", TmgsManager.getInstance().getBoughtDocumentIds());
			query.params.put("downloadedDocumentsIds", TmgsManager.getInstance().getDownloadedDocumentIds());
			query.params.put("numItemsPerPage", Integer.toString(TmgsManager.getInstance().getHost().getSearchLimit()));

			query.params.put("range", TmgsManager.getInstance().getHost().getCachedArray(query.queryType).toString());

			if( query.filter != null) {
				query.params.put("onlyBought", Boolean.toString(query.filter.isAccessibleOnly()));
				query.params.put("onlyDownloaded", Boolean.toString(query.filter.isDownloadedOnly()));
				final String contentType = query.filter.getContentTypeKey();
				if( contentType != null)
					query.params.put("docType", contentType);
				query.params.put("pdfPlacesIds", query.filter.getSelectedPdfGroupIdsString());
				query.params.put("dateStart", dateFormat.format(query.filter.getStartDate()));
				query.params.put("dateEnd", dateFormat.format(query.filter.getEndDate()));
			}


			switch( query.queryType) {
				case SEARCH:
					query.params.put("secondSearch", Boolean.toString(query.secondSearch));
					query.params.put("persist", Boolean.toString(query.persist));
					query.params.put("phrase", query.phrase);
					break;
				case TOPIC_MONITOR_GET:
					if( query.deactivateFolders != null)
						query.params.put("deactivateFolders", query.deactivateFolders);
					query.params.put("persistFilters", Boolean.toString(query.persistFilters));
					break;
				case TOPIC_MONITOR_ADD:
					query.params.put("phrase", query.phrase);
					break;
				case TOPIC_MONITOR_DELETE:
					// Requires withFolder to have been called for this type.
					query.params.put("folderId", query.folder.getId());
					break;
				case BOOKMARKS_ORGANIZE:
					// Each bookmark becomes one JSON object, with a missing article id sent as "".
					// A JSON error stops adding objects, but the array built so far is still sent.
					final JSONArray array = new JSONArray();
					try {
						if (query.bookmarks != null) {
							for (TMGSBookmarkItem item : query.bookmarks.values()) {
								final JSONObject obj = new JSONObject();
								obj.put("id", item.getUniqueKey());
								obj.put("documentId", item.getId());
								obj.put("articleId", item.getArticleId() == null ? "" : item.getArticleId());
								obj.put("createdAt", item.getTimestamp());
								array.put(obj);
							}
						}
					}
					catch( Throwable t) {

					}
					query.params.put("bookmarks",array.toString());
					break;
			}
			return query;
		}
	}

	public long getTimestamp() {
		return timestamp;
	}
	public QueryType getQueryType() {
			return queryType;
	}
	public boolean isPersistFilters() {
		return persistFilters;
	}
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Follows the same steps as loadNextPage, but the update event comes only from finishRequest.
	 */
	public void refresh() {
		if( request != null)
			return;


		register(this);
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				final String url = TmgsManager.getInstance().getUrl(queryType);
				if( url == null || isRegistered(TmgsSearchQuery.this) == false)
					return;
				final P4PHttp.P4PRequestBuilder builder = App.getInstance().getHttp().post(url);
				params.put("pageNum", Integer.toString(pageNum));
				builder.addBodyParams(params);

				builder.setHandler(TmgsSearchQuery.this);
				TmgsSearchQuery.this.request = builder.build();
				request.execute();
				finishRequest();
			}
		};
		TmgsManager.getInstance().getExecutor().execute(task);
	}


	/**
	 * The reply is read as a bare folder array, not an object. buildDisplayList is never called,
	 * so results and display items stay empty and hasMore stays false.
	 */
	class FolderListParser extends ResultSetParser {
		@Override
		public void parse(JsonReader reader) throws IOException {

			readFolders(reader);
		}
	}
}
