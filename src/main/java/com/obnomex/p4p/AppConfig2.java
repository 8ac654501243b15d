package com.obnomex.p4p;

/**
 * Constants of the Google billing backend: the store service it binds to and the algorithms and
 * classes of its purchase signature check.
 */
public class AppConfig2 {

	/**
	 * The store service is Play billing v3's public bind action and package. The signature check's
	 * values are not part of the sources and are not supplied here: no purchase signature
	 * verifies, so purchases stay unverified.
	 */
	public static class AppConstants {
		public static String SIGNATURE_ALGORITHM;
		public static String VERIFIER_CLASS;
		public static String CALLBACK_CLASS;
		public static String FACTORY_METHOD;
		public static String REGISTER_METHOD;
		public static String SET_DATA_METHOD;
		public static String DATA_CLASS;
		public static String VERIFY_METHOD;
		public static String PAYMENT_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
		public static String PLAY_SERVICE_PACKAGE = "com.android.vending";
		public static String KEY_FACTORY_ALGORITHM;
	}
}
