/*
 * Tests the chat activity against a ChatServer that is started afresh before each test and stopped
 * after it. open starts the service through ChatStart.startChat on its first use in a test, then
 * builds and resumes the activity with the given extras. Tests change server.state and push it
 * with update, agentSays or endChat, then use waitFor to run the main looper until the effect
 * shows. They check views, toasts, dialogs, notifications, the service's fields and the texts in
 * server.received.
 */
package com.nordalia.livechat.client;

import static com.nordalia.livechat.client.ChatStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import chatserver.ChatServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveChatActivityTest {
    private ChatServer server;
    private String url;
    /**
     * Null in each new test instance, so the service starts at most once per test and every
     * activity that test opens shares it.
     */
    private LiveChatService service;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer();
        url = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ActivityController<LiveChatActivity> open(Intent intent) {
        // Starting the service before setup lets the activity find it connected. A test that later
        // stops the server reopens against the same service, which is then disconnected.
        if (service == null) service = ChatStart.startChat(url);
        return Robolectric.buildActivity(LiveChatActivity.class, intent).setup();
    }

    private LiveChatActivity open(String dispType) {
        return open(new Intent().putExtra("DISPTYPE", dispType)).get();
    }

    private static TextView text(LiveChatActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static CharSequence lastMessage(LiveChatActivity activity) {
        ViewGroup list = activity.findViewById(R.id.listView);
        return ((TextView) list.getChildAt(list.getChildCount() - 1)).getText();
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void opensChatWithWelcomeOnPopBar() throws Exception {
        // The title comes from the server's online_title label, set before the activity opens.
        server.state.getJSONObject("labels").put("online_title", "Help desk");
        LiveChatActivity activity = open(new Intent().putExtra("DISPTYPE", "1")
                .putExtra("domainName", "Payments").putExtra("sendMsg", true)).get();
        assertEquals("Help desk", activity.getTitle().toString());
        assertTrue(text(activity, R.id.welcomebm).getText().toString().contains("Thank you for choosing Payments."));
        assertTrue(((TextView) ((ViewGroup) activity.findViewById(R.id.listView)).getChildAt(0)).getText().toString()
                .startsWith("Please enter your message"));
        // Display type 1 opens with the pop bar shown and the chat panel hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chatOnline).getVisibility());
        // With sendMsg set, the activity sends an automatic message, which the server records as
        // auto 1.
        waitFor(() -> server.received.contains("auto 1"));
    }

    @Test
    public void refreshStateFollowsOfflineState() throws Exception {
        LiveChatActivity activity = open("2");
        server.state.put("online", false);
        // update pushes the changed state to the connected service; the activity then shows the
        // offline form.
        server.update();
        waitFor(() -> activity.findViewById(R.id.chatOffline).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.offChatGreet).getText().toString().startsWith("We are now offline."));

        // Offline, with the form disabled and the unavailable greeting on, the activity shows an
        // alert titled with the unavail_title label.
        server.state.put("offlineFormDisabled", true).put("showUnavailableGreeting", true)
                .getJSONObject("labels").put("unavail_title", "Away");
        server.update();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Away", alertTitle());

        // With the greeting off as well, the activity closes itself and shows a toast saying chat
        // is offline.
        server.state.put("showUnavailableGreeting", false);
        server.update();
        waitFor(activity::isFinishing);
        assertEquals("Chat is offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closesWhenNotEnabledOrNotConnected() throws Exception {
        server.state.put("chatEnabled", false);
        // With chat disabled, the activity finishes during setup and says so in a toast.
        assertTrue(open("2").isFinishing());
        assertEquals("Chat is not enabled", ShadowToast.getTextOfLatestToast());

        server.stop();
        // Waits until the service notices the closed connection, so the next open meets a
        // disconnected service and finishes with a connecting toast.
        waitFor(() -> !service.connected);
        assertTrue(open("2").isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chat is connecting"));
    }

    /** Opens the pre-chat form (a required City field, a Plan spinner, two departments) and fills it in part. */
    private LiveChatActivity preChatForm() throws Exception {
        // Each field entry starts with its id and label, and Plan's ends with its options
        // separated by CRLF; each department is an id and a name. The ids 11 and 12 become the
        // keys of the submitted details.
        server.state.put("showPreChat", true).getJSONObject("companyConfig").getJSONObject("settings")
                .put("pcs", new JSONArray("[[11, 'City', 1, true], [12, 'Plan', 0, false, 'Gold\\r\\nSilver']]"))
                .put("depts", new JSONArray("[[3, 'Sales'], [4, 'Support']]"));
        LiveChatActivity activity = open("1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preChatScroll).getVisibility());
        ViewGroup form = activity.findViewById(R.id.preChat);
        // Form children by index: 2 is the name input, 4 the email input, 5 the City label, 6 its
        // input, 8 the Plan spinner, 9 the department label, 10 its spinner, and the last child is
        // the submit button.
        assertEquals("City", ((TextView) form.getChildAt(5)).getText().toString());
        // As the assertions in preChatSendsDetailsAndStartsChat show, Plan selection 2 reaches the
        // server as Silver and department selection 1 as dept 4.
        assertEquals("Chat with", ((TextView) form.getChildAt(9)).getText().toString());
        ((EditText) form.getChildAt(2)).setText("Ann");
        ((EditText) form.getChildAt(4)).setText("ann@example.com");
        ((Spinner) form.getChildAt(8)).setSelection(2);
        ((Spinner) form.getChildAt(10)).setSelection(1);
        return activity;
    }

    @Test
    public void preChatSendsDetailsAndStartsChat() throws Exception {
        LiveChatActivity activity = preChatForm();
        ViewGroup form = activity.findViewById(R.id.preChat);
        ((EditText) form.getChildAt(6)).setText("Pune");
        // Submitting with every field valid hides the form at once and shows the pop bar; the
        // details reach the server later.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.preChatScroll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popbar).getVisibility());
        waitFor(() -> server.received.stream().anyMatch(r -> r.startsWith("prechat ") && r.contains("\"dept\":4")
                && r.contains("\"11\":\"Pune\"") && r.contains("\"12\":\"Silver\"") && r.contains("ann@example.com")));
    }

    @Test
    public void preChatAlertsOnBadEmailAndEmptyRequiredField() throws Exception {
        LiveChatActivity activity = preChatForm();
        ViewGroup form = activity.findViewById(R.id.preChat);
        View submit = form.getChildAt(form.getChildCount() - 1);
        ((EditText) form.getChildAt(4)).setText("ann@");
        // The email is checked before the required City field: a bad email raises the Email alert
        // first, and only once it is valid does the empty City raise its own alert, with the form
        // still shown.
        submit.performClick();
        assertEquals("Email", alertTitle());
        ((EditText) form.getChildAt(4)).setText("ann@example.com");
        submit.performClick();
        assertEquals("City", alertTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preChatScroll).getVisibility());
        assertTrue(service.showPreChat);
    }

    @Test
    public void sentMessageShownKeptAndSent() {
        LiveChatActivity activity = open("2");
        EditText box = activity.findViewById(R.id.gmgChatMessage);
        box.setText("Hello");
        activity.findViewById(R.id.send_btn).performClick();
        // The sent text appears at once under the You label, before any server reply.
        assertEquals("You\nHello", lastMessage(activity).toString());
        // The service keeps the sent message in its messages list; only the start of the entry is
        // checked here.
        assertTrue(service.messages.get(0).startsWith("0Hello|"));
        assertEquals("", box.getText().toString());
        // 1100 characters. The first click sends them and clears the box; the second click finds
        // the box empty and adds nothing, so there are two messages in all.
        box.setText(new String(new char[1100]).replace('\0', 'x'));
        activity.findViewById(R.id.send_btn).performClick();
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(2, service.messages.size());
        waitFor(() -> server.received.size() == 2);
        assertEquals("message Hello", server.received.get(0));
        // The server receives only the first 1024 characters of the long message.
        assertEquals("message ".length() + 1024, server.received.get(1).length());
    }

    @Test
    public void agentMessageShownCountedNotifiedAndChatEnds() {
        ActivityController<LiveChatActivity> controller = open(new Intent().putExtra("DISPTYPE", "1"));
        LiveChatActivity activity = controller.get();
        server.agentSays("Priya", "Hi");
        server.agentSays("Priya", "How can I help?");
        // Both agent messages reach the service's list; the counter then shows 2 and the info line
        // shows when the last one arrived.
        waitFor(() -> service.messages.size() == 2);
        assertEquals("Priya\nHow can I help?", lastMessage(activity).toString());
        assertTrue(text(activity, R.id.gmgChatInfo).getText().toString().startsWith("Last message received at "));
        assertEquals("2", text(activity, R.id.chatcount).getText().toString());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // While paused, with no notification posted before, a third agent message posts one
        // notification with id 1, titled with the agent's name; resume brings the activity back to
        // the front.
        controller.pause();
        server.agentSays("Priya", "Are you there?");
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("Priya", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());
        controller.resume();

        server.endChat();
        // Ending the chat adds a row whose link, within its first 40 characters, points under the
        // server URL to /chemail/ followed by the company id passed to ChatManager.start.
        waitFor(() -> lastMessage(activity).toString().startsWith("Chat has ended."));
        URLSpan[] links = ((Spanned) lastMessage(activity)).getSpans(0, 40, URLSpan.class);
        assertTrue(links[0].getURL().startsWith(url + "/chemail/acme/"));
        assertEquals("Chat with us", text(activity, R.id.gmgChatInfo).getText().toString());
    }

    @Test
    public void offlineMessageSentWithProgressThenAnswer() throws Exception {
        server.state.put("online", false);
        LiveChatActivity activity = open("2");
        ((EditText) activity.findViewById(R.id.offChatName)).setText("Ann");
        ((EditText) activity.findViewById(R.id.offChatEmail)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.offChatMessage)).setText("Please call me");
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.offChatGreet).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The progress dialog shows as soon as the form is sent and closes when the server
        // answers; the thank-you alert then names the sender and the email address.
        assertTrue(activity.progressDialog.isShowing());
        waitFor(() -> !activity.progressDialog.isShowing());
        assertEquals("Message sent", alertTitle());
        assertEquals("Thank you Ann, we will get back to you at ann@example.com.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server receives the offline message wrapped as m=[...].
        assertTrue(server.received.get(0).contains("m=[Please call me]"));
    }

    @Test
    public void agentInfoAndImagesFromServer() throws Exception {
        // agentImageId 7 makes the activity fetch the image stored under agent_img/7; the logo
        // comes from company_logo followed by the company id.
        server.state.put("agentName", "Priya").put("agentDescription", "Payments desk").put("agentImageId", "7");
        server.images.put("agent_img/7", ChatStart.png(0x2E7D32));
        server.images.put("company_logo/acme", ChatStart.png(0x1A4F8B));
        LiveChatActivity activity = open("2");
        assertEquals("Priya", text(activity, R.id.agentName).getText().toString());
        assertEquals("Priya", text(activity, R.id.needhelp).getText().toString());
        assertEquals("Payments desk", text(activity, R.id.agentDesc).getText().toString());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.agentImage)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.compImage)).getDrawable() != null);
    }

    @Test
    public void panelControlsShowHideAndClose() {
        LiveChatActivity activity = open("1");
        View panel = activity.findViewById(R.id.chatOnline);
        // The pop bar opens the panel and hides the unread counter; the down control hides the
        // panel but keeps the activity, and close finishes it.
        activity.findViewById(R.id.popbar).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chatcount).getVisibility());
        activity.findViewById(R.id.popupdown).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.popclose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInEventsReachServer() {
        // Display type 5 with user extras is the logged-in case. The int-array flag extra and the
        // login each become an event sent to the server, in that order.
        LiveChatActivity activity = open(new Intent().putExtra("DISPTYPE", "5").putExtra("matriid", "M123")
                .putExtra("name", "Ravi").putExtra("Tag", "upgrade").putExtra("Priority", "high")
                .putExtra("NordaliaNonCallFlag", new int[]{1})).get();
        assertTrue(text(activity, R.id.welcomebm).getText().toString().startsWith("Hi Ravi, we have some special offers"));
        waitFor(() -> server.received.size() == 2);
        assertTrue(server.received.get(0).startsWith("event NordaliaNonCallFlag {"));
        assertTrue(server.received.get(1).startsWith("event logged in {"));
        // The login event carries the user id under "matrimony id" and the Tag extra under "tag".
        assertTrue(server.received.get(1).contains("\"matrimony id\":\"M123\""));
        assertTrue(server.received.get(1).contains("\"tag\":\"upgrade\""));
    }
}
