/*
 * Saves and restores a ListView's scroll state as the index of the first visible item plus the
 * pixel top of its view, and can animate to another position where the platform allows it. The
 * list is held through a weak reference, so every method does nothing once the list has been
 * collected. save should run before restore or smoothScrollToIfPossible, because both first jump
 * to the saved pair.
 */
package com.zenredex.util;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class ListViewPosition {
    private static final String TAG = "ListViewPosition";
    private WeakReference<ListView> listViewRef;
    /**
     * Holds the first visible item index recorded by save, not a count.
     */
    private int lastCount;
    /**
     * Top of the first child in pixels; it is negative when that child is partly scrolled off the
     * top.
     */
    private int yOffset;
    private boolean adjustOffset = true;
    private String tag = TAG;

    public ListViewPosition(ListView listView) {
        listViewRef = new WeakReference<ListView>(listView);
    }
    public ListViewPosition(ListView listView, String tag) {
        listViewRef = new WeakReference<ListView>(listView);
        this.tag = tag;
    }

    public void setAdjustOffset(boolean adjustOffset) {
        this.adjustOffset = adjustOffset;
    }

    public void save() {
        ListView listView = listViewRef.get();
        if (listView != null) {
            // Logs the previous values before they are overwritten.
            Log.i(tag, "lastCount: " + lastCount + ", yOffset: " + yOffset);
            lastCount = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            // An empty list has no child, so the offset falls back to 0.
            yOffset = view == null ? 0 : view.getTop();
            Log.v(tag, "lastCount: " + lastCount + ", yOffset: " + yOffset);
        }
    }

    public void restore() {
        final ListView listView = listViewRef.get();
        if (listView != null) {
            listView.setSelectionFromTop(lastCount, yOffset);
            listView.post(new Runnable() {
                public void run() {
                    if (adjustOffset) {
                    }
                }
            });
        }
    }
    /**
     * This will smoothly scroll to the new position if possible. </br> </br>
     * Caution: do not call this when you are jumping to a far away cell if the
     * cells between are laid out very differently, you will see all of them
     * while they move
     * 
     * @param position
     */
    public void smoothScrollToIfPossible(final int position) {
        try {
            final ListView listView = listViewRef.get();
            if (listView != null) {
                listView.setSelectionFromTop(lastCount, yOffset);
                // Posting defers the scroll until the jump to the saved position has been laid
                // out.
                listView.post(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            listView.smoothScrollToPositionFromTop(position, 0, 500);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            int first = listView.getFirstVisiblePosition();
                            int last = listView.getLastVisiblePosition();
                            Log.v(TAG, "lastCount: " + lastCount + ", position: " + position + ", firstVisible: " + first + ", lastVisible: " + last);
                            if (position < first) {
                                listView.smoothScrollToPosition(position);
                            } else if (position > last) {
                                listView.smoothScrollToPosition(position + last - first - 2);
                            } else {
                                listView.setSelectionFromTop(position, 0);
                            }
                        } else {
                            listView.setSelectionFromTop(position, 0);
                        }

                    }
                });
            }
        } catch (Exception e) {
            // Any failure is printed and otherwise ignored.
            e.printStackTrace();
        }
    }
}
