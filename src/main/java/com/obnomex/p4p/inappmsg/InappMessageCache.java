/*
 * Keeps a bounded, encrypted on-disk list of in-app messages ordered by descending id. The list
 * lives in memory. load replaces it from block 1 of the BlockFileStore, and save writes it back
 * there as a count followed by each message's own serialized form. The two must therefore stay in
 * step with InappMessage's stream constructor and writeToStream. Adding past capacity evicts the
 * lowest-id messages and deletes their directories, and the query methods filter by confirmed and
 * synced state.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.BlockFileStore;
import com.obnomex.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InappMessageCache extends BlockFileStore {
    /**
     * Higher ids sort first; for example, ids 3, 9, 5 become 9, 5, 3.
     */
    static final Comparator<InappMessage> PRIORITY_ORDER = new Comparator<InappMessage>(){
        @Override
        public int compare(InappMessage lhs, InappMessage rhs) {
            return rhs.getId() - lhs.getId();
        }
    };

    private final int capacity;
    private List<InappMessage> messages = new ArrayList<InappMessage>();

    InappMessageCache(String path,byte[] key,int capacity) {
        super(path, key);
        setEncrypted(true);
        this.capacity = capacity;
    }

    /**
     * The lowest id counts as lowest priority, and the contents of its message directory are
     * deleted along with the entry. Does nothing on an empty list.
     */
    private void removeLowestPriority(){
        InappMessage lowest = null;
        for (InappMessage iter : messages){
            if (lowest == null || lowest.getId() > iter.getId()){
                lowest = iter;
            }
        }
        if (lowest != null){
            messages.remove(lowest);
            // remove contents
            FileUtils.deleteContents(lowest.getMessageDir(),true);
        }
    }

    void add(InappMessage msg){
        // Evicts until one slot is free: with capacity 3 and 3 stored, one message goes. No
        // duplicate check is made before adding.
        while (messages.size() + 1 > capacity){
            removeLowestPriority();
        }
        messages.add(msg);
        Collections.sort(messages,PRIORITY_ORDER);
    }

    boolean contains(InappMessage msg){
        return (messages.contains(msg));
    }

    @Override
    public synchronized boolean load() {
        // The list is cleared first, so a failed load leaves it empty rather than holding stale
        // entries.
        messages.clear();
        if (!super.load()){
            return false;
        }

        try {
            // A missing block means nothing has been saved yet, and it loads as an empty list.
            byte[] contents = getBlock(1);
            if (contents != null){
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(contents));

                final int len = dis.readInt();
                for (int i=0;i<len;i++){
                    InappMessage msg = new InappMessage(dis);
                    messages.add(msg);
                }
            }
            Collections.sort(messages,PRIORITY_ORDER);
            return true;
        } catch (Throwable e){
            return false;
        }
    }

    /**
     * Moves a message with a positive resend interval to the end of the list, replacing the stored
     * entry with the passed instance. That position lasts until the next add or load re-sorts the
     * list. Returns false if the message is absent or its interval is 0 or less.
     */
    boolean bump(InappMessage message){
        final int ix = messages.indexOf(message);
        if (ix<0){
            return false;
        }
        int hrs = messages.get(ix).getResendAfterHours();
        if (hrs>0){
            messages.remove(ix);
            messages.add(message);
            return true;
        }
        return false;
    }


    @Override
    public synchronized boolean save() {
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Messages are written in the current list order, so a bumped message is saved at the
            // end.
            dos.writeInt(messages.size());

            for (InappMessage iter : messages){
                iter.writeToStream(dos);
            }

            putBlock(1,baos.toByteArray());
            return super.save();
        } catch (Throwable e){
            return false;
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter the cache.
     */
    List<InappMessage> getAll(){
        return messages;
    }

    /**
     * Collects the messages not yet confirmed.
     */
    List<InappMessage> getNotShown(){
        List<InappMessage> out = new ArrayList<InappMessage>();
        for (InappMessage iter : messages){
            if (!iter.isConfirmed()) {
                out.add(iter);
            }
        }
        return out;
    }

    /**
     * Collects the messages that are confirmed but not yet synced.
     */
    List<InappMessage> getShownNotDismissed(){
        List<InappMessage> out = new ArrayList<InappMessage>();
        for (InappMessage iter : messages){
            if (iter.isConfirmed() && !iter.isSynced()) {
                out.add(iter);
            }
        }
        return out;
    }
}
