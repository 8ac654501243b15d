package com.obnomex.p4p;

/**
 * Constants of the Google billing backend: the store service it binds to and the algorithms and
 * classes of its purchase signature check.
 */
public class AppConfig2 {

	/**
	 * The values are not part of the sources and are not supplied here. Without them the store
	 * service is not bound and no purchase signature verifies, so purchases stay unverified.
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
		public static String PAYMENT_ACTION;
		public static String PLAY_SERVICE_PACKAGE;
		public static String KEY_FACTORY_ALGORITHM;
	}
}
