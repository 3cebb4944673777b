/*
 * Toggle used by the pop bar and, through its subclass, by the arrow button; onClick is final, so
 * both behave alike. The visibility of onlinePanel decides which way it goes, and showing the
 * panel turns the arrow 180 degrees from its current angle.
 */
package com.nordalia.livechat.client;

import android.view.View;

/** Hides the chat panel when it shows, else shows it and clears the unread count. */
public class PopBarClickListener implements View.OnClickListener {
    private final LiveChatActivity activity;

    public PopBarClickListener(LiveChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.onlinePanel.getVisibility() == View.VISIBLE) {
            activity.hideChatPanel();
        } else {
            activity.arrowIcon.setRotation(activity.arrowIcon.getRotation() + 180);
            activity.onlinePanel.setVisibility(View.VISIBLE);
            activity.chatPanel.setVisibility(View.VISIBLE);
            activity.unreadCount = 0;
            activity.chatCount.setVisibility(View.GONE);
        }
    }
}
