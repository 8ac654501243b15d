// Stand-in for the INFOnline measurement library's de.infonline.lib.IOLSession (not served).
// Nothing is recorded or sent: an event logged to a started session is only written to logcat,
// and only when the session was initialised in debug mode.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public final class IOLSession {
    private static final Map<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);

    private String offerIdentifier;
    private boolean debug;
    private boolean started;

    private IOLSession() {
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sessions.get(type);
        if (session == null) {
            session = new IOLSession();
            sessions.put(type, session);
        }
        return session;
    }

    public synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug,
            IOLSessionPrivacySetting privacySetting) {
        this.offerIdentifier = offerIdentifier;
        this.debug = debug;
    }

    /** Takes effect only after initIOLSession. */
    public synchronized void startSession() {
        started = offerIdentifier != null;
    }

    public synchronized void logEvent(IOLEvent event) {
        if (started && debug) {
            Log.d("IOLSession", offerIdentifier + ": " + event);
        }
    }

    /** Events are not kept, so there is nothing to send. */
    public void sendLoggedEvents() {
    }

    public synchronized void terminateSession() {
        started = false;
    }
}
