package com.obnomex.paylib.google.billing;

import android.util.Base64;

/**
 * Base64 decoding for keys and signatures from Google Play.
 */
public class Base64Util {

    /**
     * Decodes standard Base64; line breaks and padding are accepted.
     *
     * @throws BillingException when the text is not Base64
     */
    public static byte[] decode(String base64) throws BillingException {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new BillingException("invalid Base64: " + e.getMessage());
        }
    }
}
