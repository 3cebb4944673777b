/*
 * Checks, under Robolectric, how SocketHandler opens a socket to the push service URL of a
 * SocketPaymentResponse, reports creation and errors to a PayUSocketEventListener, and hands the
 * socket and the response's timings to VerifyHandler when its events start. A PushServerStandIn on
 * a local URL accepts the connection, records the reference id each client sends and can drop its
 * clients. The tests share static state: SocketHandler.instance, the listener held by
 * SocketSession.SINGLETON and BaseSocketHandler.progressDialog, which the setup clears before it
 * takes a new handler. Effects on the socket side are seen through the analytics events that
 * VerifyHandler logs, which socketEvents reads back and await polls while the main looper runs.
 */
package com.payu;

import static com.payu.UpiHost.await;
import static com.payu.UpiHost.socketEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.payu.socketverification.bean.SocketSession;
import com.payu.socketverification.interfaces.FragmentListener;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.BaseSocketHandler;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.socket.VerifyHandler;

import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocketHandlerTest {
    /**
     * A copy-on-write list lets listener calls arriving on a thread other than the test's append
     * while the test thread compares or streams the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback becomes one string, so a test can compare the whole sequence; code 1003 with
     * the message "Socket is not created " is stored as "1003 Socket is not created ".
     */
    private final PayUSocketEventListener listener = new PayUSocketEventListener() {
        @Override
        public void onSocketCreated() {
            heard.add("created");
        }

        @Override
        public void errorReceived(int code, String message) {
            heard.add(code + " " + message);
        }
    };
    private PushServerStandIn server;
    private Activity activity;
    private SocketHandler handler;

    /**
     * UpiHost.start runs first so the key store and context exist before anything writes encrypted
     * analytics. The three statics are cleared next, and getInstance comes last so it builds a new
     * handler instead of returning one left by an earlier test.
     */
    @Before
    public void host() throws Exception {
        UpiHost.start();
        server = new PushServerStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocketHandler.instance = null;
        SocketSession.SINGLETON.socketEventListener = null;
        BaseSocketHandler.progressDialog = null;
        handler = SocketHandler.getInstance();
    }

    /**
     * Cancelling through VerifyHandler ends any verification this test started, so it cannot carry
     * into the next test; the server is closed afterwards.
     */
    @After
    public void stop() {
        VerifyHandler.getInstance().onTranscationCancelled();
        server.close();
    }

    /**
     * The timing fields are decimal strings of milliseconds. The start test shows them arriving in
     * VerifyHandler as the longs 300000, 5000 and 2000, together with the reference id REF1 that
     * the server later records.
     */
    private SocketPaymentResponse response(String pushServiceUrl) {
        SocketPaymentResponse response = new SocketPaymentResponse();
        response.pushServiceUrl = pushServiceUrl;
        response.referenceId = "REF1";
        response.sdkUpiPushExpiry = "300000";
        response.sdkUpiVerificationInterval = "5000";
        response.upiServicePollInterval = "2000";
        return response;
    }

    /**
     * Both overloads of createSocket call onSocketCreated. The second call replaces the socket
     * made by the first, and only the four-argument form stores a FragmentListener. The session
     * listener ends up as the one passed in.
     */
    @Test
    public void createSocketInBothFormsTellsTheListener() {
        handler.createSocket(response(server.url()), activity, listener);
        Socket first = handler.socket;
        FragmentListener fragmentListener = new FragmentListener() { };
        handler.createSocket(response(server.url()), activity, listener, fragmentListener);

        assertEquals(List.of("created", "created"), heard);
        assertNotNull(first);
        assertNotSame(first, handler.socket);
        assertSame(fragmentListener, handler.fragmentListener);
        assertSame(listener, SocketSession.SINGLETON.socketEventListener);
    }

    @Test
    public void badUrlReportsErrorToTheGivenListenerInBothForms() {
        // A different listener is placed in the session beforehand, so the test can tell whether
        // an error goes to the listener passed to createSocket or to the one left in the session.
        PayUSocketEventListener earlier = new PayUSocketEventListener() {
            @Override
            public void onSocketCreated() {
            }

            @Override
            public void errorReceived(int code, String message) {
                heard.add("earlier " + code);
            }
        };
        SocketSession.SINGLETON.socketEventListener = earlier;
        // The space makes the URL unusable, so no socket is created and code 1003 is reported,
        // with the trailing space kept in the message.
        handler.createSocket(response("http://bad host"), activity, listener);
        // The earlier listener is placed again because the first call may have replaced the
        // session listener, so the four-argument form meets the same stale listener.
        SocketSession.SINGLETON.socketEventListener = earlier;
        handler.createSocket(response("http://bad host"), activity, listener, null);

        assertEquals(List.of("1003 Socket is not created ", "1003 Socket is not created "), heard);
    }

    @Test
    public void startSocketEventsConnectsAndServerEventsReachVerifyHandler() throws Exception {
        TextView waiting = new TextView(activity);
        handler.createSocket(response(server.url()), activity, listener);
        // startSocketEvents copies the socket, activity, transaction id and parsed timings into
        // the VerifyHandler singleton and shows the shared progress dialog. It also adds the given
        // waiting view to a layout, which is why the view's parent is no longer null.
        handler.startSocketEvents("TXN1", "SES1", listener, waiting);

        VerifyHandler verifyHandler = VerifyHandler.getInstance();
        assertSame(handler.socket, verifyHandler.socket);
        assertSame(activity, verifyHandler.activity);
        assertEquals("TXN1", verifyHandler.transactionId);
        assertEquals(300000L, verifyHandler.pollTimings.pushExpiry);
        assertEquals(5000L, verifyHandler.pollTimings.verificationInterval);
        assertEquals(2000L, verifyHandler.pollTimings.pollInterval);
        assertEquals("REF1", verifyHandler.pollTimings.referenceId);
        assertTrue(BaseSocketHandler.progressDialog.isShowing());
        assertNotNull(waiting.getParent());

        // The connection completes off the main thread, so the test waits for VerifyHandler's
        // connect event instead of checking at once; by then the server has seen REF1 as the
        // client's payuId.
        await(() -> socketEvents().contains("VerifyHandler_ON_CONNECT"));
        assertEquals(List.of("REF1"), server.payuIds);
        assertTrue(socketEvents().contains("VerifyHandler_setSocket"));
        assertTrue(socketEvents().contains("VerifyHandler_initSocket"));

        // Dropping the client from the server side makes VerifyHandler handle a disconnect, which
        // dismisses the progress dialog and sets the static to null.
        server.disconnectClients();
        await(() -> BaseSocketHandler.progressDialog == null);
        assertTrue(socketEvents().contains("VerifyHandler_ON_DISCONNECT"));
    }

    @Test
    public void connectErrorReachesVerifyHandlerAndTheListener() throws Exception {
        // The URL is taken before the server closes, so the socket points at a port with nothing
        // listening and its connection attempt fails.
        String url = server.url();
        server.close();
        handler.createSocket(response(url), activity, listener);
        handler.startSocketEvents("TXN1", "SES1", listener, null);

        // On the connect error, VerifyHandler clears the progress dialog and passes CONNECT_ERROR,
        // followed by a space and a message, to the listener given to startSocketEvents.
        await(() -> BaseSocketHandler.progressDialog == null);
        assertTrue(heard.stream().anyMatch(text -> text.startsWith(VerifyHandler.CONNECT_ERROR + " ")));
        assertTrue(socketEvents().contains("VerifyHandler_ON_CONNECT_ERROR"));
    }

    /**
     * All three calls stop before anything starts. Without a socket, the listener hears code 1003
     * with the message asking for the socket to be created first. With a destroyed or a finishing
     * activity, nothing is reported beyond the two creations, VerifyHandler keeps a different
     * socket and no dialog is shown.
     */
    @Test
    public void startSocketEventsWithoutSocketOrLiveActivityStops() {
        // A live activity is set directly while no socket has been created, so the missing socket
        // is the only reason for stopping.
        handler.activity = activity;
        handler.startSocketEvents("TXN1", "SES1", listener, null);
        assertEquals(List.of("1003 Socket is null, please create socket before calling startSocketEvents()"), heard);

        heard.clear();
        Activity destroyed = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        // createSocket still succeeds with a destroyed activity; only startSocketEvents refuses
        // it.
        handler.createSocket(response(server.url()), destroyed, listener);
        handler.startSocketEvents("TXN1", "SES1", listener, null);
        handler.createSocket(response(server.url()), activity, listener);
        // finish marks the activity as finishing without destroying it, which is the second case
        // startSocketEvents refuses.
        activity.finish();
        handler.startSocketEvents("TXN1", "SES1", listener, null);

        assertEquals(List.of("created", "created"), heard);
        assertNotSame(handler.socket, VerifyHandler.getInstance().socket);
        assertNull(BaseSocketHandler.progressDialog);
    }

    /**
     * onActivityCreated sets the session listener, and onActivityStopped dismisses the progress
     * dialog. onActivityDestroyed also dismisses it, clears the listener, disconnects the socket
     * and drops the singleton, so getInstance then gives a new handler.
     */
    @Test
    public void activityCallbacksSetListenerDismissDialogAndDropTheHandler() throws Exception {
        handler.onActivityCreated(activity, listener);
        assertSame(listener, SocketSession.SINGLETON.socketEventListener);

        handler.createSocket(response(server.url()), activity, listener);
        handler.startSocketEvents("TXN1", "SES1", listener, null);
        ProgressDialog dialog = BaseSocketHandler.progressDialog;
        handler.onActivityStopped(activity);
        assertFalse(dialog.isShowing());

        // Stopping already dismissed the first dialog, so a new one is shown to prove that
        // destroying dismisses it as well.
        VerifyHandler.getInstance().showProgressDialog(activity);
        dialog = BaseSocketHandler.progressDialog;
        // Waiting for the connection first means the later wait for a disconnected socket can only
        // pass because onActivityDestroyed closed it.
        await(() -> handler.socket.connected());
        handler.onActivityDestroyed(activity);

        assertFalse(dialog.isShowing());
        assertNull(SocketSession.SINGLETON.socketEventListener);
        await(() -> !handler.socket.connected());
        assertNotSame(handler, SocketHandler.getInstance());
    }
}
