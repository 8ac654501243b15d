package com.obnomex.p4p.messaging;

/**
 * A push-related message in PushMessageManager's queue. It is delivered once isReadyToSend() is true; an
 * unconfirmed delivery is queued again while retryAllowed() allows another attempt.
 */
public abstract class PendingPush {
    protected static final int MAX_ATTEMPTS = 5;

    protected int attempts = 0;

    public abstract boolean isReadyToSend();

    public abstract boolean isConfirmed();

    /**
     * Counts the failed delivery; true while fewer than MAX_ATTEMPTS have failed.
     */
    public boolean retryAllowed() {
        return ++attempts < MAX_ATTEMPTS;
    }
}
