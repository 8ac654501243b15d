/*
 * Queues pending push items, such as receipts for opened notifications, and drains the queue on a
 * shared scheduler at most every 2 seconds. handleIntent turns a notification intent into a
 * PushReceipt. Each drain swaps out the queue, hands each item that reports ready to a
 * DeliveryTask and re-enqueues the rest, and a DeliveryTask re-enqueues an unconfirmed item while
 * its retry rule allows. The queue, lastDispatch and drainScheduled are changed under the
 * manager's lock, since callers and scheduler threads share them. Separately, InAppRequest fetches
 * or posts the device's channel flags and passes the parsed JSON reply to a weakly held listener
 * when the request's EventBus completion arrives.
 */
package com.obnomex.p4p.messaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.ui.LoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager implements EventReceiver {

    private static PushMessageManager instance;

    /**
     * Time of the last immediate drain or the planned time of the delayed one; enqueue measures
     * the 2-second spacing from it.
     */
    protected long lastDispatch = 0;

    /**
     * True while a delayed drain is waiting to run. Accessed under this object's lock.
     */
    protected boolean drainScheduled = false;

    /**
     * Stores tracking codes to avoid duplicate calls sent to the server
     */
    protected HashSet<String> seenTrackIds = new HashSet<String>();

    /**
     * Runs both drains and deliveries, and comes from App.getSecondaryExecutor.
     */
    protected ScheduledExecutorService scheduler;

    /**
     * Used as a stack via push, and a drain takes items with pollFirst, so the newest item is
     * handled first.
     */
    protected Deque<PendingPush> pending;

    /**
     * Latest in-app request; replaced by each startInAppRequest and cleared when starting it
     * fails.
     */
    protected InAppRequest inAppRequest = null;

    protected PushMessageManager() {
        this.scheduler = App.getSecondaryExecutor();
        this.pending = new ArrayDeque<PendingPush>();
        // The init event triggers one immediate drain in onEvent.
        EventBus.register("evAppInitDone", this);
    }

    private synchronized Deque<PendingPush> drainPending(boolean keepcopy) {
        // Hands the whole deque to the caller; with keepcopy true a fresh deque takes its place,
        // so items enqueued during processing wait for the next drain. Clearing drainScheduled
        // lets the next enqueue schedule another delayed drain.
        Deque<PendingPush> ret = pending;
        drainScheduled = false;
        if (keepcopy) {
            pending = new ArrayDeque<PendingPush>();
        }
        return ret;
    }

    public static PushMessageManager getInstance() {
        // Created lazily on first use; the constructor registers the EventBus receiver.
        if (instance == null) {
            instance = new PushMessageManager();
        }
        return instance;
    }

    public String getServerUrl() {
        try {
            // Any exception along this chain yields null.
            return App.getInstance().getState().getConfig().getMessagingUrl();
        } catch (Throwable x) {
            return null;
        }
    }

    /*- InApp Processing -*/

    /**
     * Requests the channel flags from the server.
     */
    public void startInAppRequest(InAppListener inAppListener, LoadingListener guiCallback) {
        if ((inAppListener == null) || (guiCallback == null)) {
            throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        }

        //- Fetch the current flag
        this.inAppRequest = new InAppRequest(inAppListener, guiCallback);
        try {
            this.inAppRequest.fetchChannels();
            // Called only once the request was enqueued without error.
            guiCallback.onLoadingStarted();
        } catch (Throwable x) {
            //- Request could not be started, notify the listener right away
            this.inAppRequest.notifyListener();
            // The listener saw a request with no response, so getInAppFlag returned -1 and
            // isStatusOk false.
            this.inAppRequest = null;
        }
    }

    /**
     * Queues a pending push message and schedules a drain of the queue at most every 2 seconds.
     */
    protected synchronized void enqueue(PendingPush msgs) {
        this.pending.push(msgs);
        // A drain is scheduled at most once per 2000 ms, and the first enqueue always schedules
        // one since lastDispatch starts at 0. For example, enqueues at 0, 1500 and 1800 ms
        // schedule drains at 0 and 2000, so the 1500 and 1800 ones wait for the later drain.
        long now = App.getInstance().getCurrentTimeMillis();
        if ((now - lastDispatch) > 2000) { //- 2s
            this.lastDispatch = now;
            scheduler.execute(new QueueDrainer());
        } else if (!drainScheduled) {
            drainScheduled = true;
            // Example: a last drain at 1000 and an enqueue at 1500 give a delay of 1500 and move
            // lastDispatch to 3000, so an enqueue at 2500 neither drains nor schedules.
            long delay = lastDispatch + 2000 - now;
            this.lastDispatch = lastDispatch + 2000;
            scheduler.schedule(new QueueDrainer(), delay, TimeUnit.MILLISECONDS);
        }
    }

    public boolean handleIntent(Activity activity, Intent intent) {
        if (intent == null) return false;
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return false;
            // The extra named acction holds a JSON string whose optional trackId identifies the
            // push.
            String acction = bundle.getString("acction");
            if (acction == null) return false;

            JSONObject jsObj = new JSONObject(acction);
            String trackId = jsObj.optString("trackId", null);

            // seenTrackIds keeps each id only in this instance's memory, so one receipt is queued
            // per id; a repeated id still returns true.
            if ((trackId != null) && !this.seenTrackIds.contains(trackId)) {
                this.seenTrackIds.add(trackId);
                this.enqueue(new PushReceipt(trackId));
            }
            // true once the JSON parsed, whether or not a receipt was queued; false only for a
            // missing intent, extras or acction value, or a parse failure.
            return true;
        } catch (Throwable x) {
        }

        return false;
    }

    @Override
    public boolean onEvent(String eventName, Object data) {
        if (eventName.equals("evAppInitDone")) {
            // Drains at once without touching lastDispatch or drainScheduled.
            scheduler.execute(new QueueDrainer());
            return true;
        }
        return false;
    }

    protected class QueueDrainer implements Runnable {
        @Override
        public void run() {
            try {
                // Swaps in a fresh deque, so items re-enqueued below land in the new queue and not
                // back in this loop.
                Deque<PendingPush> messages = drainPending(true);
                PendingPush message;
                if (!messages.isEmpty()) {
                    message = messages.pollFirst();
                    do {
                        if (message != null) {
                            if (message.isReadyToSend()) {
                                // isReadyToSend must come before delivery because PushReceipt fills its
                                // request fields there.
                                DeliveryTask task = new DeliveryTask(message);
                                // Delivery runs as its own task on the same scheduler.
                                scheduler.execute(task);
                            } else {
                                //- Was not sent this time, enqueue for the next round
                                enqueue(message);
                            }
                        }
                        if (messages.isEmpty()) {
                            message = null;
                        } else {
                            message = messages.pollFirst();
                        }
                    } while (message != null);
                }
                message = null;
                do {
                    if (message != null) {
                        if (message.isReadyToSend()) {
                            DeliveryTask task = new DeliveryTask(message);
                            scheduler.execute(task);
                        } else {
                            //- Was not sent this time, enqueue for the next round
                            enqueue(message);
                        }
                    }
                    if (messages.isEmpty()) {
                        message = null;
                    } else {
                        message = messages.pollFirst();
                    }
                } while (message != null);

            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    protected class DeliveryTask implements Runnable {

        PendingPush message;

        DeliveryTask(PendingPush message) {
            this.message = message;
        }

        @Override
        public void run() {
            try {
                // An unconfirmed message is queued again only while retryAllowed returns true;
                // otherwise it is dropped.
                if (!message.isConfirmed()) {
                    // retryAllowed belongs to PendingPush; a re-enqueued item goes through
                    // isReadyToSend again on a later drain.
                    if (message.retryAllowed()) {
                        enqueue(message);
                    }
                }

            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    public String getInAppUrl() {
        return getServerUrl() + "/msg/inappmsg/get";
    }

    public String getInAppConfirmUrl() {
        return getServerUrl() + "/msg/inappmsg/confirm";
    }

    public static interface InAppListener {
        public void onInAppResult(InAppRequest request);
    }

    public static class InAppRequest implements EventReceiver {

        /**
         * payload is the body for postChannels, filled through setInAppFlag; response holds the
         * parsed reply of the last successful request.
         */
        protected JSONObject payload;
        protected JSONObject response;

        /**
         * Weak references, so the request does not keep the listener objects reachable; once
         * either is cleared, onEvent runs no callback.
         */
        protected WeakReference<InAppListener> listener;
        protected WeakReference<LoadingListener> guiCallback;

        /**
         * Set on the calling thread and compared in onEvent against each completion event's data.
         */
        protected volatile P4PHttp.HttpCall getRequest;
        protected volatile P4PHttp.HttpCall postRequest;

        protected InAppRequest(InAppListener inAppListener, LoadingListener loadingListener) {
            this.listener = new WeakReference<InAppListener>(inAppListener);
            this.guiCallback = new WeakReference<LoadingListener>(loadingListener);

            //- Register for completion
            EventBus.register("P4PHttp_asyncReqDone", this);

            //- Instance to hold mutable payload
            this.payload = new JSONObject();
        }

        public InAppRequest setInAppFlag(boolean inAppFlag) {
            try {
                // Stores 1 or 0 under inapp; a JSONException is only printed and this request
                // returned anyway.
                this.payload.put("inapp", inAppFlag ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public void postChannels(InAppListener inAppListener, LoadingListener loadingListener) {
            if ((inAppListener == null) || (loadingListener == null))
                throw new IllegalArgumentException("Must provide both interfaces properly implemented!");

            // Params are udid, application_id from AppConfig's custom version, and channels as the
            // payload's JSON text.
            String udid = App.getInstance().getDataComponent().getUdid();
            String applicationId = AppConfig.instance.getCustomVersion();
            String json = this.payload.toString();
            String url = PushMessageManager.getInstance().getServerUrl() + "/channels";

            Map<String, String> params = new HashMap<String, String>();
            params.put("udid", udid);
            params.put("application_id", applicationId);
            params.put("channels", json);

            // Replaces the listeners given at construction, so the POST's result goes to these.
            this.listener = new WeakReference<InAppListener>(inAppListener);
            this.guiCallback = new WeakReference<LoadingListener>(loadingListener);

            final P4PHttp.P4PRequestBuilder builder = App.getInstance().getHttp().post(url);
            builder.addBodyParams(params);
            builder.asString();
            this.postRequest = builder.build();
            // getRequest stays set until this POST completes; onEvent then clears it so
            // isRequestDone checks the POST.
            this.postRequest.enqueue();

            loadingListener.onLoadingStarted();
        }

        public boolean isRequestDone() {
            // Needs a parsed response plus a successful result from whichever request onEvent
            // kept; a set postRequest takes precedence.
            if (this.response == null) return false;

            if (this.postRequest != null) {
                return ((this.postRequest.getResult() != null) &&
                        this.postRequest.getResult().isSuccessful());
            } else {
                return ((this.getRequest != null) && (this.getRequest.getResult() != null)
                        && this.getRequest.getResult().isSuccessful());
            }
        }

        @Override
        public boolean onEvent(String eventName, Object data) {

            // Both weak references must still be live; otherwise no callback runs and the event
            // returns false.
            boolean listenerAlive = (this.listener.get() != null) && (guiCallback.get() != null);
            final LoadingListener guiCallback = this.guiCallback.get();

            // Identity match against this object's own requests; completions of other requests
            // fall through.
            if (listenerAlive && (data == getRequest)) {
                // Clearing the other request makes isRequestDone check this GET.
                this.postRequest = null;
                if (guiCallback != null) guiCallback.onLoadingFinished();
                P4PHttp.HttpResponse resp = getRequest.getResult();

                if (resp.isSuccessful()) {
                    try {
                        this.response = new JSONObject(resp.getBody());
                        this.notifyListenerUpdated();
                        return listenerAlive;
                    } catch (Throwable x) {
                    }
                }
                // A failed request or an unparsable body notifies without updating response, which
                // keeps its earlier value.
                this.notifyListener();
            } else if (listenerAlive && (data == postRequest)) {
                this.getRequest = null;
                if (guiCallback != null) guiCallback.onLoadingFinished();
                P4PHttp.HttpResponse resp = postRequest.getResult();

                if (resp.isSuccessful()) {
                    try {
                        this.response = new JSONObject(resp.getBody());
                        this.notifyListenerUpdated();
                        return listenerAlive;
                    } catch (Throwable x) {
                    }
                }
                this.notifyListener();
            }
            return listenerAlive;
        }

        public boolean isStatusOk() {
            if (isRequestDone()) {
                // A missing status counts as error; the comparison ignores case, so ok also
                // passes.
                String status = response.optString("status", "error");
                return status.equalsIgnoreCase("OK");
            }
            return false;
        }

        /**
         * @return -1 if unknown status. 0 or 1 otherwise
         */
        public int getInAppFlag() {
            if (this.response == null) return -1;
            // Also -1 when inapp is absent or not a number.
            return response.optInt("inapp", -1);
        }

        public void fetchChannels() {
            String udid = App.getInstance().getDataComponent().getUdid();
            // The device's udid goes into the query string as is.
            String url = PushMessageManager.getInstance().getServerUrl() + "/channels?udid=" + udid;
            final P4PHttp.P4PRequestBuilder builder = App.getInstance().getHttp().get(url);
            builder.asString();
            this.getRequest = builder.build();
            // Completion arrives as a P4PHttp_asyncReqDone event, which onEvent matches against
            // this call.
            this.getRequest.enqueue();
        }

        protected void notifyListener() {
            InAppListener l = this.listener.get();
            if (l != null) {
                l.onInAppResult(this);
            }
        }

        protected void notifyListenerUpdated() {
            // Makes the same call as notifyListener; the listener reads the outcome from
            // isStatusOk and getInAppFlag.
            InAppListener l = this.listener.get();
            if (l != null) {
                l.onInAppResult(this);
            }
        }
    }
}
