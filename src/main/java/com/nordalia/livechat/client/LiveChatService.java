/*
 * Android service that keeps one socket.io connection to the chat server and holds, in public
 * fields, the state and messages that the chat screen reads. ChatManager.start must run first,
 * because onCreate registers the service on ChatManager.instance. onStartCommand connects over
 * websocket only. Every socket callback is posted to the main looper before it changes fields or
 * the attached activity.
 */
package com.nordalia.livechat.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;

import java.net.URI;
import java.util.ArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the connection to the chat server, the state it sends and the chat's messages. */
public class LiveChatService extends Service {
    public Socket connection;
    public int messagePrefix = '0';
    public ArrayList<String> messages = new ArrayList<>();
    public boolean connected, chatEnabled, alwaysEnabled, online, showPreChat, offlineFormDisabled,
            showUnavailableGreeting, showAgentInfo;
    public JSONObject labels = new JSONObject(), companyConfig = new JSONObject();
    public String agentImageId, agentName = "Agent", agentDescription = "";
    public String serverUrl, siteUrl, companyId;
    public LiveChatActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // If ChatManager.instance is null this throws. The reference it sets is how sendEvent
        // reaches the connection.
        ChatManager.instance.service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later starts keep the first connection and ignore their extras. START_NOT_STICKY keeps
        // the system from recreating the service after it kills it.
        if (connection != null) return START_NOT_STICKY;
        serverUrl = intent.getStringExtra("serverUrl");
        siteUrl = intent.getStringExtra("siteUrl");
        companyId = intent.getStringExtra("companyId");
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        connection = IO.socket(URI.create(serverUrl), options);
        // Asks for the company's state once connected
        connection.on(Socket.EVENT_CONNECT, args -> connection.emit("state", companyId));
        // Socket callbacks run off the main thread, so their work is posted through main.
        connection.on("state", args -> main.post(() -> takeState((String) args[0])));
        connection.on("message", args -> main.post(() -> receive((String) args[0])));
        connection.on(Socket.EVENT_DISCONNECT, args -> main.post(() -> connected = false));
        connection.connect();
        return START_NOT_STICKY;
    }

    /** Takes the company's settings, labels and online state from the server. */
    private void takeState(String json) {
        try {
            // A missing key or a wrong type stops the copy at that key. Fields read before it keep
            // their new values, but connected is not set and the activity is not refreshed.
            JSONObject state = new JSONObject(json);
            chatEnabled = state.getBoolean("chatEnabled");
            alwaysEnabled = state.getBoolean("alwaysEnabled");
            online = state.getBoolean("online");
            showPreChat = state.getBoolean("showPreChat");
            offlineFormDisabled = state.getBoolean("offlineFormDisabled");
            showUnavailableGreeting = state.getBoolean("showUnavailableGreeting");
            showAgentInfo = state.getBoolean("showAgentInfo");
            labels = state.getJSONObject("labels");
            companyConfig = state.getJSONObject("companyConfig");
            agentImageId = state.getString("agentImageId");
            agentName = state.getString("agentName");
            agentDescription = state.getString("agentDescription");
        } catch (JSONException e) {
            return;
        }
        connected = true;
        if (activity != null) activity.refreshState();
    }

    /**
     * Messages are kept even while no activity is attached. A message whose first character is '0'
     * or '3' is shown but does not update the last message time.
     */
    private void receive(String message) {
        messages.add(message);
        if (activity == null) return;
        activity.appendMessage(message);
        if (message.charAt(0) != '0' && message.charAt(0) != '3') activity.updateLastMessageTime();
    }

    /** Tells the server to send the chat's automatic message of the given kind. */
    public void sendAutoMessage(int kind) {
        connection.emit("auto", kind);
    }

    public void showNotification(String from, String message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel, and creating a channel again with an
        // existing id is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("livechat", "Live chat",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "livechat");
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent("com.bharatmatrimony.ACTION_NORDALIA_CHAT").setPackage(getPackageName());
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(from)
                .setContentText(Html.fromHtml(message)).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // Because the id is always 1, each notification replaces the previous one.
        manager.notify(1, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // connection is null if onStartCommand never ran.
        if (connection != null) connection.disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
