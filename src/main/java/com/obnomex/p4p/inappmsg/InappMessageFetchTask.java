/*
 * Fetches the current in-app messages for an application and device id, stores them in the
 * InappMessageCache and reports them to a listener. doInBackground posts the two ids to the fetch
 * URL and expects a JSON array whose first object has a status and a messages list. It turns each
 * entry into an InappMessage, adds or bumps it in the cache, saves once, and then downloads the
 * pages of HTML messages on the same thread. onPostExecute passes the messages and the success
 * flag on, and runSync runs both steps on the caller's thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InappMessageFetchTask extends AsyncTask<String, Void, InappMessageFetchTask.FetchResult> {
    private InappMessageCache manager;
    private InappMessageListener listener;
    private String url;

    InappMessageFetchTask(InappMessageCache manager, InappMessageListener listener, String url) {
        this.manager = manager;
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected FetchResult doInBackground(String... params) {
        final FetchResult result = new FetchResult();
        try {
            HashMap<String, String> args = new HashMap<String, String>();
            // params must hold the application id first and the udid second; fewer entries throw,
            // which ends as a general error.
            args.put("applicationId", params[0]);
            args.put("udid", params[1]);

            HttpClient.Response<String> ret = HttpClient.fetch(InappMessageManager2.createRequestClient(), url, args);

            if (!ret.isOk()) {
                result.setSuccess(false);
                result.setError("NETWORK_PROBLEM");
            } else {
                // Only the first object of the returned array is read, and its status is compared
                // ignoring case.
                JSONObject obj = new JSONArray(ret.getResult()).getJSONObject(0);
                if (obj.getString("status").equalsIgnoreCase("ok")) {
                    JSONArray arr = (obj.getJSONArray("messages"));
                    List<InappMessage> messageList = new ArrayList<InappMessage>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject element = arr.getJSONObject(i);
                        // Each entry needs id, msg, format and type. A single missing field
                        // throws, which aborts the whole batch before anything is cached.
                        int id = element.getInt("id");
                        String msgText = element.getString("msg");
                        String format = element.getString("format");
                        String type = element.getString("type");

                        messageList.add(new InappMessage(id, msgText, format, type, element));
                    }
                    result.setMessages(messageList);

                    // Messages already in the cache are bumped instead of added again, which
                    // relies on id-based equality; save runs once after the whole list.
                    for (InappMessage message : messageList) {
                        if (manager.contains(message)) {
                            manager.bump(message);
                        } else {
                            manager.add(message);
                        }
                    }
                    manager.save();

                    // Downloads run synchronously here, so every page has been attempted before
                    // the listener is told. For HTML messages the msg text is the page URL.
                    for (InappMessage message : messageList) {
                        if (message.getType().equals("HTML")) {
                            new InappMessageDownloadThread(message).startDownload(false);
                        }
                    }
                } else {
                    result.setError(obj.getString("error"));
                    result.setSuccess(false);
                }
            }

        } catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (listener != null) {
            listener.onMessagesLoaded(result.getMessages(), result.isSuccess());
        }
    }

    /**
     * Runs both phases on the calling thread without AsyncTask scheduling; the caller blocks
     * during the network request and the downloads.
     */
    void runSync(String applicationId, String udid) {
        FetchResult result = doInBackground(new String[]{applicationId, udid});
        onPostExecute(result);
    }

    class FetchResult {
        private boolean success;
        private List<InappMessage> messages;

        List<InappMessage> getMessages() {
            return messages;
        }

        void setError(String string) {
        }

        void setMessages(List<InappMessage> list) {
            messages = list;
        }

        void setSuccess(boolean b) {
            success = b;
        }

        boolean isSuccess() {
            return success;
        }
    }
}
