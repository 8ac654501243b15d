/*
 * Holds one push tracking id waiting to be confirmed to the messaging server. isReadyToSend
 * collects the server URL, app id and device key and checks network and app state; isConfirmed
 * then sends them with the id to the confirm endpoint. While tracking is opted out, both methods
 * return true without any request. Equality rests on trackId alone.
 */
package com.obnomex.p4p.messaging;

import android.text.TextUtils;

import app.analytics.TrackingManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.HttpClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushReceipt extends PendingPush {

    protected String trackId;
    protected String baseUrl;
    protected String applicationId;
    protected String udid;

    public PushReceipt(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public boolean isReadyToSend() {
        // While isOptedOut() returns true, the receipt counts as done and confirmed without any
        // network call.
        if (TrackingManager.getInstance().isOptedOut()) {
            return true;
        }

        try {
            // These fields are filled here and read by isConfirmed, so isReadyToSend must run first.
            baseUrl = PushMessageManager.getInstance().getServerUrl();
            applicationId = App.getInstance().getState().getConfig().getAppId();
            udid = DeviceIdentity.getInstance().getDeviceKey();

            AppState appState = App.getInstance().getState();
            // Ready only with network available, an enabled app state and all three values
            // non-empty; an exception counts as not ready.
            return DeviceIdentity.isNetworkAvailable() && appState != null && !appState.isDisabled()
                    && !TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(applicationId)
                    && !TextUtils.isEmpty(udid);

        } catch (Throwable x) {
            x.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isConfirmed() {
        if (TrackingManager.getInstance().isOptedOut()) {
            return true;
        }

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("applicationId", applicationId);
            params.put("udid", udid);
            params.put("trackId", trackId);

            // Sends the three values to the confirm endpoint under the server URL.
            final String url = baseUrl + "/msg/pushmsg/confirm";
            final HttpClient.Response<String> resp = HttpClient.fetch(HttpClient.createClient(), url, params);

            if (resp.isOk()) {
                String body = resp.getResult();
                // The body must be a JSON array whose first object has a status. Both OK and ERROR
                // count as confirmed, so a rejected receipt is not retried; any other status, a
                // non-OK response or a parse failure returns false, and DeliveryTask may
                // re-enqueue it.
                JSONArray jsArr = new JSONArray(body);
                JSONObject obj = jsArr.getJSONObject(0);
                String status = obj.getString("status");

                if (status.equalsIgnoreCase("OK")) return true;
                else if (status.equalsIgnoreCase("ERROR")) return true;
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only objects whose runtime class is exactly PushReceipt can be equal to this one.
        if (o == null || PushReceipt.class != o.getClass()) return false;

        PushReceipt that = (PushReceipt) o;
        return trackId != null ? trackId.equals(that.trackId) : that.trackId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal trackIds give equal hashes, and a null id hashes to 0.
        return trackId != null ? trackId.hashCode() : 0;
    }
}
