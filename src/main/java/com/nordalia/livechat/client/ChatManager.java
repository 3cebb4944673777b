package com.nordalia.livechat.client;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/** The app's handle on the live chat: start() sets it up and starts LiveChatService. */
public final class ChatManager {
    public static ChatManager instance;
    public LiveChatService service;

    public static void start(Context context, String serverUrl, String siteUrl, String companyId) {
        instance = new ChatManager();
        context.startService(new Intent(context, LiveChatService.class).putExtra("serverUrl", serverUrl)
                .putExtra("siteUrl", siteUrl).putExtra("companyId", companyId));
    }

    /** Sends the app's event with its items to the chat server. */
    public void sendEvent(Map<String, Object> items, String name) {
        if (service != null) service.connection.emit("event", name, new JSONObject(items).toString());
    }
}
