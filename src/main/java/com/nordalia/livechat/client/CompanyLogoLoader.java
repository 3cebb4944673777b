package com.nordalia.livechat.client;

/** Fetches the company's logo from the chat server into compImage. */
public final class CompanyLogoLoader extends AgentImageLoader {

    public CompanyLogoLoader(LiveChatActivity activity) {
        super(activity, R.id.compImage);
    }
}
