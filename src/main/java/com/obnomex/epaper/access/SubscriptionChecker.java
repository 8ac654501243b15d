/*
 * Access rule that logs in to an SSO token endpoint, fetches the account's entitlements and grants
 * a document when one of its group's abo prefixes, a dot and its yyyyMMdd release date matches an
 * active entitlement id. verifyEntitlements runs the network flow. It picks a password or
 * refresh-token grant, lets requestToken store the tokens, reads entitlements with the bearer
 * token and retries once after a 401. It then posts a TrackingTask for the push tag and records
 * lastCheckDate for needsCheck. readFields and writeFields persist the state in a versioned binary
 * layout that never contains the password. refresh logs out through LogoutTask before handing over
 * to the base class.
 */
package com.obnomex.epaper.access;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.sso.SsoApi;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.P4PHttp.HttpResponse;
import com.obnomex.p4p.P4PHttp.P4PRequestBuilder;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.Session;
import com.obnomex.util.DateUtils;
import com.obnomex.util.HttpClient;

import okhttp3.OkHttpClient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionChecker extends AccessRuleBase {

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	private Date lastCheckDate;

	private Date expiryDate;
	private String username;
	private String password;
	private String accessToken;
	private String refreshToken;
	private String scope;
	/**
	 * Volatile so that lists swapped in by a background check are seen by readers. Readers copy
	 * the reference into a local before use.
	 */
	private volatile List<String> entitlementIds;
	private OkHttpClient httpClient;

	public SubscriptionChecker(String username, String password) {
		super(username, password);

		// Every SSO request made by this instance uses this client: 10 s to connect and write, 30
		// s to read.
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(10, TimeUnit.SECONDS);
		builder.writeTimeout(10, TimeUnit.SECONDS);
		builder.readTimeout(30, TimeUnit.SECONDS);
		this.httpClient = builder.build();

		this.username = username;
		this.password = password;

		// The field has no initializer, so each new instance starts with an empty list rather than
		// null.
		if (entitlementIds == null) {
			entitlementIds = new ArrayList<>();
		}
	}
	
	public SubscriptionChecker() {
		super();

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(10, TimeUnit.SECONDS);
		builder.writeTimeout(10, TimeUnit.SECONDS);
		builder.readTimeout(30, TimeUnit.SECONDS);
		this.httpClient = builder.build();

		if (entitlementIds == null) {
			entitlementIds = new ArrayList<>();
		}
	}

	/**
	 * Returns null on success, after storing expiry, access token, refresh token and scope; any
	 * non-null result tells the caller to stop. 401 and statuses above 500 give INVALID. A 500,
	 * any other status, no response or an unparsable body give FAILED_TO_CHECK.
	 */
	private Session.CheckResult requestToken(JSONObject requestBody) {

		P4PRequestBuilder request = App.getInstance().getHttp().post(getTokenUrl(),httpClient);

		request.addHeader("x-log-agent", App.getInstance().getLogAgent());

		request.jsonBody(requestBody);

		HttpResponse response = request.execute();

		if (response.isResponded()) {

			if (response.getStatusCode() == 200) {

				try {
					JSONObject root = new JSONObject(response.getBody());

					int interval = root.getInt(SsoApi.KEY_EXPIRES_IN);

					// The long multiplier keeps the product out of int range; for example,
					// expires_in 3600 gives now plus 3,600,000 ms.
					expiryDate = new Date(System.currentTimeMillis() + (interval * 1000L)); // interval is taken as seconds


					accessToken = root.getString(SsoApi.KEY_ACCESS_TOKEN);

					refreshToken = root.getString(SsoApi.KEY_REFRESH_TOKEN);
					
					scope = root.getString(SsoApi.KEY_SCOPE);

				} catch (Throwable e) {

					return Session.CheckResult.FAILED_TO_CHECK;
				}

			}
			else if (response.getStatusCode() == 401) {
				return Session.CheckResult.INVALID;
			}
			else if (response.getStatusCode() > 500) {
				return Session.CheckResult.INVALID;
			} else {
				return Session.CheckResult.FAILED_TO_CHECK;
			}

		} else {
			return Session.CheckResult.FAILED_TO_CHECK;
		}
		
		return null;
	}

	/**
	 * Only getAboIds calls this, and only for entitled documents.
	 */
	private String buildAboKey(PdfDocument doc) {

		if (doc != null)
			return "MOLErasmoAbo." + doc.getGroup().getName() + "." + dateFormat.format(doc.getReleaseDate());
		return null;

	}

	private String getBaseUrl() {
		return BaseApp.getInstance().getSiteId();
	}
	
	private Date findLatestIssueDate() {
		
		// Yields null when the state, the issue list or its documents are missing or empty.
		if (App.getInstance().getState() != null && App.getInstance().getState().getIssueList() != null && App.getInstance().getState().getIssueList().getDocuments() != null && App.getInstance().getState().getIssueList().getDocuments().size() > 0) {
			
			List<PdfDocument> docs = new ArrayList<PdfDocument>();
			// Sorting a copy leaves the shared issue list in its original order.
			docs.addAll(App.getInstance().getState().getIssueList().getDocuments()); 
			
			Collections.sort(docs, PdfDocument.DATE_DESC_COMPARATOR);
			
			// After the descending sort, index 0 is the newest issue; the start of its day is what
			// gets compared with lastCheckDate.
			return DateUtils.startOfDay(docs.get(0).getReleaseDate());
		}
		
		return null;
	}

	private String getTokenUrl() {
		return getBaseUrl() + SsoApi.TOKEN_PATH;
	}

	private String getEntitlementsUrl() {
		return getBaseUrl() + SsoApi.ENTITLEMENTS_PATH;
	}

	@Override
	protected String getCustomerId() {
		return null;
	}

	@Override
	protected Date getExpiryDate() {
		return null;
	}

	@Override
	protected boolean readFields(DataInput input) throws IOException {

		// The layout mirrors writeFields. The password is never stored, so it is cleared here. An
		// expiry of 0 or a count of 0 leaves the current expiryDate or list as it is. Nulls stored
		// as empty strings come back as empty strings, which verifyEntitlements treats as absent
		// through its length checks.
		int version = input.readInt();

		if (version >= 1) {

			username = input.readUTF();
			password = null;
			refreshToken = input.readUTF();
			accessToken = input.readUTF();

			long et = input.readLong();
			if (et > 0) {
				expiryDate = new Date(et);
			}

			scope = input.readUTF();

			int count = input.readInt();

			if (count > 0) {
				List<String> ids = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					
					String id = input.readUTF();
					ids.add(id);
				}

				entitlementIds = ids;
			}

		}

		// Version 1 data has no check date, so lastCheckDate is left untouched.
		if (version >= 2) {
			long lcd = input.readLong();
			if (lcd > 0) {
				lastCheckDate = new Date(lcd);
			} else {
				lastCheckDate = null;
			}
		}

		return true;
	}

	@Override
	protected boolean writeFields(DataOutput output) throws IOException {
		// v1
		output.writeInt(2);
		output.writeUTF(username == null ? "" : username);
		output.writeUTF(refreshToken == null ? "" : refreshToken);
		output.writeUTF(accessToken == null ? "" : accessToken);

		output.writeLong(expiryDate == null ? 0 : expiryDate.getTime());

		output.writeUTF(scope == null ? "" : scope);

		// A local copy ensures the count and the loop read the same list even if a check swaps the
		// field meanwhile.
		List<String> ids = entitlementIds;
		int count = (ids == null ? 0 : ids.size());
		output.writeInt(count);
		
		for (int i = 0; i < count; i++) {
			output.writeUTF((ids.get(i) == null ? "" : ids.get(i)));
		}

		// v2
		output.writeLong((lastCheckDate != null ? lastCheckDate.getTime() : 0));

		return true;
	}

	@Override
	public boolean needsCheck() {

		// When SSO_CHECK_ISSUE is set to anything other than "1", the base rule decides. When it
		// is absent or "1", a check runs if there was never one, or if the newest issue's day is
		// after the last check. Without an issue list, no check is due.
		if (App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null && App.getInstance().getState().getConfig().getParameter("SSO_CHECK_ISSUE") != null 
				&& !App.getInstance().getState().getConfig().getParameter("SSO_CHECK_ISSUE").equals("1")) {
			return super.needsCheck();
		}

		if (lastCheckDate == null)
			return true;


		Date issueDate = findLatestIssueDate();

		if (issueDate != null) {

			if (issueDate.after(lastCheckDate))
				return true; // issueDate is newer than check date, recheck
			else
				return false;
		}

		return false;
	}
	
	@Override
	public long getUpdateInterval() {
		
		// SSO_UPDATE is read as hours; for example, "6" gives 6*60*60*1000 = 21,600,000 ms. A
		// non-numeric value falls back to the base interval.
		if (App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null && App.getInstance().getState().getConfig().getParameter("SSO_UPDATE") != null) {
			
			try {
				long res = Long.valueOf(App.getInstance().getState().getConfig().getParameter("SSO_UPDATE"));
				
				return res *60*60*1000; // hours to milliseconds
				
			} catch (NumberFormatException e) {
				return super.getUpdateInterval();
			}
			
		}
		
		return super.getUpdateInterval();
	}

	@Override
	public boolean isEntitled(PdfDocument doc) {

		if (doc == null)
			return false;

		List<String> ids = entitlementIds;
		
		// Prefixes are split on commas only, so with "A,B" the candidates are "A.<yyyyMMdd>" and
		// "B.<yyyyMMdd>", compared without regard to case. Spaces around a prefix stay part of it.
		String prefixes = doc.getGroup().getProperties().getAboPrefixes();

		if (ids == null || ids.size() == 0)
			return false;

		if (prefixes == null || prefixes.length() == 0) {
			return false;
		}

		String key = dateFormat.format(doc.getReleaseDate());

		String[] prefixesArr = prefixes.split(",");

		for (String pref : prefixesArr) {
			
			String entry = pref + "." + key;
			
			for (String e : ids) {
				if (e.equalsIgnoreCase(entry))
					return true;
			}
		}


		return false;
	}

	@Override
	public String[] getAboIds(PdfDocument doc) {

		if (doc == null)
			return new String[0];

		if (isEntitled(doc))
			return new String[] { buildAboKey(doc) };

		return new String[0];
	}

	@Override
	public void refresh() {
		// Runs asynchronously; credentials are cleared and the base refresh happens later, in
		// onPostExecute.
		new LogoutTask().execute(new Void[0]);

	}

	@Override
	protected Session.CheckResult verifyEntitlements() {
		
		try {
			
			// Dropping an expired or wrongly scoped access token forces a refresh grant below when
			// a refresh token exists. Expiry is judged by the server date from DeviceIdentity.
			if (expiryDate == null || expiryDate.before(DeviceIdentity.getInstance().getServerDate()))
				accessToken = null;
	
			if (scope == null || !scope.contains("read:entitlements"))
				accessToken = null;
	
			JSONObject requestBody = null;
	
			// A password grant takes priority whenever both credentials are set. A refresh grant
			// happens only when the access token was dropped. Otherwise no token request is made
			// and the stored access token is reused.
			if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
				
				// log in new user
				
				requestBody = new JSONObject();
	
				requestBody.put("client_id", BaseApp.getInstance().getTitleKey());
				requestBody.put("client_secret", BaseApp.getInstance().getSessionKey());
				requestBody.put("grant_type", "password");
				requestBody.put("username", username);
				requestBody.put("password", password);
				requestBody.put("redirect_uri", "http://app.publisher.example/login");
				requestBody.put("scope", "read:entitlements");
				
			} else if (refreshToken != null && refreshToken.length() > 0 && accessToken == null) {
				
				// use the stored refresh token
				
				requestBody = new JSONObject();
	
				requestBody.put("client_id", BaseApp.getInstance().getTitleKey());
				requestBody.put("client_secret", BaseApp.getInstance().getSessionKey());
				requestBody.put("grant_type", "refresh_token");
				requestBody.put("refresh_token", refreshToken);
				requestBody.put("redirect_uri", "http://app.publisher.example/login");
				requestBody.put("scope", "read:entitlements");
	
			}
	
			Session.CheckResult tokenResult = null;
	
			if (requestBody != null) {
	
				tokenResult = requestToken(requestBody);
	
				if (tokenResult != null) {
					return tokenResult;
				}
			}
	
	
			// Without a usable token, INVALID is returned without calling the entitlements
			// endpoint.
			if (accessToken == null || accessToken.length() == 0) {
				return Session.CheckResult.INVALID;
			}
	
			P4PRequestBuilder request = App.getInstance().getHttp().get(getEntitlementsUrl(), httpClient);
	
			request.addHeader("x-log-agent", App.getInstance().getLogAgent());
			request.addHeader(SsoApi.AUTH_HEADER, SsoApi.AUTH_PREFIX + accessToken);
	
			HttpResponse response = request.execute();
	
			if (response.isResponded()) {
	
				if (response.getStatusCode() == 200) {
					try {
						JSONArray root = new JSONArray(response.getBody());
	
						List<String> activeAbos = new ArrayList<String>();
	
						// Only entries whose active flag is true are kept, and the whole list is
						// replaced at once, never edited in place.
						for (int i = 0; i < root.length(); i++) {
	
							JSONObject obj = root.getJSONObject(i);
							
							if (obj == null) continue;
							
							boolean active = obj.optBoolean(SsoApi.KEY_ACTIVE, false);
							String identifier = obj.optString(SsoApi.KEY_IDENTIFIER);
							
							if (active && identifier != null)
								activeAbos.add(identifier);
						}
	
						entitlementIds = activeAbos;
	
					} catch (Throwable e) {
						return Session.CheckResult.FAILED_TO_CHECK;
					}
				}
				else if (response.getStatusCode() == 401) {
	
					// try to refresh token
					requestBody = new JSONObject();
	
					requestBody.put("client_id", BaseApp.getInstance().getTitleKey());
					requestBody.put("client_secret", BaseApp.getInstance().getSessionKey());
					requestBody.put("grant_type", "refresh_token");
					requestBody.put("refresh_token", refreshToken);
					requestBody.put("redirect_uri", "http://app.publisher.example/login");
					requestBody.put("scope", "read:entitlements");
	
					tokenResult = requestToken(requestBody);
	
					if (tokenResult != null) {
						return tokenResult;
					}
	
					// execute again:
					request = App.getInstance().getHttp().get(getEntitlementsUrl(),httpClient);
	
					request.addHeader("x-log-agent", App.getInstance().getLogAgent());
					request.addHeader(SsoApi.AUTH_HEADER, SsoApi.AUTH_PREFIX + accessToken);
	
					HttpResponse r = request.execute();
	
					if (r.isResponded()) {
	
						if (r.getStatusCode() == 200) {
							try {
								JSONArray root = new JSONArray(r.getBody());
	
								List<String> activeAbos = new ArrayList<String>();
	
								for (int i = 0; i < root.length(); i++) {
	
									JSONObject obj = root.getJSONObject(i);
	
									if (obj == null) continue;
	
									boolean active = obj.optBoolean(SsoApi.KEY_ACTIVE, false);
									String identifier = obj.optString(SsoApi.KEY_IDENTIFIER);
	
									if (active && identifier != null)
										activeAbos.add(identifier);
								}
	
								entitlementIds = activeAbos;
	
							} catch (Throwable e) {
								return Session.CheckResult.FAILED_TO_CHECK;
							}
						}
	
					} else {
						if (response.getStatusCode() == 401) {
							return Session.CheckResult.INVALID;
						}
						else if (response.getStatusCode() > 500) {
							return Session.CheckResult.INVALID;
						}
						else {
							return Session.CheckResult.FAILED_TO_CHECK;
						}
					}
	
				}
				else if (response.getStatusCode() > 500) {
					return Session.CheckResult.INVALID;
				}
				else {
					return Session.CheckResult.FAILED_TO_CHECK;
				}
	
	
			} else {
				return Session.CheckResult.FAILED_TO_CHECK;
			}

			final boolean hasEntitlements = entitlementIds.size() > 0;
			
			try {
				// AsyncTask must be started on the main thread, so the task is posted to the main
				// looper. Errors are swallowed so that the push-tag update cannot change the check
				// result.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new TrackingTask().execute(hasEntitlements);
						
					}
				});
							
			} catch (Throwable t) {
				
			}

			// This is the value needsCheck compares with. If there is no issue list it becomes
			// null, so the next needsCheck with the issue check active returns true.
			lastCheckDate = findLatestIssueDate();

			if (hasEntitlements) {
				return Session.CheckResult.VALID;
			}
	
			return Session.CheckResult.INVALID;
			
		} catch (Throwable e) {
			return Session.CheckResult.FAILED_TO_CHECK;
		}
		
		
	}
	
    /**
     * Sends the access token to the token URL in the background. Every path returns true, so
     * onPostExecute clears the stored login whether or not the server call succeeded.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean>
    {
        LogoutTask() {}
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
        	// call logout api
        	try {

        		if (accessToken == null || accessToken.length() == 0) {
        			return true;
        		}
				Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.put(SsoApi.AUTH_HEADER, SsoApi.AUTH_PREFIX + accessToken);
        		String url = getTokenUrl();
				boolean success = (HttpClient.execute(httpClient, url, null, headerParams).isOk());
        		
        		if (success)
            		return true;
        		
        		return true;
        		
			} catch (Throwable e) {
			}
        	
        	return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (result) {
            	
                username = null;
                password = null;
                refreshToken = null;
                accessToken = null;
                expiryDate = null;
                
                // The list is cleared in place under the checker's lock, which affects any reader
                // holding the same list.
                synchronized (SubscriptionChecker.this) {
                	entitlementIds.clear();                	
				}
                
                scope = null;
                

                // Called after every field is cleared, so it sees the emptied state.
                save();
            }
            // Runs after the clearing, and runs even when result is false.
            SubscriptionChecker.super.refresh();
        }
    }
	
	/**
	 * Builds the keyword "MOL_<pushKey>_<region name>_Abo" for the active region and sets or
	 * clears that push tag for the region's group id, depending on the boolean argument. Failures,
	 * such as a missing active region, are caught and printed.
	 */
	static class TrackingTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... args) {
			
			try {
				boolean loggedIn = args[0];
						
				ProductGroup group = BaseApp.getInstance().getContentManager().findActiveRegion();
				String keyWord = String.format("MOL_%1$s_%2$s_Abo", BaseApp.getInstance().getPushKey(),group.getName());
								
				Session.updatePushTag(new int[]{group.getGroupId()}, keyWord, loggedIn);
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return false;
        }
	}
	
	@Override
	public void reset() {
		super.reset();

		// After the base reset, the push tag is cleared by passing false, posted to the main
		// thread for the same AsyncTask reason as in verifyEntitlements.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new TrackingTask().execute(false);
			}
		});
	}

}
