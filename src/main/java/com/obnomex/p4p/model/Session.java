package com.obnomex.p4p.model;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.pushlib.DirectPushManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A login or subscription that grants access besides the store's purchases. It is kept in the file
 * "session<kind>" of the app's files dir, one session per kind. A session made from the stored
 * data (login false) loads it at once and is active when there was any; a new login (login true)
 * becomes active only when validate() finds it valid, and then replaces the session of its kind.
 * Active sessions are registered as providers with the purchase store.
 */
public abstract class Session implements EntitlementProvider {

	/** Outcome of one check against the service. */
	public enum CheckResult { VALID, INVALID, FAILED_TO_CHECK }

	/** Outcome of validate(), as the login screen shows it. */
	public enum ValidationResult { VALID, INVALID, FAILED_TO_CHECK }

	/** Kind 0: a user login. */
	private static final int LOGIN = 0;

	private static final List<Session> sessions = new ArrayList<>();

	private final int kind;
	private boolean active;
	private Date lastCheck;

	protected Session(int kind, boolean login) {
		this.kind = kind;
		if (!login) {
			load();
			register();
		}
	}

	public static synchronized List<Session> getActiveSessions() {
		List<Session> result = new ArrayList<>();
		for (Session s : sessions) {
			if (s.active) {
				result.add(s);
			}
		}
		return result;
	}

	public static synchronized List<Session> getLoginSessions() {
		List<Session> result = new ArrayList<>();
		for (Session s : sessions) {
			if (s.active && s.kind == LOGIN) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * The signed-in user accounts, which are the login sessions.
	 */
	public static List<Session> getAccounts() {
		return getLoginSessions();
	}

	/**
	 * Registers the active sessions with a newly built purchase store.
	 */
	public static synchronized void applyAll(EntitlementStore store) {
		for (Session s : sessions) {
			if (s.active) {
				store.addProvider(s);
			}
		}
	}

	/**
	 * Subscribes or unsubscribes the direct-push channel named keyword, which stands for the groups
	 * in groupIds, and sends the subscriptions. Does nothing while direct push is not set up.
	 */
	public static void updatePushTag(int[] groupIds, String keyword, boolean loggedIn) {
		DirectPushManager push = DirectPushManager.getInstance();
		if (push == null) {
			return;
		}
		push.getChannel(keyword).setSubscribed(loggedIn);
		push.fetchChannels();
	}

	/**
	 * Checks the session with its service. Runs network requests, so it must not be called on the
	 * main thread. A failed check keeps the current state.
	 */
	public ValidationResult validate() {
		CheckResult result = verifyEntitlements();
		if (result != CheckResult.FAILED_TO_CHECK) {
			lastCheck = new Date();
		}
		if (result == CheckResult.VALID) {
			active = true;
			register();
			save();
		} else if (result == CheckResult.INVALID && active) {
			reset();
			save();
		}
		EventBus.post("evLoginStateChanged", this);
		App.getInstance().notifyDocAccessChanged();
		return ValidationResult.valueOf(result.name());
	}

	public void logout() {
		reset();
		refresh();
	}

	/**
	 * Drops the access this session granted.
	 */
	public void reset() {
		active = false;
		lastCheck = null;
		EntitlementStore store = App.getInstance().getPurchaseStore();
		if (store != null) {
			store.removeProvider(this);
		}
	}

	/**
	 * Stores the changed state and tells the screens and the access checks about it.
	 */
	public void refresh() {
		save();
		EventBus.post("evLoginStateChanged", this);
		App.getInstance().notifyDocAccessChanged();
	}

	/**
	 * An inactive session leaves no file behind.
	 */
	public void save() {
		File file = getFile();
		if (active) {
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
				out.writeLong(lastCheck != null ? lastCheck.getTime() : 0);
				if (writeFields(out)) {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		file.delete();
	}

	/**
	 * Due when the session is active and its update interval has passed since the last check, or
	 * its expiry date is reached.
	 */
	public boolean needsCheck() {
		if (!active) {
			return false;
		}
		long now = System.currentTimeMillis();
		Date expiry = getExpiryDate();
		return lastCheck == null || now - lastCheck.getTime() >= getUpdateInterval()
				|| (expiry != null && expiry.getTime() <= now);
	}

	/**
	 * One day in milliseconds.
	 */
	public long getUpdateInterval() {
		return 24L * 60 * 60 * 1000;
	}

	public abstract boolean isEntitled(PdfDocument doc);

	/**
	 * The ids under which this session grants doc.
	 */
	public abstract String[] getAboIds(PdfDocument doc);

	@Override
	public String[] getProductIds(PdfDocument doc) {
		return getAboIds(doc);
	}

	protected abstract CheckResult verifyEntitlements();

	/** The customer number at the service, or null when it has none. */
	protected abstract String getCustomerId();

	/** The end of the granted access, or null when unknown. */
	protected abstract Date getExpiryDate();

	/** Reads what writeFields wrote; true when a session was read. */
	protected abstract boolean readFields(DataInput input) throws IOException;

	/** Writes the session's own data; false when there is nothing to keep. */
	protected abstract boolean writeFields(DataOutput output) throws IOException;

	private File getFile() {
		return new File(App.getInstance().getFilesDir(), "session" + kind);
	}

	private void load() {
		File file = getFile();
		if (!file.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			long checked = in.readLong();
			lastCheck = checked > 0 ? new Date(checked) : null;
			active = readFields(in);
		} catch (IOException e) {
			active = false;
		}
	}

	/**
	 * Replaces the session of the same kind, and adds an active one to the purchase store.
	 */
	private void register() {
		EntitlementStore store = App.getInstance().getPurchaseStore();
		synchronized (Session.class) {
			for (int i = sessions.size() - 1; i >= 0; i--) {
				Session old = sessions.get(i);
				if (old.kind == kind && old != this) {
					sessions.remove(i);
					if (store != null) {
						store.removeProvider(old);
					}
				}
			}
			if (!sessions.contains(this)) {
				sessions.add(this);
			}
		}
		if (active && store != null) {
			store.addProvider(this);
		}
	}
}
