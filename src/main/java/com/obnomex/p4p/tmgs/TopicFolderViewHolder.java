/*
 * Holds one row of the topic strip and handles its taps. A tap on a topic flips its active flag,
 * updates the row's activated state and posts "EV_TOPIC_FOLDERS_STATE_CHANGED" with the topic,
 * unless the host is offline. A tap on the add row clears the host's search text. A long press on
 * a topic opens a delete-confirmation popup, reusing one found by tag, and passes it the topic id.
 * The popup is placed full-width under the row or centered under it, depending on the smartphone
 * layout flag.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.BoolResources;
import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.events.EventBus;

class TopicFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

    protected TopicFolderAdapter adapter;
    protected View rootView;
    protected SearchPhrase topic;
    protected TextView textView;
    protected int maxChars;

    public TopicFolderViewHolder(View v, int layoutRes, TopicFolderAdapter adapter){
        super(v);
        rootView = v;
        this.adapter = adapter;
        // Only topic rows have a text view; add rows leave textView null, which bind checks.
        if(layoutRes== LayoutResources.p4p_tmgs_topic_item){
            textView = (TextView) v.findViewById(IdResources.tmgs_topic_item_text);
        }
        v.setOnClickListener(TopicFolderViewHolder.this);
        v.setOnLongClickListener(TopicFolderViewHolder.this);

        // Read once per holder, so a changed limit applies only to holders created afterwards.
        maxChars = TmgsManager.getInstance().getHost().getMaxTopicTitleLength();
    }

    public void bind(SearchPhrase newContent){
        topic = newContent;
        String title = topic.getCleanPhraseText();
        // Longer titles are cut and get "..." appended; with maxChars 10, a 14-character title
        // shows its first 10 characters plus "...".
        if(title.length()>maxChars){
            title = title.substring(0,maxChars)+"...";
        }
        if(textView!=null)textView.setText(title);
        // Mirrors the topic's active flag on the row view.
        rootView.setActivated(topic.isActive());
    }

    @Override
    public void onClick(View v) {
        if(v==itemView){
            if(getItemViewType() == LayoutResources.p4p_tmgs_topic_item){//click on existing topic to switch its active state
                // While offline, taps on topics are ignored and the active state stays as it was.
                if(TmgsManager.getInstance().getHost().isOffline()) return;
                //toggle active state:
                boolean isActive = topic.isActive();
                // The row is updated here directly; the posted event makes TopicMonitorFragment
                // send a new monitor request with the changed active set.
                itemView.setActivated(!isActive);
                topic.setActive(!isActive);//toggle
                EventBus.post("EV_TOPIC_FOLDERS_STATE_CHANGED",topic);
            }
            else if(getItemViewType()==LayoutResources.p4p_tmgs_topic_add_item) { // go back to search
                TmgsManager.getInstance().getHost().setSearchText(null);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(v==itemView){
            if(getItemViewType()==LayoutResources.p4p_tmgs_topic_item){
                FragmentManager fm = adapter.host.getChildFragmentManager();
                // An existing popup with this tag is reused and receives fresh arguments.
                TMGSDeleteTopicConfirmFragment f = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
                if(f==null){
                    f = new TMGSDeleteTopicConfirmFragment();
                }
                Bundle data = new Bundle();
                // The popup identifies the topic to delete by this id.
                data.putString("DELETED_TOPIC_GS_ID",topic.getId());
                f.setArguments(data);

                f.setGravity(Gravity.TOP | Gravity.LEFT);

                Rect visibleRect = new Rect();
                Rect availDisplayRect = new Rect();
                rootView.getGlobalVisibleRect(visibleRect);
                rootView.getWindowVisibleDisplayFrame(availDisplayRect);

                int wid = 0;
                boolean smartphoneLargeLayout = adapter.host.getResources().getBoolean(BoolResources.tmgs_smartphone_layout);
                if(smartphoneLargeLayout){
                    //on phone use the full display width
                    f.setPositionY(visibleRect.bottom,rootView);
                    // Smartphone layout: the popup starts at the left edge, directly under the
                    // row's visible bottom.
                    f.setPositionX(0,rootView);

                    wid = availDisplayRect.width(); //exactly the width of the display
                }
                else{
                    // Other layouts: the popup is raised by popupYOffset from the row's bottom.
                    f.setPositionY(visibleRect.bottom-adapter.popupYOffset,rootView);
                    //center X according to the item
                    Rect rect = new Rect();
                    rootView.getGlobalVisibleRect(rect);
                    // Centers the popup on the row; with the row's left at 300, display left 0,
                    // popupWidth 400 and measured width 200, x = 300 - 200 + 100 = 200, so both
                    // centers lie at 400.
                    f.setPositionX(rect.left-availDisplayRect.left-(adapter.popupWidth>>1)+(rootView.getMeasuredWidth()>>1),rootView);

                    wid = adapter.popupWidth;
                }
                f.setWidth(wid);
                f.show(fm,"TMGSDeleteTopicConfirmFragment");
                return true;
            }
        }
        // Only a topic's long click is consumed; on other items the click still follows.
        return false;
    }
}
