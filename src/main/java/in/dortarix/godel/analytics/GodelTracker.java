/*
 * Singleton that buffers events as JSON objects in pending and sends them in batches. trackEvent
 * and its helpers add to pending under its lock. A daemon timer started by onSessionInitialized
 * takes a batch every five seconds, and exitTrackingWithDelay stops the timer and takes one last
 * batch. A failed post puts its batch back at the head of pending, so the events are retried in
 * their original order.
 */
package in.dortarix.godel.analytics;

import in.dortarix.godel.core.PaymentDetails;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.GodelFragment;
import in.dortarix.godel.util.SessionInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the session's events and posts them to the analytics endpoint: first when the session
 * is initialized, then every few seconds, and a last time when the session ends. The session's own
 * logs posting setting decides at each post: while it is off, its events are dropped, not posted.
 * Events tracked before the session's client id or bank is known get them when they are posted.
 */
public class GodelTracker {
    private static final String TAG = GodelTracker.class.getName();
    private static final long POST_INTERVAL_MILLIS = 5000L;
    private static GodelTracker instance;
    /**
     * Static so that setState works before getInstance; it is read only for the session_state
     * event at exit.
     */
    private static DortarixBrowserFragment.state state;
    /**
     * Guarded by its own lock, separate from the instance lock that guards postTimer.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    private Timer postTimer;
    private String clientId;
    private String bank;

    public static synchronized GodelTracker getInstance() {
        if (instance == null) {
            instance = new GodelTracker();
        }
        return instance;
    }

    public static void setState(DortarixBrowserFragment.state newState) {
        state = newState;
        if (newState == DortarixBrowserFragment.state.STARTING) {
            getInstance().startSession();
        }
    }

    /** A new session starts: the last one's client id and bank go, and its events too if it posts none. */
    private void startSession() {
        clientId = null;
        bank = null;
        // When posting is on, leftover events stay and go out with the next batch, where any that
        // lack a client id or bank take the new session's values.
        if (!DortarixBrowserFragment.isLogsPostingEnabled()) {
            synchronized (pending) {
                pending.clear();
            }
        }
    }

    public String getSessionId() {
        return SessionInfo.getInstance().getSessionId();
    }

    public void trackEvent(Event event) {
        try {
            // Putting a null clientId or bank removes the key, so events tracked before these are
            // known lack them, and takeBatch fills them in. session_id is read now.
            JSONObject json = event.toJSON().put("session_id", getSessionId()).put("client_id", clientId).put("bank", bank);
            synchronized (pending) {
                pending.add(json);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Event not tracked", e);
        }
    }

    public void trackMessage(String message) {
        trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("message").setValue(message));
    }

    public void trackMessage(String label, String message) {
        trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel(label).setValue(message));
    }

    public void trackKeyValue(String key, String value) {
        trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel(key).setValue(value));
    }

    public void trackException(String message, Date at, Throwable throwable) {
        trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("exception")
                .setValue(message + " at " + at.getTime() + ": " + Log.getStackTraceString(throwable)));
    }

    public void trackPaymentDetails(PaymentDetails paymentDetails) {
        if (paymentDetails != null) {
            trackKeyValue("payment_details", paymentDetails.toJSON().toString());
        }
    }

    public void trackAppInfo(String sourceDir, String packageName, String appName, Map<String, String> appInfo) {
        // Starts from the app info map, so any source_dir, package_name or app_name keys in it are
        // overwritten.
        JSONObject json = new JSONObject(appInfo);
        try {
            json.put("source_dir", sourceDir).put("package_name", packageName).put("app_name", appName);
        } catch (JSONException e) {
            Log.w(TAG, "App info incomplete", e);
        }
        trackKeyValue("app_info", json.toString());
    }

    public void trackFragment(String url, GodelFragment fragment) {
        trackEvent(new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setLabel("fragment_shown")
                .setValue(fragment.getClass().getSimpleName() + " at " + url));
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        trackPaymentDetails(paymentDetails);
    }

    /**
     * Applies to events tracked from now on, and to buffered events without a client id when their
     * batch is taken.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBackPressed(boolean backPressed) {
        trackKeyValue("back_pressed", String.valueOf(backPressed));
    }

    public void markOtpReceived(boolean received) {
        trackKeyValue("otp_received", String.valueOf(received));
    }

    public synchronized void onSessionInitialized() {
        // A second call while the timer runs schedules nothing. The timer thread is a daemon, so
        // it does not keep the process alive.
        if (postTimer == null) {
            postTimer = new Timer("godel-analytics", true);
            // The first run is immediate, then runs repeat every POST_INTERVAL_MILLIS: at 0 s, 5
            // s, 10 s and so on.
            postTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JSONArray batch;
                    // a run still going when the session ends takes nothing: the events are the next session's
                    synchronized (GodelTracker.this) {
                        // Locking the tracker orders this check against exitTrackingWithDelay,
                        // which sets postTimer to null while holding the same lock.
                        batch = postTimer != null ? takeBatch() : new JSONArray();
                    }
                    // Posting runs outside the lock, so tracking and exit do not wait on the
                    // network.
                    post(batch);
                }
            }, 0L, POST_INTERVAL_MILLIS);
        }
    }

    /**
     * Stops the timer and posts what is left on a thread of its own, so the ending session does
     * not wait for the network.
     */
    public synchronized void exitTrackingWithDelay() throws JSONException {
        // Tracked before the batch is taken, so the final state goes out with it.
        trackKeyValue("session_state", String.valueOf(state));
        if (postTimer != null) {
            // Cancelling stops future runs, but a run already past its check still posts the batch
            // it took.
            postTimer.cancel();
            postTimer = null;
        }
        JSONArray batch = takeBatch();
        new Thread(() -> post(batch), "godel-analytics-exit").start();
    }

    /** The events to post now, with this session's client id and bank; none while posting is off. */
    private JSONArray takeBatch() {
        JSONArray batch = new JSONArray();
        synchronized (pending) {
            // The check is made for each batch, so turning posting on later does not bring back
            // events cleared while it was off.
            if (DortarixBrowserFragment.isLogsPostingEnabled()) {
                for (JSONObject json : pending) {
                    try {
                        // The objects in pending are changed in place, and a key set at tracking
                        // time is kept: an event tracked with client id A keeps A even after
                        // setClientId(B).
                        if (!json.has("client_id")) {
                            json.put("client_id", clientId);
                        }
                        if (!json.has("bank")) {
                            json.put("bank", bank);
                        }
                        batch.put(json);
                    } catch (JSONException e) {
                        Log.w(TAG, "Event not posted", e);
                    }
                }
            }
            pending.clear();
        }
        return batch;
    }

    private void post(JSONArray batch) {
        String endpoint = DortarixBrowserFragment.getAnalyticsEndpoint();
        // With no endpoint, the batch is discarded, not put back.
        if (endpoint == null || batch.length() == 0) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any status outside 2xx, for example 500, where 500 / 100 is 5, is handled like a
            // network failure.
            if (code / 100 != 2) {
                throw new java.io.IOException("analytics endpoint answered " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "Posting analytics failed, keeping " + batch.length() + " events", e);
            synchronized (pending) {
                // Inserting at index i puts the batch back ahead of events tracked in the
                // meantime, in its original order: a batch [a, b] with pending [c] becomes [a, b,
                // c].
                for (int i = 0; i < batch.length(); i++) {
                    pending.add(i, batch.optJSONObject(i));
                }
            }
        }
    }
}
