package com.obnomex.p4p.messaging;

/**
 * A push-related message in PushMessageManager's queue. It is delivered once isDone() is true; an
 * unconfirmed delivery is queued again while isPrepared() allows another attempt.
 */
public abstract class PendingPush {
    protected static final int MAX_ATTEMPTS = 5;

    protected int attempts = 0;

    public abstract boolean isDone();

    public abstract boolean isConfirmed();

    /**
     * Counts the failed delivery; true while fewer than MAX_ATTEMPTS have failed.
     */
    public boolean isPrepared() {
        return ++attempts < MAX_ATTEMPTS;
    }
}
