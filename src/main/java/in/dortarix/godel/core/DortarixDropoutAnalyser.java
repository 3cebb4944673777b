/*
 * Builds a snapshot of the payment's state as a JSON object and hands it to the listener before
 * returning. The snapshot holds the web view's URL, the pages visited, the simple class name of
 * the fragment on show, whether an OTP was received and submitted, network availability, and
 * whether the payment status was sent. It only reads the fragment and SessionInfo and changes
 * neither.
 */
package in.dortarix.godel.core;

import android.webkit.WebView;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.DropoutInterface;
import in.dortarix.godel.util.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works out where a cancelled payment was dropped: the page, the assistant fragment shown, and
 * how far the OTP had come.
 */
public class DortarixDropoutAnalyser {
    private static DortarixDropoutAnalyser instance;

    public static synchronized DortarixDropoutAnalyser getInstance() {
        if (instance == null) {
            instance = new DortarixDropoutAnalyser();
        }
        return instance;
    }

    public void resetSingleton() {
        synchronized (DortarixDropoutAnalyser.class) {
            instance = null;
        }
    }

    /**
     * webView may be null, which leaves the url out. fragment and listener must be non-null.
     */
    public void getDropoutReasons(WebView webView, DortarixBrowserFragment fragment, DropoutInterface listener) {
        JSONObject reasons = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null url or fragment name is
            // absent from the result rather than stored as null.
            reasons.put("url", webView != null ? webView.getUrl() : null)
                    .put("pages_visited", fragment.getPastUrlCount())
                    .put("fragment", fragment.getCurrentFragment() != null ? fragment.getCurrentFragment().getClass().getSimpleName() : null)
                    .put("otp_received", fragment.getOtp() != null)
                    .put("otp_submitted", fragment.isOtpSubmitted())
                    .put("network_available", fragment.isNetworkAvailable())
                    .put("payment_status_sent", SessionInfo.getInstance().isPaymentStatusSent());
        } catch (JSONException e) {
            DortarixLogger.logException(DortarixDropoutAnalyser.class.getName(), e);
        }
        // Runs even after a JSONException, with whatever keys were put before it.
        listener.dropResult(reasons);
    }
}
