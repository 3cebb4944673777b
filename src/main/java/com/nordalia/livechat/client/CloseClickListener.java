/*
 * Click listener that finishes the activity it was built with, which closes the chat screen.
 */
package com.nordalia.livechat.client;

import android.view.View;

/** Closes the chat screen. */
public final class CloseClickListener implements View.OnClickListener {
    private final LiveChatActivity activity;

    public CloseClickListener(LiveChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
