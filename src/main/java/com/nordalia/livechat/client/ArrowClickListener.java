package com.nordalia.livechat.client;

/** The arrow button hides or shows the chat panel, as the pop bar does. */
public final class ArrowClickListener extends PopBarClickListener {

    public ArrowClickListener(LiveChatActivity activity) {
        super(activity);
    }
}
