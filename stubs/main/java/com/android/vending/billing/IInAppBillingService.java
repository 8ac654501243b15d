// Stand-in for Google Play's billing v3 AIDL interface com.android.vending.billing.IInAppBillingService
// (shipped by Google as an .aidl file, not served). Only the calls billing.google.GoogleBilling
// makes. There is no Play Store here: Stub is the service itself, a store of a user who has paid for
// nothing. It offers no product and holds no purchase until a test's own call adds one: offer()
// puts a product on sale, and after a buy request for it completePurchase() plays the buyer's
// confirmation on the store's purchase screen and returns that screen's result, signed with the
// stand-in's own key. A test binds a Stub for the bind intent itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        private static final int RESULT_OK = 0;
        private static final int RESULT_ITEM_UNAVAILABLE = 4;
        private static final int RESULT_ERROR = 6;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        private final Context context;
        private final Map<String, JSONObject> offered = new LinkedHashMap<>();
        private final List<String[]> owned = new ArrayList<>(); // type, sku, purchase data, signature, token
        private String[] pending; // type, sku, developer payload of the open buy request
        private KeyPair key;

        public Stub(Context context) {
            this.context = context;
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder from this process, or null (there is no remote side). */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Puts a product on sale: type "inapp" or "subs", the price in millionths of a euro. */
        public synchronized void offer(String sku, String type, long priceMicros) throws JSONException {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", type);
            details.put("price", NumberFormat.getCurrencyInstance(Locale.GERMANY).format(priceMicros / 1000000.0));
            details.put("price_amount_micros", Long.toString(priceMicros));
            details.put("price_currency_code", "EUR");
            details.put("title", sku);
            details.put("description", sku);
            offered.put(sku, details);
        }

        /**
         * The buyer confirms the open buy request on the store's purchase screen: the product is
         * owned from now on, and the screen's result carries the signed purchase.
         */
        public synchronized Intent completePurchase() throws Exception {
            Intent result = new Intent();
            if (pending == null) {
                return result.putExtra("RESPONSE_CODE", RESULT_ERROR);
            }
            JSONObject data = new JSONObject();
            data.put("orderId", "GPA." + UUID.randomUUID());
            data.put("packageName", context.getPackageName());
            data.put("productId", pending[1]);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", pending[2]);
            String token = UUID.randomUUID().toString();
            data.put("purchaseToken", token);
            if (key == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.toString().getBytes(StandardCharsets.UTF_8));
            String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            owned.add(new String[]{pending[0], pending[1], data.toString(), signed, token});
            pending = null;
            return result.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", signed);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            return RESULT_OK;
        }

        /** The details of the asked products that are on sale with that type. */
        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject product = offered.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /** Opens the purchase screen for a product on sale that is not owned yet. */
        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) throws RemoteException {
            Bundle result = new Bundle();
            JSONObject product = offered.get(sku);
            if (product == null || !type.equals(product.optString("type"))) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            for (String[] purchase : owned) {
                if (purchase[1].equals(sku)) {
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return result;
                }
            }
            pending = new String[]{type, sku, developerPayload};
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /** The owned purchases of the type, in one page without a continuation token. */
        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                throws RemoteException {
            ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
            for (String[] purchase : owned) {
                if (purchase[0].equals(type)) {
                    skus.add(purchase[1]);
                    data.add(purchase[2]);
                    signatures.add(purchase[3]);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        /** A consumed purchase is no longer owned. */
        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            for (String[] purchase : owned) {
                if (purchase[4].equals(purchaseToken)) {
                    owned.remove(purchase);
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
