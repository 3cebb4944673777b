package com.nordalia.livechat.client;

import android.view.View;
import android.widget.ScrollView;

/** Scrolls the message list to its bottom, after a message is added. */
public final class MessageScroller implements Runnable {
    private final ScrollView scrollView;

    public MessageScroller(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
