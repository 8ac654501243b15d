/*
 * Sends analytics events through the Analytics singleton for issue opens, downloads and their
 * failures, purchases, logins and logouts. Download outcomes come in two ways. Callers record
 * intent and start times through logEvent. The bus delivers "evZipDirReady" and "evZipDirDlError"
 * to onEvent, which reads that shared state to decide whether a download counts as user triggered
 * and when it started. Purchases are classified by product id prefix or by duration, then sent
 * with a PurchaseEvent JSON payload. Most tracking methods catch every Throwable, so a failing
 * lookup just drops that event.
 */
package com.obnomex.p4p.analytics;

import android.content.SharedPreferences;
import android.util.SparseArray;

import app.analytics.Analytics;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.ZipDirectory;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks app events and stats for analytics */
public class AnalyticsTracker implements EventReceiver {

    /**
     * Document ids whose download the user asked for. Entries are added or dropped by logEvent and
     * removed by onEvent once a download with a non-legacy name finishes or fails.
     */
    protected HashSet<Integer> pendingIds = new HashSet<>();

    protected SharedPreferences prefs;
    /**
     * Start time per document id as passed to logEvent, read back as the last field of the
     * "download" event. Entries are overwritten but never removed.
     */
    protected SparseArray<Long> startTimes = new SparseArray<>();
    /**
     * Fallback for isAnonymized while the preference has never been written.
     */
    protected final boolean anonymizedDefault;

    public AnalyticsTracker(App app, boolean anonymizedDefault) {
        super();
        this.anonymizedDefault = anonymizedDefault;
        this.prefs = App.getAppPreferences();
        // Registering here means the tracker receives both download events from construction
        // onward.
        EventBus.register("evZipDirReady", this);
        EventBus.register("evZipDirDlError", this);
    }

    /** Determines a type of in-app subscription. */
    public static SubscriptionType classifyPurchase(String productId, long expireTime, long startTime) {
        // The prefix checks win regardless of the span. Without a matching prefix, a span of
        // 86,400,000 ms (24 h) is under 129,600,000 ms and gives SINGLE, and 30 days gives ABO.
        // Exactly 36 hours, or a span of zero or less, gives null.
        final long duration = expireTime - startTime;
        if(productId.startsWith("freeIssue.")) return SubscriptionType.FREEISSUE;
        if(productId.startsWith("probeAbo.")) return SubscriptionType.PROBEABO;
        if(productId.startsWith("Coupon-")) return SubscriptionType.COUPON;
        if(productId.startsWith("PrintAbo.")) return SubscriptionType.PRINTABO;
        // single purchase for anything lasting shorter than 1.5 days (36 hours)
        else if(duration > 0 && duration < (1000L * 60L * 60L * 36L)) return SubscriptionType.SINGLE;
        else if(duration > (1000L * 60L * 60L * 36L)) return SubscriptionType.ABO;
        else return null;
    }

    /** Returns the purchase type constant name */
    public String typeName(SubscriptionType type) {
        // A null type makes this switch throw NullPointerException, which trackPurchase catches.
        switch (type) {
            case ABO:
                return "ABO";
            case AUTORENEWAL:
                return "AUTORENEWAL";
            case BUNDLE:
                return "BUNDLE";
            case COUPON:
                return "COUPON";
            case FREEISSUE:
                return "FREEISSUE";
            case PRINTABO:
                return "PRINTABO";
            case PROBEABO:
                return "PROBEABO";
            case SINGLE:
                return "SINGLE";
            default:
                return "";
        }
    }

    public void logContentOpened(int docId, int groupId, int resortId, String type) {
        try {
            // A null type throws here and the catch drops the event. The last field is 1 only for
            // "html".
            boolean htmlIssue = type.equals("html");
            Analytics.getInstance().trackEvent("open_issue", "", docId, groupId, resortId, htmlIssue ? 1 : 0);
        } catch (Throwable t) {
            // ignore
        }
    }

    public void logEvent(int docId, boolean ok, long startTimeMs) {
        if (ok) {
            // When ok is true the document is marked as requested by the user; otherwise any
            // earlier mark is cleared. The start time is stored in both cases.
            pendingIds.add(docId);
        } else {
            pendingIds.remove(docId);
        }
        startTimes.put(docId, startTimeMs);
    }

    public void logPageError(File folder, int reason, final String errorMessage) {
        try {
            // The folder name must be the numeric document id. A non-numeric name or an unknown
            // document throws, and nothing is sent.
            int docId = Integer.parseInt(folder.getName());
            PdfDocument pdf = App.getInstance().getState().getCatalog().getArticle(docId);
            final NetworkMonitor.NetworkType type = NetworkMonitor.getInstance().getCurrentNetworkType();

            // determine connection type
            String connectionType = "UNKNOWN";
            // Only WIFI and MOBILE are mapped, with MOBILE reported as "3G"; any other type stays
            // "UNKNOWN".
            if(type == NetworkMonitor.NetworkType.WIFI) {
                connectionType = "WIFI";
            } else if(type == NetworkMonitor.NetworkType.MOBILE) {
                connectionType = "3G";
            }
            // The failure counts as user triggered only if the id was marked through logEvent and
            // GlobalAppMonitor reports no active component. Unlike onEvent, this method leaves the
            // mark in place.
            final boolean userTriggered = pendingIds.contains(pdf.getId()) && !GlobalAppMonitor.isAnyComponentActive();
            Analytics.getInstance().trackEvent("download_fail", userTriggered ? 1 : 0, docId, pdf.getGroupId(), reason, errorMessage, connectionType);
        } catch (Throwable t) {
        }
    }

    /** Tracks a purchase transaction to analytics */
    public void trackPurchase(String productId, SubscriptionType type, int quantity, int groupId, Date from, Date till, PurchaseEvent event) {
        try {
            // With no explicit type, the span from..till picks one through classifyPurchase. If
            // that gives null, typeName throws and the purchase is not sent.
            if(type == null) {
                type = classifyPurchase(productId, till.getTime(), from.getTime());
            }
            // Dates go out as whole Unix seconds, so for example 1,500 ms becomes 1.
            final long fromUnix = from.getTime() / 1000L;
            final long tillUnix = till.getTime() / 1000L;
            Analytics.getInstance().trackEvent("purchase", productId, quantity, typeName(type), "android", groupId, fromUnix, tillUnix, event.toString());
        } catch (Throwable t) {

        }
    }

    public void trackLogout(boolean anonymized) {
        Analytics.getInstance().trackEvent("logout", anonymized ? 1 : 0);
    }

    public void trackLogin(boolean anonymized, JSONArray docIds, Date readTill, String lastPdfUrl) {
        final String _ids = docIds.toString();
        // A missing readTill is sent as 0 and a missing lastPdfUrl as an empty string.
        final long _rtill = readTill == null ? 0 : readTill.getTime() / 1000L;
        final String _lpdf = lastPdfUrl == null ? "" : lastPdfUrl;
        Analytics.getInstance().trackEvent("login", anonymized ? 1 : 0, _ids, _rtill, _lpdf);
    }

    public boolean isAnonymized() {
        // The stored preference wins; the constructor default applies only until it is set.
        return this.prefs.getBoolean("p4pTrackingAnonymized", anonymizedDefault);
    }

    /*
        EventReceiver
     */

    @Override
    public boolean onEvent(String key, Object htag) {
        try {
            // The ready key matches in any letter case, the error key only when exact. Other keys
            // do nothing.
            boolean evZipDirReady = key.equalsIgnoreCase("evZipDirReady");
            boolean evZipDirDlError = key.equals("evZipDirDlError");
            if (evZipDirReady) {
                ZipDirectory download = (ZipDirectory) htag;
                PdfDocument pdf = App.getInstance().getState().getCatalog().getArticle(download.getId());
                final boolean _isLegacyZipName = PdfDocument.isLegacyZipName(download.getTitle());
                final String url = pdf.getPdfUrl();
                // The download counts as external when its title equals the document's PDF URL. It
                // also counts for an Akamai document when the download is read-only and its title
                // lacks "&AKAMAIFAILED=1".
                final boolean _isExternalURL = download.getTitle().equals(url) || (pdf.isAkamai() && download.isReadOnly() && !download.getTitle().contains("&AKAMAIFAILED=1"));
                final boolean userTriggered = pendingIds.contains(pdf.getId()) && !GlobalAppMonitor.isAnyComponentActive();
                // Downloads with legacy names keep their pending mark, so a later event for the
                // same document can still count as user triggered.
                if(!_isLegacyZipName) {
                    pendingIds.remove(pdf.getId());
                }

                String[] pIds = App.getInstance().getPurchaseIds(pdf);
                JSONArray purchaseIds = new JSONArray();
                for (int i = 0; i < pIds.length; i++) {
                    purchaseIds.put(pIds[i]);
                }
                // A document with no purchase ids is reported with the single entry "free".
                if (purchaseIds.length() == 0) {
                    purchaseIds.put("free");
                }
                // The start time comes from logEvent, or from App's current time when none was
                // recorded for this id.
                Analytics.getInstance().trackEvent("download", userTriggered ? 1 : 0, pdf.getId(), pdf.getGroupId(), _isExternalURL ? 1 : 0, _isLegacyZipName ? 1 : 0, purchaseIds, download.isPreview() ? 1 : 0, startTimes.get(download.getId(), App.getInstance().getCurrentTimeSeconds()));
            } else if(evZipDirDlError) {
                ZipDirectory download = (ZipDirectory) htag;
                PdfDocument pdf = App.getInstance().getState().getCatalog().getArticle(download.getId());
                final boolean _isLegacyZipName = PdfDocument.isLegacyZipName(download.getTitle());
                final boolean userTriggered = pendingIds.contains(pdf.getId()) && !GlobalAppMonitor.isAnyComponentActive();
                if(!_isLegacyZipName) {
                    pendingIds.remove(pdf.getId());
                }
                // The download's subtitle carries the error text sent with the failure.
                final String errorMessage = download.getSubtitle();
                String connectionType = "UNKNOWN";
                final NetworkMonitor.NetworkType type = NetworkMonitor.getInstance().getCurrentNetworkType();
                if(type == NetworkMonitor.NetworkType.WIFI) {
                    connectionType = "WIFI";
                } else if(type == NetworkMonitor.NetworkType.MOBILE) {
                    connectionType = "3G";
                }
                Analytics.getInstance().trackEvent("download_fail", userTriggered ? 1 : 0, pdf.getId(), pdf.getGroupId(),  _isLegacyZipName ? 1 : 0 , errorMessage, connectionType, download.isPreview() ? 1 : 0);
            }
        } catch (Throwable t) {
        }
        // Returns true for every key, including keys it ignores and cases whose handling threw.
        return true;
    }

    public enum SubscriptionType {
        ABO, AUTORENEWAL, BUNDLE, COUPON, FREEISSUE, PRINTABO, PROBEABO, SINGLE
    }

    /**
     * JSON payload for trackPurchase, built by chaining the with-methods; each returns this, and
     * trackPurchase sends its JSON text.
     */
    public static class PurchaseEvent extends JSONObject {

        /**
         * Both flags start as "0", so they are present even if withRestored or withRenewal is
         * never called.
         */
        public PurchaseEvent(String tid) {
            try {
                this.put("transaction_id", tid);
                this.put("is_restored", "0");
                this.put("is_renewal", "0");
            } catch (Throwable t) {

            }
        }

        public PurchaseEvent withGpToken(String token) {
            // Null values for token, product, amount and currency are skipped rather than stored.
            // Boolean flags are written as "1" or "0".
            if (token == null) return this;
            try {
                this.put("gp_token", token);
            } catch (Throwable t) {
            }
            return this;
        }

        public PurchaseEvent withRenewal(boolean b) {
            try {
                this.put("is_renewal", b ? "1" : "0");
            } catch (Throwable t) {
            }
            return this;
        }

        public PurchaseEvent withOriginalProduct(String productId) {
            if (productId == null) return this;
            try {
                this.put("original_store_product", productId);
            } catch (Throwable t) {
            }
            return this;
        }

        public PurchaseEvent withRestored(boolean b) {
            try {
                this.put("is_restored", b ? "1" : "0");
            } catch (Throwable t) {
            }
            return this;
        }

        public PurchaseEvent withAmount(String amount) {
            if (amount == null) return this;
            try {
                this.put("amount", amount);
            } catch (Throwable t) {
            }
            return this;
        }

        public PurchaseEvent withSandbox(boolean b) {
            try {
                this.put("is_sandbox", b ? "1" : "0");
            } catch (Throwable t) {
            }
            return this;
        }

        public PurchaseEvent withCurrency(String currency) {
            if (currency == null) return this;
            try {
                this.put("currency", currency);
            } catch (Throwable t) {
            }
            return this;
        }
    }

}
