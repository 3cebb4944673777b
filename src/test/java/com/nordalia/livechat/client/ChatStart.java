/*
 * Runs the whole chat start in one Robolectric test: a ChatServer with agent details, a title
 * label and two images, then the host's ChatManager start and the service it asks for, then the
 * chat activity. The activity exchanges one message each way with the server, and the test prints
 * the screen's texts and what the server received. LiveChatActivityTest shares startChat and
 * waitFor, and png makes the server's images.
 */
package com.nordalia.livechat.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chatserver.ChatServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live chat's start: the stand-in chat server (stubs/chatserver), ChatManager's start and the service
 * it starts, then the chat screen; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {

    @Test
    public void start() throws Exception {
        ChatServer server = new ChatServer();
        server.state.put("agentName", "Priya").put("agentDescription", "Payments desk")
                .getJSONObject("labels").put("online_title", "Live Chat");
        server.images.put("agent_img/1", png(0x2E7D32));
        server.images.put("company_logo/acme", png(0x1A4F8B));
        // start returns the base URL, which is passed as both of ChatManager.start's URL
        // arguments.
        String url = server.start();
        try {
            startChat(url);
            Activity activity = Robolectric.buildActivity(LiveChatActivity.class,
                    new Intent().putExtra("DISPTYPE", "2").putExtra("domainName", "Payments")).setup().get();
            server.agentSays("Priya", "Hello! How can I help you?");
            // The agent's message arrives over the network, so the main looper runs until the
            // message list holds two rows.
            waitFor(() -> ((ViewGroup) activity.findViewById(R.id.listView)).getChildCount() == 2);
            ((EditText) activity.findViewById(R.id.gmgChatMessage)).setText("My payment is pending.");
            activity.findViewById(R.id.send_btn).performClick();
            // Waits both for the logo, fetched from the server, and for the server to receive the
            // sent message, since neither happens during the click itself.
            waitFor(() -> ((ImageView) activity.findViewById(R.id.compImage)).getDrawable() != null
                    && server.received.contains("message My payment is pending."));
            System.out.println("Screen:\n" + screen(activity.getWindow().getDecorView()));
            System.out.println("Server received: " + server.received);
        } finally {
            server.stop();
        }
    }

    /** The host's part: ChatManager's start, then the service it asks for, until it has the server's state. */
    static LiveChatService startChat(String url) {
        Application app = RuntimeEnvironment.getApplication();
        ChatManager.start(app, url, url, "acme");
        // Robolectric records the service intent without running it, so the test takes that intent
        // and builds the service itself; startCommand(0, 1) passes no flags and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        LiveChatService service = Robolectric.buildService(LiveChatService.class, intent).create()
                .startCommand(0, 1).get();
        // Returns only once the service reports itself connected, so activities built next see the
        // server's state.
        waitFor(() -> service.connected);
        return service;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // A 10000 ms deadline. The condition is checked before each sleep, so one that is already
        // true returns at once without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the tasks queued on the paused main looper, where background work posts its
            // results; without it the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the shown views, one a line. */
    static String screen(View view) {
        // Invisible and gone views are skipped along with their subtrees.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An EditText is also a TextView, so an empty input with hint Message shows as
            // [Message]; a view that is neither kind adds nothing.
            if (textView.getText().length() > 0) text.append(textView.getText()).append('\n');
            else if (textView.getHint() != null) text.append('[').append(textView.getHint()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** A small solid PNG, for the server's images. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Fills all 64 pixels of the 8 by 8 image: i % 8 is the column and i / 8 the row, so i =
        // 10 colours pixel (2, 1).
        for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
