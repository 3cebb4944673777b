/*
 * Full-screen or pop-up chat window that draws the state held by the shared LiveChatService found
 * through ChatManager.instance. onCreate reads launch extras, sets up the window and pop bar, then
 * calls refreshState, which picks one of several views: a pre-chat form built from server JSON,
 * the live chat list, an offline message form, or a toast followed by finish. Messages are kept as
 * encoded strings in service.messages; appendMessage decodes one string into a bubble, and
 * reloadMessages replays the whole list. The service calls back through service.activity, which
 * onCreate sets and onDestroy clears, and the static instance field exposes the current window to
 * other code.
 */
package com.nordalia.livechat.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatActivity extends Activity {
    /**
     * Taken from ChatManager.instance in onCreate; may be null, in which case refreshState
     * relaunches the chat through an intent.
     */
    public LiveChatService service;
    /**
     * The three URLs and the company code are copied from the service in onCreate; lastMessageTime
     * holds the epoch seconds string from the last received message.
     */
    public String serverUrl, siteUrl, companyCode, lastMessageTime;
    /**
     * False between onPause and onResume; appendMessage posts a system notification only while
     * this is false.
     */
    public boolean isActive = true;
    /**
     * Set in onCreate and cleared in finish, so it is null whenever no chat window is open or it
     * has been finished.
     */
    public static LiveChatActivity instance;
    /**
     * Overwritten with the sender of each received message in appendMessage.
     */
    public String agentName = "Agent";
    public ProgressDialog progressDialog;
    /**
     * Set from the "sendMsg" extra; refreshState sends auto message 1 once the online chat view is
     * shown and then clears the flag.
     */
    public boolean sendPending = false;
    /**
     * Counts messages received while the online panel is collapsed; shown in the chatCount badge.
     */
    public int unreadCount = 0;
    public int nonCallFlag;
    public String matrimonyId, userName, tag, priority;
    /**
     * Display mode from the "DISPTYPE" extra; values 1 to 5 change window flags, welcome text,
     * panel layout and auto messages.
     */
    public int dispType = 1;
    public ImageView closeButton, arrowIcon;
    public LinearLayout onlinePanel;
    public RelativeLayout chatPanel, popBar;
    public TextView chatCount, welcomeText;
    /**
     * Screen density used to turn dp values into pixels, e.g. 10 dp at density 2.0 gives 20 px.
     */
    public float density;
    public String countryCode = "us";
    /**
     * Set when the message field is tapped so hideChatPanel hides the soft keyboard only when it
     * may be open.
     */
    public boolean messageFieldTouched = false;
    /**
     * Guards the "logged in" event so onCreate sends it at most once per activity instance.
     */
    public boolean firstLaunch = true;
    /**
     * The first child of the list, added in onCreate; reloadMessages uses it to tell whether that
     * greeting is still there.
     */
    private View welcomeMessage;

    /**
     * Decodes one stored message string and adds a bubble for it. A leading '0' marks the user's
     * own message "0<text>|<seconds>", a leading '3' marks chat end, and any other leading
     * character marks an incoming "<x><from>|<text>|<seconds>". While the pre-chat form is
     * showing, the message is not drawn here; the flag is cleared and refreshState switches to the
     * chat view, which redraws the list from service.messages.
     */
    @SuppressLint("WrongConstant")
    public final void appendMessage(String message){
        if(service.showPreChat){
            service.showPreChat = false;
            if(service.activity != null) service.activity.refreshState();
        } else {
            // Own message: e.g. "0Hi|42" keeps the text between the prefix and the last '|',
            // giving "Hi"; the time part is dropped.
            if(message.charAt(0) == '0'){
                message = message.substring(1, message.lastIndexOf("|"));
                // Append message to list view
                TextView messageView = new TextView(this);
                messageView.setText(Html.fromHtml("<b>You</b><br/>" + message));
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setBackgroundResource(R.drawable.chat_send);
                messageView.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                // 10 dp top and bottom margin, converted to pixels.
                int margin = (int)(density * 10);
                params.setMargins(0, margin, 0, margin);
                messageView.setLayoutParams(params);
                ((LinearLayout) findViewById(R.id.listView)).addView(messageView);
                ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                // Posted rather than run now so the scroll happens after the new view has been
                // laid out.
                scrollView.post(new MessageScroller(scrollView));
            }
            // Chat ended
            else if(message.charAt(0) == '3'){
                ((TextView) findViewById(R.id.gmgChatInfo)).setText("Chat with us");
                // "3-<id>" links to the chemail path with "<id>", while "3<id>" links to the vsrvy
                // path with "<id>"; both texts offer the transcript by mail.
                if(message.charAt(1) == '-'){
                    addSystemMessage(Html.fromHtml("Chat has ended. " +
                            "<a href='" + siteUrl + "/chemail/" + companyCode + "/" + message.substring(2) + "/Android app/'>" +
                            "Click here</a> to mail yourself this chat transcript."));
                } else {
                    addSystemMessage(Html.fromHtml("Chat has ended. " +
                            "<a href='" + siteUrl + "/vsrvy/" + companyCode + "/" + message.substring(1) + "/Android app/'>" +
                            "Click here</a> to mail yourself this chat transcript."));
                }
            } else {
                // The badge only counts messages that arrive while the chat panel is collapsed.
                if(onlinePanel.getVisibility() == View.GONE){
                    unreadCount++;
                    chatCount.setText("" + unreadCount);
                    chatCount.setVisibility(View.VISIBLE);
                }
                // Worked example: "1Desk|Hello|42" becomes "Desk|Hello|42", giving sender "Desk",
                // text "Hello", and "42" left as the time.
                message = message.substring(1);
                int colPos = message.indexOf("|");
                int rcolPos = message.lastIndexOf("|");
                char code = message.charAt(0);
                String msgFrom = message.substring(0, colPos);
                String msg = message.substring(colPos + 1, rcolPos);
                message = message.substring(rcolPos + 1);
                // Append message to list view
                TextView messageView = new TextView(this);
                messageView.setText(Html.fromHtml("<b>" + msgFrom + "</b><br/>" + msg));
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setBackgroundResource(R.drawable.chat_recieve);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                int margin = (int)(density * 10);
                params.setMargins(0, margin, 0, margin);
                messageView.setLayoutParams(params);
                ((LinearLayout) findViewById(R.id.listView)).addView(messageView);
                ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                scrollView.post(new MessageScroller(scrollView));
                // Notify only when the window is paused, since the user cannot see the new bubble.
                if(!isActive)
                    service.showNotification(msgFrom, msg);
                // Kept for updateLastMessageTime, which reloadMessages calls after replaying the
                // list.
                lastMessageTime = message;
                agentName = msgFrom;
            }
        }
    }

    /**
     * Adds a centred system bubble with no margins; it is used for the greeting in onCreate and
     * for the chat-ended notes, whose links are made clickable by LinkMovementMethod.
     */
    public final void addSystemMessage(Spanned message){
        // Append a message from system
        TextView messageView = new TextView(this);
        messageView.setText(message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setBackgroundResource(R.drawable.nordalia_message);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 0, 0, 0);
        messageView.setLayoutParams(params);
        ((LinearLayout) findViewById(R.id.listView)).addView(messageView);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.post(new MessageScroller(scrollView));
    }

    /**
     * Collapses the chat. The arrow turns by 180 degrees relative to its current angle, so it
     * flips direction each call rather than being set to a fixed angle.
     */
    @SuppressLint("WrongConstant")
    public final void hideChatPanel(){
        arrowIcon.setRotation(arrowIcon.getRotation() + 180);
        onlinePanel.setVisibility(View.GONE);
        chatPanel.setVisibility(View.GONE);
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(messageFieldTouched){
            im.hideSoftInputFromWindow(findViewById(R.id.gmgChatMessage).getWindowToken(), 0);
            messageFieldTouched = false;
        }
    }

    /**
     * Click handler for the send control; it takes a View so the layout can bind it directly.
     * Empty text sends nothing, but the box is still cleared.
     */
    public void chatPosted(View view){
        EditText chatBox = (EditText) findViewById(R.id.gmgChatMessage);
        String message = chatBox.getText().toString();
        if(!message.equals("")){
            // Limit the message to 1024 characters
            if(message.length() > 1024) message = message.substring(0, 1024);
            // Store as "0<message>|<seconds>" and show it
            String entry = "0" + message + "|" + System.currentTimeMillis() / 1000L;
            // Stored first so reloadMessages can redraw it later, then drawn through
            // appendMessage's '0' branch.
            service.messages.add(entry);
            if(service.activity != null) service.activity.appendMessage(entry);
            // Send message to server
            service.connection.send((char) service.messagePrefix + message);
        }
        // Clear the chat box
        chatBox.setText("");
    }

    /**
     * Shows a simple dialog whose neutral OK button only dismisses it.
     */
    public final void showAlert(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogDismissListener());
        alertDialog.show();
    }

    /**
     * Chooses which view to show from the service state, checked in this order: no service, not
     * connected, chat disabled, online with or without pre-chat, and offline. Every early branch
     * calls finish, so the caller must not rely on views after this returns when the service is
     * missing, disconnected or disabled.
     */
    @SuppressLint("WrongConstant")
    public final void refreshState(){
        String title;
        // With no service, this window closes and an intent with the notification extras is
        // started to open the chat again.
        if(service == null){
            finish();
            Intent go = new Intent("com.bharatmatrimony.ACTION_NORDALIA_CHAT");
            go.putExtra("NordaliaNotification", true);
            go.putExtra("FromPushnotification", true);
            startActivity(go);
        } else if(!service.connected){
            // Service not connected or connection in progress
            Log.d("LiveChatClient", "Show before chat connect");
            Toast.makeText(this, "Chat is connecting, please try again in just a few seconds...", Toast.LENGTH_LONG).show();
            finish();
        } else if(!service.chatEnabled && !service.alwaysEnabled) {
            // Chat is not enabled
            Log.d("LiveChatClient", "Chat is not enabled, showing not enabled toast");
            Toast.makeText(this, "Chat is not enabled", Toast.LENGTH_LONG).show();
            finish();
        } else if(service.online){
            // Chat is online
            if(service.showPreChat){
                // Show pre chat form
                Log.d("LiveChatClient", "Chat online, show prechat");
                // Labels come from server JSON; a missing key falls back to a fixed default
                // instead of failing.
                try {
                    title = service.labels.getString("online_title");
                } catch (JSONException ignored) {
                    title = "Live Chat";
                }
                setTitle(title);
                ((ScrollView) findViewById(R.id.chatOffline)).setVisibility(View.GONE);
                onlinePanel.setVisibility(View.GONE);
                chatPanel.setVisibility(View.GONE);
                popBar.setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.preChatScroll)).setVisibility(View.VISIBLE);
                JSONObject settings = service.companyConfig;
                LinearLayout preChatFields = (LinearLayout) findViewById(R.id.preChat);
                // Clear the existing elements, if any
                preChatFields.removeAllViews();
                // Set up greeting text
                TextView greetText = new TextView(this);
                try {
                    greetText.setText(service.labels.getString("pre_greet"));
                } catch (JSONException ignored){
                    greetText.setText("Please enter your details");
                }
                greetText.setTextAppearance(this, android.R.style.TextAppearance_Small);
                greetText.setPadding(0, (int)(density * 2), 0, 0);
                greetText.setTextColor(Color.BLACK);
                preChatFields.addView(greetText);
                // Set up the name field
                TextView nameLabel = new TextView(this);
                nameLabel.setText("Name");
                nameLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                nameLabel.setPadding(0, (int)(density * 10), 0, 0);
                preChatFields.addView(nameLabel);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The template is inflated without a parent and the widget is detached with
                // removeView, because Android refuses to add a view that already has a parent.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.nordalia_prechat_template, null, false);
                EditText fName = (EditText) layout.findViewById(R.id.tplEditText);
                fName.setPadding((int)(density * 3), (int)(density * 3),
                        (int)(density * 3), (int)(density * 3));
                layout.removeView(fName);
                preChatFields.addView(fName);
                // Set up the email field
                TextView emailLabel = new TextView(this);
                emailLabel.setText("Email");
                emailLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                emailLabel.setPadding(0, (int)(density * 10), 0, 0);
                preChatFields.addView(emailLabel);
                layout = (LinearLayout) inflater.inflate(R.layout.nordalia_prechat_template, null, false);
                EditText fEmail = (EditText) layout.findViewById(R.id.tplEditText);
                fEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                fEmail.setPadding((int)(density * 3), (int)(density * 3),
                        (int)(density * 3), (int)(density * 3));
                layout.removeView(fEmail);
                preChatFields.addView(fEmail);
                // Generate other pre chat fields using dynamic server data
                ArrayList<View> viewList = new ArrayList<>();
                try {
                    // Each "pcs" entry is read as [id, label, type, required, options]. A
                    // JSONException anywhere in this block skips the rest silently, so the form
                    // may end up without its submit button.
                    JSONObject companySettings = settings.getJSONObject("settings");
                    JSONArray preChatSettings = companySettings.getJSONArray("pcs");
                    for(int i = 0; i < preChatSettings.length(); i++){
                        TextView fLabel = new TextView(this);
                        fLabel.setText(preChatSettings.getJSONArray(i).getString(1));
                        fLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                        fLabel.setPadding(0, (int)(density * 10), 0, 0);
                        // The server id becomes the label's view id, and the label's tag points to
                        // its input view, so the submit listener can reach each field from
                        // viewList.
                        fLabel.setId(preChatSettings.getJSONArray(i).getInt(0));
                        if(preChatSettings.getJSONArray(i).getBoolean(3))
                            fLabel.setHint("required"); // Using hint property to store required value
                        preChatFields.addView(fLabel);
                        // A nonzero type gives a free-text field; zero gives a spinner filled from
                        // the options string.
                        if(preChatSettings.getJSONArray(i).getInt(2) != 0){
                            // Use an Edit Text
                            layout = (LinearLayout) inflater.inflate(R.layout.nordalia_prechat_template, null, false);
                            EditText fEditText = (EditText) layout.findViewById(R.id.tplEditText);
                            fEditText.setPadding((int)(density * 3), (int)(density * 3),
                                    (int)(density * 3), (int)(density * 3));
                            layout.removeView(fEditText);
                            preChatFields.addView(fEditText);
                            fLabel.setTag(fEditText);
                        } else {
                            // Else, use a spinner
                            layout = (LinearLayout) inflater.inflate(R.layout.nordalia_prechat_template, null, false);
                            Spinner fSpinner = (Spinner) layout.findViewById(R.id.tplSpinner);
                            layout.removeView(fSpinner);
                            // Populate the spinner
                            String[] items = preChatSettings.getJSONArray(i).getString(4).split("\r\n");
                            ArrayList<String> spinnerItems = new ArrayList<>();
                            spinnerItems.add("(select one)");
                            for (String item : items) spinnerItems.add(item);
                            ArrayAdapter<String> arrayAdapter = new SpinnerArrayAdapter(this, android.R.layout.simple_spinner_item,
                                    spinnerItems);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            fSpinner.setAdapter(arrayAdapter);
                            fSpinner.setPadding((int)(density * 2), (int)(density * 5),
                                    (int)(density * 2), (int)(density * 5));
                            preChatFields.addView(fSpinner);
                            // Set tag
                            fSpinner.setTag(spinnerItems);
                            fLabel.setTag(fSpinner);
                        }
                        viewList.add(fLabel);
                    }
                    // Add department
                    JSONArray depts = companySettings.getJSONArray("depts");
                    ArrayList<Department> dList = new ArrayList<>();
                    layout = (LinearLayout) inflater.inflate(R.layout.nordalia_prechat_template, null, false);
                    Spinner sDept = (Spinner) layout.findViewById(R.id.tplSpinner);
                    layout.removeView(sDept);
                    // Populate the spinner if at least one dept is available
                    if(depts.length() != 0){
                        TextView tempLabel = new TextView(this);
                        tempLabel.setText("Chat with");
                        tempLabel.setPadding(0, (int)(density * 10), 0, 0);
                        tempLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                        preChatFields.addView(tempLabel);
                        for(int i = 0; i < depts.length(); i++){
                            Department department = new Department();
                            // Each department entry is read as [id, name].
                            department.id = depts.getJSONArray(i).getInt(0);
                            department.name = depts.getJSONArray(i).getString(1);
                            dList.add(department);
                        }
                        ArrayAdapter<Department> arrayAdapter = new DepartmentAdapter(this, this, dList, dList);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sDept.setAdapter(arrayAdapter);
                        sDept.setPadding((int)(density * 2), (int)(density * 5),
                                (int)(density * 2), (int)(density * 5));
                        preChatFields.addView(sDept);
                    }
                    // Add the submit button
                    Button submitButton = new Button(this);
                    submitButton.setText("Start chat");
                    submitButton.setOnClickListener(new PreChatSubmitListener(this, emailLabel, fEmail,
                            viewList, fName, depts, dList, sDept));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.setMargins(0, 0, 0, 0);
                    submitButton.setLayoutParams(params);
                    preChatFields.addView(submitButton);
                } catch (JSONException ignored) {}
            } else {
                // Show chat
                Log.d("LiveChatClient", "Chat online, showing online chat");
                try {
                    title = service.labels.getString("online_title");
                } catch (JSONException ignored) {
                    title = "Live Chat";
                }
                setTitle(title);
                ((ScrollView) findViewById(R.id.preChatScroll)).setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.chatOffline)).setVisibility(View.GONE);
                // Mode 1 starts collapsed with only the pop bar visible.
                if(dispType == 1){
                    onlinePanel.setVisibility(View.GONE);
                    chatPanel.setVisibility(View.GONE);
                    popBar.setVisibility(View.VISIBLE);
                }
                // Without agent info, the agent views are collapsed to zero height instead of
                // being hidden.
                if(service.showAgentInfo) loadAgentInfo();
                else {
                    ((TextView) findViewById(R.id.agentName)).setHeight(0);
                    ((TextView) findViewById(R.id.agentDesc)).setHeight(0);
                    ((ImageView) findViewById(R.id.agentImage)).setMaxHeight(0);
                    ((ImageView) findViewById(R.id.compImage)).setMaxHeight(0);
                }
                if(sendPending){
                    service.sendAutoMessage(1);
                    sendPending = false;
                }
                // Mode 3 clears every bubble, including the greeting, and sends auto message 2;
                // reloadMessages then sees that the greeting is gone and keeps nothing.
                if (dispType == 3) {
                    ((LinearLayout) findViewById(R.id.listView)).removeAllViews();
                    service.sendAutoMessage(2);
                    sendPending = false;
                }
                reloadMessages();
            }
        } else {
            // Chat is offline
            if (service.offlineFormDisabled) {
                if(service.showUnavailableGreeting) {
                    // Offline msg with pop up
                    Log.d("LiveChatClient", "Chat offline, showing unavailalbe greeting");
                    try {
                        title = service.labels.getString("unavail_title");
                    } catch (JSONException ignored) {
                        title = "Offline";
                    }
                    String text;
                    try {
                        text = service.labels.getString("unavail_greet");
                    } catch (JSONException ignored) {
                        text = "";
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(text);
                    // After closing, focus moves to the message field; the window stays open in
                    // this branch.
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            findViewById(R.id.gmgChatMessage).requestFocus();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Offline messages disabled, no need to show offline window
                    Log.d("LiveChatClient", "Chat offline, offline messages disabled, showing offline toast");
                    Toast.makeText(this, "Chat is offline", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // Direct offline msg
                // Show offline msg
                Log.d("LiveChatClient", "Chat offline, showing offline chat");
                try {
                    title = service.labels.getString("offline_title");
                } catch (JSONException ignored) {
                    title = "Offline";
                }
                setTitle(title);
                ((ScrollView) findViewById(R.id.preChatScroll)).setVisibility(View.GONE);
                onlinePanel.setVisibility(View.GONE);
                chatPanel.setVisibility(View.GONE);
                popBar.setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.chatOffline)).setVisibility(View.VISIBLE);
                String text;
                try {
                    text = service.labels.getString("offline_greet");
                } catch (JSONException ignored) {
                    text = "We are now offline. Please leave us a message and we will get back to you.";
                }
                ((TextView) findViewById(R.id.offChatGreet)).setText(text);
                // Each offline field gets 3 dp of padding on all sides, converted to pixels.
                findViewById(R.id.offChatName).setPadding((int)(density * 3), (int)(density * 3),
                        (int)(density * 3), (int)(density * 3));
                findViewById(R.id.offChatEmail).setPadding((int)(density * 3), (int)(density * 3),
                        (int)(density * 3), (int)(density * 3));
                findViewById(R.id.offChatMobile).setPadding((int)(density * 3), (int)(density * 3),
                        (int)(density * 3), (int)(density * 3));
                findViewById(R.id.offChatMessage).setPadding((int)(density * 3), (int)(density * 3),
                        (int)(density * 3), (int)(density * 3));
            }
        }
    }

    /**
     * Fills the agent name and description, then starts two asynchronous loaders that fetch the
     * agent image and company logo from serverUrl paths. The "needhelp" heading is replaced with
     * the name only if the name is not "Agent", compared ignoring case.
     */
    public final void loadAgentInfo(){
        String imgUrl = service.agentImageId;
        String name = service.agentName;
        String description = service.agentDescription;
        ((TextView) findViewById(R.id.agentName)).setText(name);
        if(!name.equalsIgnoreCase("Agent"))
            ((TextView) findViewById(R.id.needhelp)).setText(name);
        ((TextView) findViewById(R.id.agentDesc)).setText(description);
        AgentImageLoader imageLoader1 = new AgentImageLoader(LiveChatActivity.this);
        imageLoader1.execute(serverUrl + "/agent_img/" + imgUrl + "/");
        CompanyLogoLoader imageLoader = new CompanyLogoLoader(LiveChatActivity.this);
        imageLoader.execute(serverUrl + "/company_logo/" + companyCode + "/");
    }

    /**
     * Clears the static instance as soon as the window is finished, before onDestroy runs.
     */
    @Override
    public final void finish() {
        super.finish();
        instance = null;
    }

    @Override
    @SuppressLint("WrongConstant")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        density = getResources().getDisplayMetrics().density;
        ChatManager manager = ChatManager.instance;
        // Registering as service.activity lets the service push messages and state changes into
        // this window.
        service = manager.service;
        if(service != null){
            serverUrl = service.serverUrl;
            siteUrl = service.siteUrl;
            companyCode = service.companyId;
            service.activity = this;
        }
        setContentView(R.layout.nordalia_activity_live_chat);
        addSystemMessage(Html.fromHtml("Please enter your message " +
                "and one of our agents will attend to you right away."));
        // The greeting just added is child 0; keeping a reference lets reloadMessages preserve it.
        welcomeMessage = ((LinearLayout) findViewById(R.id.listView)).getChildAt(0);
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.getString("DISPTYPE") != null)
            dispType = Integer.parseInt(extras.getString("DISPTYPE"));
        if(extras != null && extras.getString("domainName") != null)
            countryCode = extras.getString("domainName");
        if(extras != null && extras.getString("matriid") != null)
            matrimonyId = extras.getString("matriid");

        if(extras != null && extras.getString("Tag") != null)
            tag = extras.getString("Tag");

        if(extras != null && extras.getString("Priority") != null)
            priority = extras.getString("Priority");

        if(extras != null && extras.getString("name") != null)
            userName = extras.getString("name");
        if(extras != null && extras.getIntArray("NordaliaNonCallFlag") != null)
            nonCallFlag = extras.getIntArray("NordaliaNonCallFlag")[0];
        if(extras != null && extras.getBoolean("sendMsg", false)) sendPending = true;

        Window window = getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        // The window sits at the bottom of the screen and does not dim what is behind it.
        wmlp.gravity = Gravity.BOTTOM;
        // Disable dim behind the window
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Modes 1 to 5 make the window non-touch-modal so touches outside it reach the windows
        // behind; other values leave the flags unchanged. Each mode also reports a "logged in"
        // event once when a non-empty id is given.
        switch (dispType){
            case 1:
            case 5:
                wmlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                if(matrimonyId != null && !matrimonyId.equalsIgnoreCase("")){
                    if(firstLaunch) {
                        firstLaunch= false;
                        Map<String, Object> send_items = new HashMap<>();
                        send_items.put("matrimony id", matrimonyId);
                        send_items.put("tag", tag);
                        send_items.put("priority", priority);
                        // Mode 5 with flag 1 also sends a separate NordaliaNonCallFlag event
                        // before "logged in".
                        if (nonCallFlag == 1 && dispType == 5) {
                            send_items.put("NordaliaNonCallFlag", String.valueOf(nonCallFlag));
                            manager.sendEvent(send_items, "NordaliaNonCallFlag");
                        }
                        manager.sendEvent(send_items, "logged in");
                        Log.e("LiveChatClient", "Send event Tag: " + tag + " Priority: " + priority);
                        Log.e("PushData",send_items+"");
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                wmlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                if(matrimonyId != null && !matrimonyId.equalsIgnoreCase("") && firstLaunch){
                    firstLaunch = false;
                    arrowIcon = (ImageView) findViewById(R.id.popupdown);
                    // Flips the arrow now; the later lookup at popupdown returns the same view, so
                    // the rotation is kept.
                    arrowIcon.setRotation(arrowIcon.getRotation() + 180);
                    Map<String, Object> send_items = new HashMap<>();
                    send_items.put("matrimony id", matrimonyId);
                    send_items.put("tag", tag);
                    send_items.put("priority", priority);
                    manager.sendEvent(send_items, "logged in");
                    Log.e("LiveChatClient", "Send event logged in "+ matrimonyId);
                    Log.e("LiveChatClient", "Send event Tag: "+tag+ " Priority: "+priority);
                }
                break;
        }
        window.setAttributes(wmlp);
        closeButton = (ImageView) findViewById(R.id.popclose);
        arrowIcon = (ImageView) findViewById(R.id.popupdown);
        popBar = (RelativeLayout) findViewById(R.id.popbar);
        onlinePanel = (LinearLayout) findViewById(R.id.chatOnline);
        chatPanel = (RelativeLayout) findViewById(R.id.chatgamooga);
        chatCount = (TextView) findViewById(R.id.chatcount);
        // Set up welcome text
        welcomeText = (TextView) findViewById(R.id.welcomebm);
        if(dispType == 3){
            welcomeText.setText(Html.fromHtml("<b>Agent</b><br>Did you have trouble upgrading " +
                    "your membership? We are here to assist you."));
        } else {
            welcomeText.setText(Html.fromHtml("<b>Agent</b><br>Thank you for choosing " + countryCode
                    + ". Do you require any assistance with the payment?"));
        }
        // In mode 5 with flag 1 and a user name, this greeting replaces the one set above.
        if(dispType == 5 && userName != null && !userName.isEmpty() && nonCallFlag == 1){
            welcomeText.setText(Html.fromHtml("Hi <b>" + userName + "</b>, we have some special offers " +
                    "personalized for you. Would you be interested?"));
        }
        // The badge starts at "1" for the greeting bubble, while unreadCount itself stays 0.
        chatCount.setText("1");
        chatCount.setVisibility(View.VISIBLE);
        if(dispType == 5){
            arrowIcon.setRotation(0);
        }
        // Mode 2 keeps the chat permanently open: no arrow and a pop bar that does not react to
        // taps.
        if(dispType == 2){
            arrowIcon.setVisibility(View.GONE);
            popBar.setClickable(false);
            onlinePanel.setVisibility(View.VISIBLE);
            chatPanel.setVisibility(View.VISIBLE);
        } else {
            popBar.setOnClickListener(new PopBarClickListener(this));
        }
        arrowIcon.setOnClickListener(new ArrowClickListener(this));
        closeButton.setOnClickListener(new CloseClickListener(this));
        // Runs before the listeners and colour filters below; if it calls finish, those steps
        // still run on the closing window.
        refreshState();

        findViewById(R.id.gmgChatMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageFieldTouched = true;
            }
        });
        ((ImageView) findViewById(R.id.send_btn)).setColorFilter(Color.GRAY);
        findViewById(R.id.gmgChatMessage).getBackground()
                .setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(service != null){
            // Clears the service's callback only if it still points here, so a newer window that
            // registered itself is not detached.
            if(service.activity != null && service.activity.equals(this)) service.activity = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden when the window comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(service != null){
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(1);
        }
        isActive = true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if(service != null){
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(1);
        }
        isActive = true;
    }

    @Override
    public final void onStop(){
        super.onStop();
        // In mode 5 the panel is collapsed on stop and the arrow is then set to an absolute 180
        // degrees, overriding the relative turn done in hideChatPanel.
        if(dispType == 5){
            hideChatPanel();
            arrowIcon.setRotation(180);
        }
    }

    /**
     * Rebuilds the list from service.messages. For example, with the greeting plus four bubbles,
     * kept is 1 and four views are removed; after mode 3 cleared the list, kept is 0 and
     * everything goes. Each stored string is then replayed through appendMessage, and the info
     * line is updated.
     */
    public final void reloadMessages(){
        // The welcome message stays unless it was cleared before (DISPTYPE 3)
        LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
        int kept = listView.getChildAt(0) == welcomeMessage ? 1 : 0;
        listView.removeViews(kept, listView.getChildCount() - kept);
        ArrayList<String> chatMsg = service.messages;
        for(int i = 0; i < chatMsg.size(); i++){
            appendMessage(chatMsg.get(i));
        }
        updateLastMessageTime();
    }

    /**
     * Turns the stored epoch seconds into a local time-of-day string; for example "42" becomes
     * 42000 ms before formatting. With no received message, the info line is emptied.
     */
    public final void updateLastMessageTime(){
        String text = "";
        if(lastMessageTime != null){
            long seconds = Long.parseLong(lastMessageTime);
            Date date = new Date(seconds * 1000);
            DateFormat df = DateFormat.getTimeInstance();
            df.setTimeZone(TimeZone.getDefault());
            String formattedDate = df.format(date);
            text = "Last message received at " + formattedDate;
            ((TextView) findViewById(R.id.gmgChatInfo)).setText(text);
        }else {
            text ="";
            ((TextView) findViewById(R.id.gmgChatInfo)).setText(text);
        }
    }

    /**
     * Sends the offline form as URL-encoded query parameters through OfflineMessageTask while a
     * progress dialog is shown. The dialog is kept in a field so other code can close it. Empty
     * fields are sent as they are, with no checks here.
     */
    public void offChatSubmit(View view){
        String name = ((EditText) findViewById(R.id.offChatName)).getText().toString();
        String email = ((EditText) findViewById(R.id.offChatEmail)).getText().toString();
        String mobile = ((EditText) findViewById(R.id.offChatMobile)).getText().toString();
        String message = ((EditText) findViewById(R.id.offChatMessage)).getText().toString();
        progressDialog = ProgressDialog.show(this, "Sending offline message", "Please wait...");
        AsyncTask<String, Void, JSONArray> task = new OfflineMessageTask(service);
        task.execute(service.siteUrl + "/offline_mail/?id=" + Uri.encode(service.companyId)
                + "&n=" + Uri.encode(name) + "&e=" + Uri.encode(email) + "&p=" + Uri.encode(mobile)
                + "&m=" + Uri.encode(message) + "&l=" + Uri.encode("Android app") + "&d=0");
    }

    /**
     * Spinner item for a department, with the server id and a display name.
     */
    public final class Department{
        public int id;
        public String name;

        /**
         * Returns the name, which ArrayAdapter-based views use as an item's label by default.
         */
        @Override
        public final String toString() {
            return name;
        }
    }
}
