/*
 * Callbacks for fetched message lists and for the outcome of sending one message.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

public interface InappMessageListener {
    void onMessagesLoaded(List<InappMessage> messages, boolean success);

    void onMessageResult(InappMessage message, boolean b);
}
