/*
 * Turns a coupon in-app message into a local HTML page. doInBackground checks the message's
 * couponCode through Api, downloads the HTML template from the URL in the message text, and fills
 * its {{COUPON_...}} placeholders from the purchase records that belong to that coupon. It writes
 * the result as index.html in the message's own directory. On success the message type becomes
 * "HTML" and the task returns true, which makes onPostExecute ask the activity to show new in-app
 * messages. Every other outcome goes through deliver, which may hand the message to
 * InappMessageManager2 for normal processing and always yields false.
 */
package com.obnomex.p4p.inappmsg;

import app.res.StringResourceIds;

import com.obnomex.p4p.Api;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.BaseAsyncTask;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.EntitlementStore;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.util.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class CouponHtmlTask extends BaseAsyncTask<InappMessage, Object, Boolean> {

    @Override
    protected Boolean doInBackground(InappMessage... arg0) {
        // An empty or missing argument array leaves message null, which falls through to the last
        // deliver call and returns false without processing.
        InappMessage message = null;
        try {
            message = arg0[0];
        } catch (Throwable t) {
            // Fehler
        }
        if (message != null) {
            FileOutputStream out = null;
            try {
                // Messages with no couponCode field, or with no JSON at all, get null here and are
                // passed on for normal processing.
                String couponCode = message.getJsonString("couponCode", null);
                if (couponCode != null) {

                    Api.VerificationResult verificationResult = Api.verify(couponCode);
                    // An invalid coupon is the only case that calls deliver with process false, so
                    // the message is dropped rather than processed.
                    if (verificationResult.valid) {
                        Vector data = (Vector) verificationResult.data;
                        if (data != null && !data.isEmpty()) {
                            // The verification data is handed to the app before the purchase
                            // records are read below; an empty or missing data vector sends the
                            // message to normal processing instead.
                            App.getInstance().refreshSubscriptions(data);

                            // The date pattern and the four String.format patterns come from
                            // string resources. The first-place pattern takes product name, day
                            // count, start date and end date in that order; the others take the
                            // arguments shown at their calls.
                            SimpleDateFormat dateFormatter = new SimpleDateFormat(App.getInstance().getString(StringResourceIds.couponInappMsgDateFormat));
                            String firstPdfPlaceFormat = App.getInstance().getString(StringResourceIds.couponInappMsgFirstPdfPlaceFormat);
                            String pdfPlaceFormat = App.getInstance().getString(StringResourceIds.couponInappMsgPdfPlaceFormat);
                            String firstSingleIssueFormat = App.getInstance().getString(StringResourceIds.couponInappMsgFirstSingleIssueFormat);
                            String singleIssueFormat = App.getInstance().getString(StringResourceIds.couponInappMsgSingleIssueFormat);

                            // The message text holds the template URL; a failed download falls
                            // back to normal processing.
                            HttpClient.Response<String> htmlResult = HttpClient.get(message.getText());
                            if (htmlResult.isOk()) {
                                Catalog catalog = App.getInstance().getState().getCatalog();

                                StringBuilder singleIssueData = new StringBuilder();
                                StringBuilder pdfPlaceData = new StringBuilder();

                                // These start null and stay null when no matching record of that
                                // kind exists; the replacement steps below turn null into an empty
                                // string.
                                String firstSingleIssue = null;
                                String couponDays = null;
                                String aboStartDate = null;
                                String aboEndDate = null;
                                String firstPdfPlace = null;
                                for (EntitlementStore.PurchaseRecord record : App.getInstance().getPurchaseStore().getAllRecords()) {
                                    // Only records whose product id equals the configured coupon
                                    // prefix followed by this coupon code count, so purchases made
                                    // through other coupons are ignored.
                                    String redeemProductId = AppConfig.instance.couponPrefix + couponCode;
                                    if (record.getProductId().equals(redeemProductId)) {
                                        if (record instanceof EntitlementStore.SubscriptionRecord) {
                                            EntitlementStore.SubscriptionRecord subscriptionRecord = (EntitlementStore.SubscriptionRecord) record;
                                            ProductGroup productGroup = catalog.getIssue(subscriptionRecord.getId());
                                            // firstPdfPlace doubles as a "first subscription seen"
                                            // flag. Days and dates come only from the first
                                            // matching subscription record, while every matching
                                            // subscription still adds a line to pdfPlaceData.
                                            if (firstPdfPlace == null) {
                                                couponDays = Integer.toString(subscriptionRecord.getDays());
                                                // A missing purchase or expiry date becomes an empty
                                                // string rather than null, so the format call and
                                                // the placeholders still get a value.
                                                if (subscriptionRecord.getPurchaseDate() == null) {
                                                    aboStartDate = "";
                                                } else {
                                                    aboStartDate = dateFormatter.format(subscriptionRecord.getPurchaseDate());
                                                }
                                                if (subscriptionRecord.getExpiryDate() == null) {
                                                    aboEndDate = "";
                                                } else {
                                                    aboEndDate = dateFormatter.format(subscriptionRecord.getExpiryDate());
                                                }
                                                firstPdfPlace = String.format(firstPdfPlaceFormat, productGroup.getName(), couponDays, aboStartDate, aboEndDate);
                                            }
                                            pdfPlaceData.append(String.format(pdfPlaceFormat, productGroup.getName()));
                                        } else if (record instanceof EntitlementStore.OrderRecord) {
                                            EntitlementStore.OrderRecord orderRecord = (EntitlementStore.OrderRecord) record;
                                            PdfDocument pdfDocument = catalog.getArticle(orderRecord.getOrderId());
                                            // As with subscriptions, only the first order fills
                                            // the single-issue placeholder, while each order is
                                            // appended to the list. Example: two matching orders
                                            // yield one firstSingleIssue and two formatted entries
                                            // in singleIssueData.
                                            if (firstSingleIssue == null) {
                                                firstSingleIssue = String.format(firstSingleIssueFormat, pdfDocument.getName(), dateFormatter.format(pdfDocument.getReleaseDate()));
                                            }
                                            singleIssueData.append(String.format(singleIssueFormat, pdfDocument.getName(), dateFormatter.format(pdfDocument.getReleaseDate())));
                                        }
                                    }
                                }

                                // Each placeholder is replaced with a literal, non-regex
                                // String.replace over the whole template. The singular
                                // {{COUPON_SINGLE_ISSUE}} ends in E}} where the plural has ES}},
                                // so neither matches inside the other and the order of those two
                                // replacements does not matter.
                                String htmlData = htmlResult.getResult();
                                if (couponDays != null) {
                                    htmlData = htmlData.replace("{{COUPON_DAYS}}", couponDays);
                                } else {
                                    htmlData = htmlData.replace("{{COUPON_DAYS}}", "");
                                }
                                if (aboStartDate == null) {
                                    htmlData = htmlData.replace("{{COUPON_ABO_START_DATE}}", "");
                                } else {
                                    htmlData = htmlData.replace("{{COUPON_ABO_START_DATE}}", aboStartDate);
                                }
                                if (aboEndDate == null) {
                                    htmlData = htmlData.replace("{{COUPON_ABO_END_DATE}}", "");
                                } else {
                                    htmlData = htmlData.replace("{{COUPON_ABO_END_DATE}}", aboEndDate);
                                }
                                if (firstPdfPlace == null) {
                                    htmlData = htmlData.replace("{{COUPON_PDF_PLACE}}", "");
                                } else {
                                    htmlData = htmlData.replace("{{COUPON_PDF_PLACE}}", firstPdfPlace);
                                }
                                if (firstSingleIssue == null) {
                                    htmlData = htmlData.replace("{{COUPON_SINGLE_ISSUE}}", "");
                                } else {
                                    htmlData = htmlData.replace("{{COUPON_SINGLE_ISSUE}}", firstSingleIssue);
                                }
                                htmlData = htmlData.replace("{{COUPON_SINGLE_ISSUES}}", singleIssueData.toString());
                                htmlData = htmlData.replace("{{COUPON_PDF_PLACES}}", pdfPlaceData.toString());

                                // The page goes to index.html in the message directory, the same
                                // path getIndexUrl checks, so once this write completes the
                                // message resolves to the local file.
                                File messageDir = message.getMessageDir();
                                if (!messageDir.isDirectory()) {
                                    messageDir.mkdirs();
                                }
                                File file = new File(messageDir, "index.html");
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                out = new FileOutputStream(file);

                                // Written as UTF-8. Closing the writer also closes out, so the
                                // close in finally has nothing left to do.
                                PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
                                writer.print(htmlData);
                                writer.flush();
                                writer.close();

                                // Marking the type HTML makes getIndexUrl treat this message as a
                                // page.
                                message.setType("HTML");
                                return true;
                            } else {
                                return deliver(message, true);
                            }
                        } else {
                            return deliver(message, true);
                        }
                    } else {
                        return deliver(message, false);
                    }
                } else {
                    return deliver(message, true);
                }
            } catch (Throwable e) {
                return deliver(message, true);
            } finally {
                // Throwables from this close are ignored, including the one raised when out was
                // never opened.
                try {
                    out.close();
                } catch (Throwable ign) {
                }
            }
        } else {
            return deliver(message, true);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only the successful write path returns true, since deliver always returns false.
        if (result) {
            try {
                App.getInstance().getActivity().layoutShowNewInappMessages(null);
            } catch (Throwable t) {
                // failed
            }
        }
    }

    /**
     * Passes the message to InappMessageManager2 for normal processing when it is non-null and
     * process is true. It always returns false so callers can return its value directly as a
     * failed task result.
     */
    protected boolean deliver(InappMessage message, boolean process) {
        if (message != null && process) {
            InappMessageManager2.getInstance().processMessage(null, message);
        }
        return false;
    }
}
