/*
 * Stand-in for the UPI push server, which can't be had here: a socket.io server (netty-socketio) on
 * 127.0.0.1 at an ephemeral port with the /upi-response namespace. It keeps the payuId that each
 * client hands over in its handshake and can disconnect its clients.
 */
package pushserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServerStandIn implements AutoCloseable {
    /** The payuId of each client that connected, in order. */
    public final List<String> payuIds = new CopyOnWriteArrayList<>();

    private final SocketIOServer server;
    private final SocketIONamespace namespace;
    private final int port;

    public PushServerStandIn() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        namespace = server.addNamespace("/upi-response");
        namespace.addConnectListener(client -> payuIds.add(client.getHandshakeData().getSingleUrlParam("payuId")));
        server.start();
    }

    /** The push service URL to give the payment response. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void disconnectClients() {
        namespace.getAllClients().forEach(SocketIOClient::disconnect);
    }

    @Override
    public void close() {
        server.stop();
    }
}
