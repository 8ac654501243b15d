/*
 * Wraps one InappMessageCache together with the fetch and send URLs, and starts the tasks that
 * talk to them. The cache is created with the given directory, key and capacity, and it is loaded
 * at once only when preload is true. Each send or fetch call creates a fresh task that shares the
 * cache and the caller's listener.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

class InappMessageManager {
    private InappMessageCache store;
    private String fetchUrl;
    private String sendUrl;

    InappMessageManager(String directory, byte[] cryptkey, String fetchMessagesUrl, String sendMessageUrl, boolean preload, int capacity) {
        store = new InappMessageCache(directory, cryptkey, capacity);
        if (preload) {
            store.load();
        }

        fetchUrl = fetchMessagesUrl;
        sendUrl = sendMessageUrl;
    }

    List<InappMessage> getMessages() {
        return store.getAll();
    }

    void sendAll(InappMessageListener listener, String applicationId, String udid) {
        // Starts one send task for each message the cache returns as shown and not dismissed, each
        // reusing the resend flag stored in that message's JSON.
        List<InappMessage> shown = store.getShownNotDismissed();
        for (InappMessage msg : shown) {
            InappMessageSendTask task = new InappMessageSendTask(store, listener, msg, sendUrl, msg.shouldResend());
            task.execute(applicationId, udid);
        }
    }

    void sendMessage(InappMessageListener listener, String applicationId, String udid, InappMessage message, boolean shouldResend) {
        // The flag is written into the message JSON before sending, so a later sendAll reuses it.
        message.setResend(shouldResend);
        InappMessageSendTask task = new InappMessageSendTask(store, listener, message, sendUrl, shouldResend);
        task.execute(applicationId, udid);
    }

    void fetchMessages(InappMessageListener listener, String applicationId, String udid, boolean sync) {
        InappMessageFetchTask task = new InappMessageFetchTask(store, listener, fetchUrl);
        if (sync) {
            task.runSync(applicationId, udid);
        } else {
            task.execute(applicationId, udid);
        }
    }

    List<InappMessage> getStoredMessages() {
        return store.getNotShown();
    }
}
