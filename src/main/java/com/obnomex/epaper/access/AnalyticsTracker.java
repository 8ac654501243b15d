/*
 * Wraps Firebase Analytics behind one on/off flag kept in preferences under "gaEnabled", which
 * defaults to true and is applied to Firebase collection as soon as the tracker is built. The
 * static helpers turn a PdfDocument into a tracking name and a product label, using the content
 * manager's access and fallback region checks. trackEvent sends events only while the flag is on.
 * setTrackingEnabled keeps the preference, Firebase, TrackingManager and the IOL session in step.
 */
package com.obnomex.epaper.access;

import android.content.Context;
import android.os.Bundle;

import app.analytics.TrackingManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AnalyticsTracker {
	private FirebaseAnalytics analytics;
	private boolean trackingEnabled;

	/**
	 * Pattern gives the weekday spelled in German, then day, month and four-digit year separated
	 * by dots.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMAN);

	public AnalyticsTracker(Context context) {
		analytics = FirebaseAnalytics.getInstance(context);
		
		trackingEnabled = App.getPrefs().getBoolean("gaEnabled", true);
		
		analytics.setAnalyticsCollectionEnabled(trackingEnabled);
	}
	
	/**
	 * Starts from the group name and switches to the document's own name only when its group is an
	 * access or fallback region and that name is non-empty. The release date is then appended
	 * after "|". A null document yields an empty string.
	 */
	public static final String getTrackingName(PdfDocument doc) {
		
		if (doc == null) return "";
		
		String res = doc.getGroup().getName();

		if ((BaseApp.getInstance().getContentManager().isAccessRegion(doc.getGroup()) && doc.getName() != null
				&& doc.getName().length() > 0)
				|| (BaseApp.getInstance().getContentManager().isFallbackRegion(doc.getGroup()) && doc.getName() != null && doc
						.getName().length() > 0)) {

			res = doc.getName();
		}
		
		res += "|" + dateFormat.format(doc.getReleaseDate());
		
		return res;
		
	}

	public static String getProductType(PdfDocument doc) {
		
		if (doc == null) return null;
		
		String res = "Ausgabe";
		// The access region is tested first, so a group that counts as both access and fallback
		// region is labelled "Magazine". A null document yields null.
		if (BaseApp.getInstance().getContentManager().isAccessRegion(doc.getGroup())) {
			res = "Magazine";
		} else if (BaseApp.getInstance().getContentManager().isFallbackRegion(doc.getGroup())) {
			res = "Prospekte";
		}
		
		return res;
	}

	public void trackScreen(String pageName) {
		
		if (!isTrackingEnabled())
			return;
		
		if (analytics == null)
			return;
	}

	public void trackEvent(String interactionName, String eventCategory, String eventAction, String eventLabel) {
		
		if (!isTrackingEnabled())
			return;
		
		if (analytics == null)
			return;

		Bundle params = new Bundle();
		// Null arguments become "not provided" inside the bundle only.
		params.putString("interactionName", (interactionName == null ? "not provided" : interactionName));
		params.putString("EventCategory", eventCategory == null ? "not provided" : eventCategory);
		params.putString("eventAction", eventAction == null ? "not provided" : eventAction);
		params.putString("eventLabel", eventLabel == null ? "not provided" : eventLabel);
		// The event name is the raw interactionName, without the "not provided" substitution.
		analytics.logEvent(interactionName, params);

	}

	
	/**
	 * Acts only on a change. It persists the flag, switches Firebase collection, the app's own
	 * event tracking and the SZM session.
	 */
	public void setTrackingEnabled(boolean enabled) {
		// Calling again with the current value does nothing, so the SZM session is not restarted
		// or terminated twice.
		if (trackingEnabled != enabled) {
			trackingEnabled = enabled;
			
			App.getPrefs().edit().putBoolean("gaEnabled", enabled).apply();
			analytics.setAnalyticsCollectionEnabled(enabled);
			TrackingManager.getInstance().setTrackingOn(enabled);

			if (enabled) {
				IOLSession.getSessionForType(IOLSessionType.SZM).startSession();
			}
			else {
				// Logged events are sent before the session is terminated, so queued events are
				// not lost.
				IOLSession.getSessionForType(IOLSessionType.SZM).sendLoggedEvents();
				IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession();
			}

		}
	}
	
	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}
	
	public void setTrackingMessagePending(boolean pending) {
		App.getPrefsEditor().putBoolean("trackingMessagePending", pending).apply();
	}
	
	public boolean isTrackingMessagePending() {
		// Defaults to true, so the message counts as pending until it is explicitly cleared.
		return App.getPrefs().getBoolean("trackingMessagePending", true);
	}
}
