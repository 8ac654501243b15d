/*
 * Base for deeplink handlers keyed by a URL prefix: matchesPrefix selects a handler, handleUrl
 * acts on the URL, and equality and hash code depend only on the concrete class and the prefix.
 */
package app.deeplink;

public abstract class DeeplinkHandler {

	
	protected final String prefix;
	
	public DeeplinkHandler(String prefix) {
		super();
		// Rejecting null here means matchesPrefix, equals and hashCode never meet a null prefix.
		if (prefix == null) {
			throw new IllegalArgumentException();
		}
		this.prefix = prefix;
	}
	
	public final boolean matchesPrefix(final String url) {
		// A null url throws NullPointerException.
		return url.startsWith(this.prefix);
	}
	
	public abstract boolean handleUrl(String url);

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DeeplinkHandler that = (DeeplinkHandler) o;

		return prefix.equals(that.prefix);
	}

	@Override
	public final int hashCode() {
		return prefix.hashCode();
	}
}
