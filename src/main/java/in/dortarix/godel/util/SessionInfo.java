/*
 * Holds one shared session object whose id is made when the object is created; reset discards it,
 * so the next getInstance starts afresh. Feature switches call disableGodel, startSession records
 * whether the assistant is on and tracks the start, and the page's status reports build up through
 * setPaymentStatus. The other methods read screen, network, permission, version, settings,
 * location and device-id facts from whatever context the caller passes.
 */
package in.dortarix.godel.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.core.PaymentDetails;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.LocationDetector;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment session: its id, whether the assistant ("godel") is on for it, the payment
 * statuses that the page reports, and facts about the device for the tracker.
 */
public class SessionInfo {
    private static SessionInfo instance;
    /**
     * A random UUID for each object, so each reset followed by getInstance gives a new session id.
     */
    private String sessionId = UUID.randomUUID().toString();
    private String disabledReason;
    /**
     * Set by startSession and left alone by a later disableGodel, so wasGodelEnabled tells how the
     * session began.
     */
    private boolean godelEnabledAtStart;
    private String clientId;
    private PaymentDetails paymentDetails;
    private JSONObject paymentStatuses = new JSONObject();
    private boolean paymentStatusSent;
    private Context context;

    public static synchronized SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so this long-lived object holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Drops this session's state; the next getInstance starts a new session with a new id.
     */
    public void reset() {
        synchronized (SessionInfo.class) {
            // Callers still holding the old object keep its state; only later getInstance calls
            // see the new session.
            instance = null;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void startSession() {
        // isGodelDisabled is read before tracking, so a switch that is already off at the start
        // makes wasGodelEnabled false for the whole session.
        godelEnabledAtStart = !isGodelDisabled();
        GodelTracker.getInstance().trackKeyValue("session_started", sessionId);
    }

    public void disableGodel(String reason) {
        // The first reason wins: later calls neither replace it nor track again.
        if (disabledReason == null) {
            disabledReason = reason;
            GodelTracker.getInstance().trackKeyValue("godel_disabled", reason);
        }
    }

    /**
     * Off once a feature switch turned it off, or while the session has met one of the config's
     * lose-config conditions (the browser fragment's session flag).
     */
    public boolean isGodelDisabled() {
        return disabledReason != null || DortarixBrowserFragment.isSessionFlagSet();
    }

    public boolean wasGodelEnabled() {
        return godelEnabledAtStart;
    }

    public boolean isLoggingDisabled() {
        return !DortarixBrowserFragment.isLogsPostingEnabled();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    /**
     * The statuses as a JSON object text, e.g. {"bank_payment_status":"SUCCESS"}; merged into
     * those already known.
     */
    public void setPaymentStatus(String statuses) {
        try {
            JSONObject update = new JSONObject(statuses);
            // Keys in the update overwrite known ones and the rest stay: known {"a":"X"} plus
            // {"a":"Y","b":"Z"} gives {"a":"Y","b":"Z"}.
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                paymentStatuses.put(key, update.get(key));
            }
            // Set even when the update is {}. Text that is not a JSON object leaves both the
            // statuses and this flag as they were.
            paymentStatusSent = true;
        } catch (JSONException e) {
            DortarixLogger.logError(SessionInfo.class.getName(), "Payment status not understood: " + statuses, e);
        }
    }

    public JSONObject getPaymentStatuses() {
        // Returns the same object the updates merge into, so the caller also sees later statuses.
        return paymentStatuses;
    }

    public boolean isPaymentStatusSent() {
        return paymentStatusSent;
    }

    public void recordHostActivity(Activity activity) {
        GodelTracker.getInstance().trackKeyValue("host_activity", activity.getClass().getName());
    }

    public boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public String getScreenWidth(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
    }

    public String getScreenHeight(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
    }

    public String getScreenPpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return String.valueOf(metrics.densityDpi);
    }

    private NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public String getNetworkInfo(Context context) {
        NetworkInfo network = activeNetwork(context);
        // Type and subtype names joined by a slash, such as MOBILE/LTE; "none" when there is no
        // active network.
        return network == null ? "none" : network.getTypeName() + "/" + network.getSubtypeName();
    }

    public int getNetworkType(Context context) {
        NetworkInfo network = activeNetwork(context);
        // -1 when there is no active network.
        return network == null ? -1 : network.getType();
    }

    public boolean isMobileDataConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        // The active network must be connected as well as of the mobile type; a network that is
        // still connecting gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isWifiConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "" when the package manager cannot find this app's package.
            return "";
        }
    }

    public boolean isDevOptionsEnabled(Context context) {
        // A missing setting reads as 0, so it counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public JSONObject getDeviceLocation(Context context) {
        return LocationDetector.getInstance().getLocation(context);
    }

    /**
     * A hash of the Android id: this app may read no hardware identifier.
     */
    public String getDeviceId(Context context) {
        // Null when the Android id is null, because hash returns null for null.
        return EncryptionHelper.getInstance().hash(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
