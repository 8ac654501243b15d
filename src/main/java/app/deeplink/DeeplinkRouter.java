/*
 * Keeps a fixed, ordered list of deeplink handlers and returns the first one whose prefix matches
 * a URL, or null if none does.
 */
package app.deeplink;

import java.util.ArrayList;
import java.util.List;

public abstract class DeeplinkRouter {
	
	private static List<DeeplinkHandler> handlers = null;
	
	
	static {
		// Filled once at class load; list order decides which handler wins when two prefixes
		// overlap.
		handlers = new ArrayList<>();
		handlers.add(new BuyDeeplinkHandler());
		handlers.add(new CouponDeeplinkHandler());
	}
	
	
	public static DeeplinkHandler findHandler(final String url) {
		
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				DeeplinkHandler h = handlers.get(i);
				if (h.matchesPrefix(url)) {
					return h;
				}
			}
		}
		
		return null;
	}
}
