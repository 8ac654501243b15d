/*
 * Opens BaseDialogFragment popups on the back stack and builds MessageFragment popups for hello,
 * update and in-app messages. The layout binder overrides call the message methods in one of two
 * modes: "all" shows the current message regardless, and "new" shows only pending ones. Every path
 * first requires an initialized app state, and each message is marked shown or processed before
 * its popup opens.
 */
package com.obnomex.epaper.base;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.MessageFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.p4p.model.MessageQueue;
import com.branetra.epaper.levz.R;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseActivity extends P4PActivity {

    /**
     * Null is ignored. The transaction goes on the back stack under the tag "bigPopup", so a back
     * press pops the popup, and show commits the transaction itself.
     */
    public void showPopup(BaseDialogFragment fragment) {
        if (fragment != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.addToBackStack(null);
            fragment.show(fm, "bigPopup");
        }
    }

    /*
    Shows the hello message
     */
    public void showHelloMessages(boolean showNewMessages) {
        MessageQueue msgQueue;

        AppState state = App.getInstance().getState();
        if ((state != null && state.isInitialized())) {

            msgQueue = App.getInstance().getState().getConfig().getHelloMessages();

            if (msgQueue != null &&   // make sure messages queue is initialized
                    (!showNewMessages || msgQueue.hasNewHello())) { // make sure there is a pending hello message if only new ones should be displayed

                // markHelloShown runs before the emptiness check, so it is called even when no
                // popup follows.
                String msg = msgQueue.getHelloMessage();
                msgQueue.markHelloShown();
                if (msg != null && msg.length() > 0) {
                    MessageFragment helloMsgFrag = MessageFragment.newInstance(getResources().getString(R.string.hello_message_settings_button), null, msg, null);
                    showPopup(helloMsgFrag);
                }
            }
        }
    }


    /**
     * Mirrors showHelloMessages for the update message: hasNewUpdate gates the new-only mode,
     * markUpdateShown runs whenever that gate passes, and an empty text opens nothing.
     */
    public void showUpdateMessages(boolean showNewMessages) {
        MessageQueue msgQueue;

        AppState state = App.getInstance().getState();
        if ((state != null && state.isInitialized())) {

            msgQueue = App.getInstance().getState().getConfig().getHelloMessages();

            if (msgQueue != null &&   // make sure messages queue is initialized
                    (!showNewMessages || msgQueue.hasNewUpdate())) {    // make sure there is a pending update message if only new ones should be displayed

                String msg = msgQueue.getUpdateMessage();
                msgQueue.markUpdateShown();
                if (msg != null && msg.length() > 0) {
                    MessageFragment helloMsgFrag = MessageFragment.newInstance(getResources().getString(R.string.update_message), null, msg, null);
                    showPopup(helloMsgFrag);
                }
            }
        }

    }

    /*
     * Button and View Binders
     */

    @Override
    public void layoutShowAllHelloMessages(View view) {
        // Hello and update each open their own popup, so up to two popups can be opened in turn.
        showHelloMessages(false);
        showUpdateMessages(false);
    }

    @Override
    public void layoutShowAllInappMessages(View view) {
        String htmlText = null;
        String msg = null;
        AppState state = App.getInstance().getState();
        if (state != null && state.isInitialized()) {
            ArrayList<InappMessage> msgs = (ArrayList<InappMessage>) InappMessageManager2.getInstance().getMessages();
            if (msgs != null && msgs.size() > 0) {
                // Only the first message is shown. HTML messages pass their index URL, or their
                // text when the URL is null, as the fourth argument of newInstance. PLAIN messages
                // pass their text as the second argument, and any other type opens a popup with
                // both left null.
                InappMessage curMsg = msgs.get(0);
                InappMessageManager2.getInstance().processMessage(null, curMsg);
                if (curMsg.getType().equals("HTML")) {
                    htmlText = curMsg.getIndexUrl();
                    if (htmlText == null) {
                        htmlText = curMsg.getText();
                    }
                } else if (curMsg.getType().equals("PLAIN")) {
                    msg = curMsg.getText();
                }

                // show message fragment
                MessageFragment helloMsgFrag = MessageFragment.newInstance(getResources().getString(R.string.menu_inappmessage_button), msg, null, htmlText);
                showPopup(helloMsgFrag);
            }
        }
    }

    @Override
    public void layoutShowNewHelloMessages(View view) {
        showHelloMessages(true);
        showUpdateMessages(true);
    }

    @Override
    public void layoutShowNewInappMessages(View view) {
        String htmlText = null;
        String msg = null;
        AppState state = App.getInstance().getState();
        if (state != null && state.isInitialized()) {

            // Works from the cached messages instead of getMessages and drops every COUPON entry
            // from that list, then shows the first remaining one the same way as
            // layoutShowAllInappMessages.
            ArrayList<InappMessage> msgs = (ArrayList<InappMessage>) InappMessageManager2.getInstance().getCachedMessages();

            // filter coupons
            Iterator<InappMessage> it = msgs.iterator();
            while (it.hasNext()) {
                InappMessage msg2 = it.next();
                if (msg2.getType().equals("COUPON")) {
                    it.remove();
                }
            }

            if (msgs.size() > 0) {
                InappMessage curMsg = msgs.get(0);
                InappMessageManager2.getInstance().processMessage(null, curMsg);
                if (curMsg.getType().equals("HTML")) {
                    htmlText = curMsg.getIndexUrl();
                    if (htmlText == null) {
                        htmlText = curMsg.getText();
                    }
                } else if (curMsg.getType().equals("PLAIN")) {
                    msg = curMsg.getText();
                }

                // show message fragment
                MessageFragment helloMsgFrag = MessageFragment.newInstance(getResources().getString(R.string.menu_inappmessage_button), msg, null, htmlText);
                showPopup(helloMsgFrag);
            }
        }
    }
}
