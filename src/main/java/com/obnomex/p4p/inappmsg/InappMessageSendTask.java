/*
 * Reports one in-app message to the send URL with the application id, udid, message id and an
 * optional resend flag. It then records the outcome on the message and saves the message in the
 * InappMessageCache. The listener receives the message and a flag that is true when the send did
 * not succeed.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class InappMessageSendTask extends AsyncTask<String, Void, InappMessageSendTask.SendResult> {
    private InappMessageCache manager;
    private InappMessageListener listener;
    private String url;
    private InappMessage message;
    private boolean resend = false;

    InappMessageSendTask(InappMessageCache manager, InappMessageListener listener, InappMessage message, String url, boolean shouldResend) {
        this.manager = manager;
        this.listener = listener;
        this.url = url;
        this.message = message;
        resend = shouldResend;
    }

    @Override
    protected SendResult doInBackground(String... params) {
        final SendResult result = new SendResult();
        try {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("applicationId", params[0]);
            args.put("udid", params[1]);
            args.put("msgId", "" + message.getId());
            if (resend) {
                // The resend parameter is sent only when the flag is set, with the value "1".
                args.put("resend", "1");
            }
            App.getInstance().getDataComponent().putDefaultParams(args);

            HttpClient.Response<String> ret = HttpClient.fetch(InappMessageManager2.createRequestClient(), url, args);
            if (!ret.isOk()) {
                result.setSuccess(false);
                result.setError("NETWORK_PROBLEM");
                // A network failure still marks the message confirmed but unsynced, whereas any
                // parsed response marks it synced whatever its status.
                message.setConfirmed(true);
                message.setSynced(false);
            } else {
                JSONObject obj = new JSONArray(ret.getResult()).getJSONObject(0);
                message.setConfirmed(true);
                message.setSynced(true);
                if (obj.getString("status").equalsIgnoreCase("ok")) {
                    result.setSuccess(true);

                } else {
                    result.setError(obj.getString("error"));
                    result.setSuccess(false);
                }
            }

            // A message not yet cached is added here, so sending also registers it. The cache is
            // saved on both response paths, but not when an exception occurs earlier.
            if (!manager.contains(message)) {
                manager.add(message);
            }
            manager.save();
        } catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }
        return result;
    }

    @Override
    protected void onPostExecute(SendResult result) {
        if (listener != null) {
            // The boolean passed is the inverse of success, so it is true after a failure.
            listener.onMessageResult(message, !result.isSuccess());
        }
    }

    class SendResult {
        private boolean success;

        void setError(String string) {
        }

        void setSuccess(boolean b) {
            success = b;
        }

        boolean isSuccess() {
            return success;
        }
    }
}
