package com.payu.socketverification.socket;

import android.app.Activity;
import android.os.Handler;

import com.payu.payuanalytics.analytics.model.AnalyticsInstance;
import com.payu.socketverification.bean.SocketSession;
import com.payu.socketverification.interfaces.ActivityCallbacks;
import com.payu.socketverification.interfaces.FragmentListener;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.util.SocketLog;

import io.socket.client.Socket;

/**
 * Singleton that follows the payment's verification over the socket that SocketHandler hands it
 */
public class VerifyHandler extends BaseSocketHandler implements ActivityCallbacks {
    /** Code given to the listener when the socket cannot connect, SocketHandler's socket error code. */
    public static final int CONNECT_ERROR = 1003;

    public enum EventType {
        ON_CONNECT, ON_DISCONNECT, ON_CONNECT_ERROR
    }

    /** The verification's timings and addresses, from the payment response. */
    public static class PollTimings {
        public long pushExpiry;
        public long verificationInterval;
        public long pollInterval;
        public String referenceId;
        public String pushServiceUrl;
    }

    private static VerifyHandler instance;

    public AnalyticsInstance analyticsInstance;
    public Socket socket;
    public String transactionId;
    public String sessionId;
    public Activity activity;
    public FragmentListener fragmentListener;
    public ActivityCallbacks activityCallbacks;
    public Handler verificationHandler;
    public Handler pollingHandler;
    public final PollTimings pollTimings = new PollTimings();

    public static synchronized VerifyHandler getInstance() {
        if (instance == null) {
            instance = new VerifyHandler();
        }
        return instance;
    }

    /**
     * Called on the socket's event thread for connect, disconnect and connect_error: logs the
     * event; a disconnect or a connect error ends the wait, so the progress dialog is dismissed,
     * and a connect error is reported to the listener.
     *
     * @param type the event
     * @param args the event's arguments, the error for a connect error
     */
    void onSocketEvent(EventType type, Object... args) {
        Activity callerActivity = activity;
        if (callerActivity == null) {
            return;
        }
        if (analyticsInstance != null) {
            analyticsInstance.log(SocketLog.getAnalyticsEvent(callerActivity.getApplicationContext(),
                    "upi_socket", "VerifyHandler_" + type.name(), transactionId, sessionId));
        }
        if (type == EventType.ON_CONNECT) {
            return;
        }
        callerActivity.runOnUiThread(this::dismissProgressDialog);
        PayUSocketEventListener listener = SocketSession.SINGLETON.socketEventListener;
        if (type == EventType.ON_CONNECT_ERROR && listener != null) {
            listener.errorReceived(CONNECT_ERROR,
                    "Socket is not connected " + (args.length > 0 ? args[0] : ""));
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Cancels the verification: the socket stops and closes, and the dialog goes. */
    @Override
    public void onTranscationCancelled() {
        Socket verifySocket = socket;
        if (verifySocket != null) {
            verifySocket.off();
            verifySocket.disconnect();
        }
        dismissProgressDialog();
    }

    @Override
    public void onActivityCreated(Activity activity, PayUSocketEventListener listener) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
