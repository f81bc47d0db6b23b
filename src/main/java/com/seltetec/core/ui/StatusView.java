/*
 * Rotates a set of status texts, keyed by id, in a TextView, switching every updateInterval ms.
 * When the set empties it can show one final text for finalInterval ms before hiding itself. The
 * public methods change the map, rebuild messageList and call showNextMessage. At most one delayed
 * callback is pending at a time, and each callback calls showNextMessage again, which keeps the
 * loop going until no text remains. new Handler() binds to the calling thread's Looper, so calls
 * must come from such a thread.
 */
package com.seltetec.core.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class StatusView extends TextView {

    public int updateInterval = 2500;
    private String finalMessage;
    private HashMap<Integer, String> statusMessages = new HashMap<Integer, String>(4);
    private String[] messageList = new String[0];
    private int messageIndex;
    private int finalInterval = 4000;
    private Handler scheduleHandler;

    public StatusView(Context context) {
        super(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * scheduleHandler stays non-null while a callback is pending, so repeated calls never stack
     * timers. An empty list means a final text is showing, so the longer finalInterval is used.
     */
    private void scheduleUpdate() {
        if (scheduleHandler == null) {
            scheduleHandler = new Handler();
            scheduleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This is cleared before showNextMessage so that call can schedule the next
                    // tick.
                    scheduleHandler = null;
                    showNextMessage();
                }
            }, messageList.length == 0 ? finalInterval : updateInterval);
        }
    }

    private void updateMessageList() {
        // HashMap value order is not insertion order, so the rotation order may differ from the
        // order of updateStatus calls.
        messageList = statusMessages.values().toArray(new String[statusMessages.size()]);
        // This clamps the index to the new size: index 2 with 2 entries becomes 1. An empty list
        // gives -1, which the pre-increment in nextMessage turns back into 0.
        messageIndex = Math.min(messageIndex, messageList.length - 1);
    }

    private String nextMessage() {
        // The index is pre-incremented and wrapped, so with 3 entries index 2 goes to 0. The
        // caller must ensure the list is not empty.
        return messageList[messageIndex = (++messageIndex) % messageList.length];
    }

    private void showNextMessage() {
        if (messageList.length > 0) {
            setText(nextMessage());
        } else {
            if (finalMessage == null) {
                setVisibility(View.INVISIBLE);
                return;
            }
            else {
                setText(finalMessage);
                finalMessage = null;
            }
        }
        scheduleUpdate();
        setVisibility(View.VISIBLE);
    }

    public void showFinal(String message) {
        finalMessage = message;
        showNextMessage();
    }

    /**
     * Hides the view on the spot, because both the list and finalMessage are now empty.
     */
    public void clearStatus() {
        finalMessage = null;
        statusMessages.clear();
        updateMessageList();
        showNextMessage();
    }

    public void hideStatus(int id) {
        statusMessages.remove(id);
        updateMessageList();
        showNextMessage();
    }

    /**
     * Shows the new text at once without moving messageIndex. Reusing an id replaces that entry's
     * text.
     */
    public void updateStatus(int id, String message) {
        statusMessages.put(id, message);
        updateMessageList();
        setVisibility(View.VISIBLE);
        setText(message);
        scheduleUpdate();
    }
}
