/*
 * Runs the socket verification once from start to end and prints each step. An activity creates
 * the socket from a payment response aimed at a local PushServerStandIn and starts its events. The
 * test waits for VerifyHandler to log the connection, has the server drop the client, and waits
 * until the progress dialog is cleared. It then prints the analytics events logged along the way,
 * and the activity's destroy callback ends the handler.
 */
package com.payu;

import android.app.Activity;

import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.BaseSocketHandler;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServerStandIn;

/** Start of the UPI socket verification: an activity creates the socket and starts its events. */
@RunWith(RobolectricTestRunner.class)
public class UpiStart {
    @Test
    public void start() throws Exception {
        UpiHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // try-with-resources closes the server even when an await fails its assertion.
        try (PushServerStandIn server = new PushServerStandIn()) {
            SocketPaymentResponse response = new SocketPaymentResponse();
            response.pushServiceUrl = server.url();
            response.referenceId = "REF1";
            // Only the push expiry is set here; the verification and poll intervals stay unset.
            response.sdkUpiPushExpiry = "300000";
            PayUSocketEventListener listener = new PayUSocketEventListener() {
                @Override
                public void onSocketCreated() {
                    System.out.println("listener: socket created for " + response.pushServiceUrl);
                }

                @Override
                public void errorReceived(int code, String message) {
                    System.out.println("listener: error " + code + " " + message);
                }
            };
            SocketHandler handler = SocketHandler.getInstance();
            handler.createSocket(response, activity, listener);
            handler.startSocketEvents("TXN1", "SES1", listener, null);
            // startSocketEvents has shown the shared progress dialog by now, so the static is not
            // null here.
            System.out.println("progress dialog showing: " + BaseSocketHandler.progressDialog.isShowing());
            UpiHost.await(() -> UpiHost.socketEvents().contains("VerifyHandler_ON_CONNECT"));
            System.out.println("push server: client connected with payuId " + server.payuIds);
            server.disconnectClients();
            UpiHost.await(() -> BaseSocketHandler.progressDialog == null);
            System.out.println("progress dialog dismissed on disconnect");
            // The stored events are one JSON object per line, each with an event field such as
            // VerifyHandler_ON_CONNECT.
            for (String event : UpiHost.socketEvents().split("\n")) {
                System.out.println("VerifyHandler logged: " + new JSONObject(event).getString("event"));
            }
            // Destroying disconnects the socket and drops the SocketHandler singleton, as the
            // handler tests check.
            handler.onActivityDestroyed(activity);
        }
    }
}
