/*
 * Stand-in for the live-chat server, which can't be had here (README, "Live chat"): one company's chat
 * on 127.0.0.1 at a free port. Over socket.io (netty-socketio) it sends each client the company's state
 * and the agents' messages, and takes the visitor's messages, events and pre-chat details; the same port
 * answers the HTTP addresses the client builds: /offline_mail/, /agent_img/<id>/ and /company_logo/<id>/.
 * It speaks only what com.nordalia.livechat.client needs.
 */
package chatserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServer {
    /** The company's chat settings, labels, agent and online state: sent as a client asks for it, and by update(). */
    public final JSONObject state;
    /** What reached the server for the agents: "message ...", "event ...", "prechat ...", "auto ...", "offline_mail ...". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The images it serves, by path: "agent_img/<id>" and "company_logo/<id>". */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private SocketIOServer io;

    public ChatServer() throws JSONException {
        state = new JSONObject("{chatEnabled: true, alwaysEnabled: false, online: true, showPreChat: false,"
                + " offlineFormDisabled: false, showUnavailableGreeting: false, showAgentInfo: true,"
                + " labels: {}, companyConfig: {settings: {pcs: [], depts: []}},"
                + " agentImageId: '1', agentName: 'Agent', agentDescription: ''}");
    }

    /** Starts the server and returns its address, for serverUrl and siteUrl. */
    public String start() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "chatHttp", new Http());
            }
        });
        io.addEventListener("state", String.class, (client, companyId, ack) -> client.sendEvent("state", state.toString()));
        // The visitor's messages come as "<prefix char><text>"
        io.addEventListener("message", String.class, (client, text, ack) -> received.add("message " + text.substring(1)));
        io.addMultiTypeEventListener("event", (client, data, ack) -> received.add("event " + data.get(0) + " " + data.get(1)),
                String.class, String.class);
        io.addEventListener("prechat", String.class, (client, details, ack) -> received.add("prechat " + details));
        io.addEventListener("auto", Integer.class, (client, kind, ack) -> received.add("auto " + kind));
        io.start();
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        io.stop();
    }

    /** Sends the changed state to the connected clients. */
    public void update() {
        io.getBroadcastOperations().sendEvent("state", state.toString());
    }

    /** An agent's message to the visitors, as "1<agent>|<text>|<seconds>". */
    public void agentSays(String agent, String text) {
        io.getBroadcastOperations().sendEvent("message", "1" + agent + "|" + text + "|" + System.currentTimeMillis() / 1000L);
    }

    /** The agent ends the chat: "3-<chat id>". */
    public void endChat() {
        for (SocketIOClient client : io.getAllClients()) client.sendEvent("message", "3-" + client.getSessionId());
    }

    /** Keeps an offline message (n, e, p, m) for the agents and answers [sent, text]. */
    private String offlineMail(Map<String, List<String>> query) {
        String name = first(query, "n"), email = first(query, "e"), message = first(query, "m");
        if (!email.contains("@") || message.isEmpty()) {
            return new JSONArray().put(false).put("Please give your e-mail address and a message.").toString();
        }
        received.add("offline_mail " + query);
        return new JSONArray().put(true).put("Thank you " + name + ", we will get back to you at " + email + ".").toString();
    }

    private static String first(Map<String, List<String>> query, String key) {
        return query.containsKey(key) ? query.get(key).get(0).trim() : "";
    }

    /** The HTTP addresses, beside socket.io on the same port. */
    private final class Http extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            QueryStringDecoder query = new QueryStringDecoder(request.uri());
            request.release();
            String path = query.path().replaceAll("^/|/$", "");
            boolean mail = path.equals("offline_mail");
            byte[] body = mail ? offlineMail(query.parameters()).getBytes(StandardCharsets.UTF_8) : images.get(path);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    body == null ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.OK,
                    Unpooled.wrappedBuffer(body == null ? new byte[0] : body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, mail ? "application/json" : "image/png")
                    .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
