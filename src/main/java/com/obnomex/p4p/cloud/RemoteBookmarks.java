/*
 * Carries the bookmark calls between processes over Binder: page bookmarks, article bookmarks, the
 * last-read page, caching and sync. A caller turns the service's IBinder into a RemoteBookmarks
 * with Stub.asInterface. From another process, Proxy packs each call's arguments into a Parcel
 * under a transaction code. Stub.onTransact in the service process reads them back in the same
 * order, runs the implementation and writes the result into the reply. The Parcel carries no names
 * or types, so both sides must agree exactly on the codes, the descriptor and the argument order.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of CloudBookmarksService, through which the other processes of the app reach
 * the bookmarks of the main process. Stub is the service side and Proxy the caller's side in
 * another process, as the aidl tool builds them.
 */
public interface RemoteBookmarks extends IInterface {

	void setBookmark(int groupId, int pdfId, long releaseDate, int rawPageNo) throws RemoteException;

	boolean hasBookmark(int pdfId, int pageNo) throws RemoteException;

	void unsetBookmark(int pdfId, int pageNo) throws RemoteException;

	boolean hasAvBookmark(int groupId, int pdfId, String articleId) throws RemoteException;

	void setAvBookmark(int groupId, int pdfId, String articleId) throws RemoteException;

	void unsetAvBookmark(int groupId, int pdfId, String articleId) throws RemoteException;

	void setLastReadPage(int pdfId, int pageNo) throws RemoteException;

	int getLastReadPage(int pdfId) throws RemoteException;

	/** Registers the bookmark given as JSON and returns the path its content goes to. */
	String cacheBookmark(String json) throws RemoteException;

	void sync() throws RemoteException;

	abstract class Stub extends Binder implements RemoteBookmarks {
		/**
		 * The token that each proxy call writes first and that onTransact checks with
		 * enforceInterface; an INTERFACE_TRANSACTION query is also answered with it.
		 */
		private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.RemoteBookmarks";
		/**
		 * The codes run on from FIRST_CALL_TRANSACTION without gaps, so onTransact can reject
		 * everything outside SET_BOOKMARK..SYNC with one range test. A new call must come after
		 * SYNC, and that range test must be moved with it.
		 */
		static final int SET_BOOKMARK = FIRST_CALL_TRANSACTION;
		static final int HAS_BOOKMARK = FIRST_CALL_TRANSACTION + 1;
		static final int UNSET_BOOKMARK = FIRST_CALL_TRANSACTION + 2;
		static final int HAS_AV_BOOKMARK = FIRST_CALL_TRANSACTION + 3;
		static final int SET_AV_BOOKMARK = FIRST_CALL_TRANSACTION + 4;
		static final int UNSET_AV_BOOKMARK = FIRST_CALL_TRANSACTION + 5;
		static final int SET_LAST_READ_PAGE = FIRST_CALL_TRANSACTION + 6;
		static final int GET_LAST_READ_PAGE = FIRST_CALL_TRANSACTION + 7;
		static final int CACHE_BOOKMARK = FIRST_CALL_TRANSACTION + 8;
		static final int SYNC = FIRST_CALL_TRANSACTION + 9;

		public Stub() {
			// attachInterface is what lets queryLocalInterface find this stub when asInterface
			// runs in the service's own process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The stub itself within its own process, a proxy from any other.
		 */
		public static RemoteBookmarks asInterface(IBinder binder) {
			// A null binder, for example when the service is not connected, gives a null interface
			// rather than a proxy.
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof RemoteBookmarks) {
				return (RemoteBookmarks) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes outside the range belong to the framework. INTERFACE_TRANSACTION is answered
			// with the descriptor, and every other such code goes to Binder's default handling.
			if (code < SET_BOOKMARK || code > SYNC) {
				if (code == INTERFACE_TRANSACTION) {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				return super.onTransact(code, data, reply, flags);
			}
			// Reads and checks the proxy's interface token, so the reads that follow start at the
			// first argument.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case SET_BOOKMARK:
					// Java evaluates arguments from left to right, so the reads follow the
					// parameter order the proxy wrote. For example, setBookmark(3, 17, t, 5) comes
					// back as int 3, int 17, long t, int 5.
					setBookmark(data.readInt(), data.readInt(), data.readLong(), data.readInt());
					reply.writeNoException();
					break;
				case HAS_BOOKMARK: {
					boolean result = hasBookmark(data.readInt(), data.readInt());
					reply.writeNoException();
					// A boolean travels as an int here, true as 1 and false as 0; the proxy takes
					// any non-zero value as true.
					reply.writeInt(result ? 1 : 0);
					break;
				}
				case UNSET_BOOKMARK:
					unsetBookmark(data.readInt(), data.readInt());
					reply.writeNoException();
					break;
				case HAS_AV_BOOKMARK: {
					boolean result = hasAvBookmark(data.readInt(), data.readInt(), data.readString());
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					break;
				}
				case SET_AV_BOOKMARK:
					setAvBookmark(data.readInt(), data.readInt(), data.readString());
					reply.writeNoException();
					break;
				case UNSET_AV_BOOKMARK:
					unsetAvBookmark(data.readInt(), data.readInt(), data.readString());
					reply.writeNoException();
					break;
				case SET_LAST_READ_PAGE:
					setLastReadPage(data.readInt(), data.readInt());
					reply.writeNoException();
					break;
				case GET_LAST_READ_PAGE: {
					int result = getLastReadPage(data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					break;
				}
				case CACHE_BOOKMARK: {
					String result = cacheBookmark(data.readString());
					reply.writeNoException();
					reply.writeString(result);
					break;
				}
				// Only SYNC can reach this branch, because the range test has passed and every
				// other code has its own case.
				default:
					sync();
					reply.writeNoException();
					break;
			}
			return true;
		}

		private static class Proxy implements RemoteBookmarks {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends the Integer, Long and String arguments in order. The caller reads the answer
			 * from the returned reply and recycles it.
			 */
			private Parcel call(int code, Object... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					for (Object arg : args) {
						// Autoboxing turns the int arguments into Integer and releaseDate into
						// Long. Anything else, including null, is written as a String, so a null
						// articleId or json is sent as a null string.
						if (arg instanceof Integer) {
							data.writeInt((Integer) arg);
						} else if (arg instanceof Long) {
							data.writeLong((Long) arg);
						} else {
							data.writeString((String) arg);
						}
					}
					remote.transact(code, data, reply, 0);
					// Rethrows an exception the service side reported instead of writeNoException,
					// before any result is read.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					// On failure the caller never receives the reply, so it is recycled here; on
					// success the caller owns it.
					reply.recycle();
					throw e;
				} finally {
					// Nothing is read from data after transact, so it is recycled on every path.
					data.recycle();
				}
			}

			@Override
			public void setBookmark(int groupId, int pdfId, long releaseDate, int rawPageNo) throws RemoteException {
				// Calls without a result still recycle the reply to return it to the Parcel pool.
				call(SET_BOOKMARK, groupId, pdfId, releaseDate, rawPageNo).recycle();
			}

			@Override
			public boolean hasBookmark(int pdfId, int pageNo) throws RemoteException {
				Parcel reply = call(HAS_BOOKMARK, pdfId, pageNo);
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}

			@Override
			public void unsetBookmark(int pdfId, int pageNo) throws RemoteException {
				call(UNSET_BOOKMARK, pdfId, pageNo).recycle();
			}

			@Override
			public boolean hasAvBookmark(int groupId, int pdfId, String articleId) throws RemoteException {
				Parcel reply = call(HAS_AV_BOOKMARK, groupId, pdfId, articleId);
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}

			@Override
			public void setAvBookmark(int groupId, int pdfId, String articleId) throws RemoteException {
				call(SET_AV_BOOKMARK, groupId, pdfId, articleId).recycle();
			}

			@Override
			public void unsetAvBookmark(int groupId, int pdfId, String articleId) throws RemoteException {
				call(UNSET_AV_BOOKMARK, groupId, pdfId, articleId).recycle();
			}

			@Override
			public void setLastReadPage(int pdfId, int pageNo) throws RemoteException {
				call(SET_LAST_READ_PAGE, pdfId, pageNo).recycle();
			}

			@Override
			public int getLastReadPage(int pdfId) throws RemoteException {
				Parcel reply = call(GET_LAST_READ_PAGE, pdfId);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public String cacheBookmark(String json) throws RemoteException {
				Parcel reply = call(CACHE_BOOKMARK, json);
				String result = reply.readString();
				reply.recycle();
				return result;
			}

			@Override
			public void sync() throws RemoteException {
				// Sends only the interface token, since sync takes no arguments.
				call(SYNC).recycle();
			}
		}
	}
}
