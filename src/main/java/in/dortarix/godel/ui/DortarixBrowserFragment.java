package in.dortarix.godel.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DummyWebviewClient;
import in.dortarix.godel.browser.DortarixWebChromeClient;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.browser.WebviewClientImpl;
import in.dortarix.godel.core.AssetService;
import in.dortarix.godel.core.Card;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.Constants;
import in.dortarix.godel.core.DortarixDropoutAnalyser;
import in.dortarix.godel.core.LoggingUtil;
import in.dortarix.godel.core.OtpSms;
import in.dortarix.godel.core.PaymentDetails;
import in.dortarix.godel.core.RemoteAssetService;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.dialog.DortarixBranding;
import in.dortarix.godel.ui.dialog.DortarixWaitingDialogManager;
import in.dortarix.godel.ui.uber.UberController;
import in.dortarix.godel.util.DropoutInterface;
import in.dortarix.godel.util.EncryptionHelper;
import in.dortarix.godel.util.FragmentConfig;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.DortarixRunnable;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.godel.util.OnSwipeTouchListener;
import in.dortarix.godel.util.OtpUtil;
import in.dortarix.godel.util.SessionInfo;
import in.dortarix.godel.util.UncaughtExceptionHandler;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own listener for value animations, dialog cancel, location, clicks, touches,
 * global layout, on-screen-display expand animations and dropout results, so all of these
 * callbacks read and write the same instance fields and must run on the main thread.
 */
public class DortarixBrowserFragment extends GodelFragment implements ValueAnimator.AnimatorUpdateListener,
        DialogInterface.OnCancelListener, LocationListener, View.OnClickListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, OnScreenDisplay.View.ExpandAnimationListener, DropoutInterface {
    /**
     * Properties from an optional asset file. It stays null until loadGodelProperties or
     * loadProperties runs, and getGodelProperty returns null for every key while it is null.
     */
    private static Properties godelProperties;
    /**
     * Filled by parseAcsFormParams only when the arguments carry "acs_url". When it is non-null,
     * loadInitialUrl loads a blank local page instead of the merchant URL, and injectAcsForm later
     * hands these four values to the page script.
     */
    private static Map<String, String> acsFormParams;
    /**
     * Alias of the key that storeCustomerIdKey creates in the Android key store and that
     * saveCustomerId and readCustomerId use. onAttach builds it from a version string resource, so
     * a different string points to a different key and earlier stored IDs can no longer be read.
     */
    public static String keyAlias;
    private static KeyValueStore keyValueStore;
    /**
     * The fragment that is saved to and restored from the instance state bundle. onCreateView
     * overwrites it with whichever instance last created its view, and resetStaticState clears it.
     */
    public static DortarixBrowserFragment parentFragment;
    private static String lastSessionId;
    /**
     * STARTING while the fragment is in the foreground and FINISHING after onPause. onResume reads
     * it before overwriting it, to tell that the app came back from the background.
     */
    public static state currentState;
    /**
     * The process-wide handler that was in place before onActivityCreated installed this library's
     * handler, kept so that endSession can put it back.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Kept static so that the runnables handed to ConfigService by preInit stay reachable after
     * that call returns. resetStaticState clears both.
     */
    private static preInitRunnable successRunnable;
    private static preInitRunnable failureRunnable;
    private static boolean canStoreCustomerId = true;
    /**
     * Set to true only when the user confirms the cancel dialog. setCurrentState and
     * resetStaticState tear down shared singletons and static fields only while it is true, so a
     * plain backgrounding or a session that has already restarted keeps them.
     */
    public static boolean sessionEnded = false;
    /**
     * Armed when connectivity is lost so that the next "connected" broadcast triggers one page
     * reload. It is cleared when that reload runs or when the reload button is tapped.
     */
    public static boolean networkListenerEnabled = false;
    /**
     * Tells the reload dialog's dismiss handler whether the dismissal came from the reload button.
     * Only when it is false is the last WebView load error reported to the host.
     */
    public static boolean reloadClicked = false;
    private static final String TAG = DortarixBrowserFragment.class.getName();
    private static boolean verifyAssets = true;
    public static boolean fragmentPaused = false;
    private static boolean logsPostingEnabled = true;
    /**
     * Payment fields shared with tracking and helper code. Each constructor call also replaces
     * this object with a fresh one.
     */
    private static PaymentDetails paymentDetails = new PaymentDetails();
    private static String acsJsSource = null;
    private static String uberJsSource = null;
    private static String uberHtmlSource = null;
    private static boolean sessionFlag = false;
    private static String configLocation = null;
    private static String analyticsEndpoint = null;
    private static JSONObject cacheableConfig = null;
    private static List<JSONObject> pendingConfigs = new ArrayList<>();
    private static Double defaultScale = 0.0;
    private static Long defaultTimeoutMillis = 3000L;
    private static int defaultDelayMillis = 3000;
    private static int maxDelayMillis = 5000;
    /**
     * Computed once when the class loads: the session id with its dashes removed, between fixed
     * prefix and suffix letters. For example, the id "ab-cd" gives "VRabcdS".
     */
    private static String sessionKey = "VR" + SessionInfo.getInstance().getSessionId().replaceAll("-", "") + "S";
    /**
     * Guards against showing the reload dialog twice. It is reset by the dialog's dismiss
     * listener, so it stays true until a real dismissal happens.
     */
    private static boolean reloadDialogShowing = false;
    static Dialog reloadDialog = null;
    private static boolean cookiesCleared = false;
    private static boolean openConnectionCalled = false;
    /**
     * The most recently constructed instance. Static helpers such as canStoreCustomerIdCheck read
     * their Context through it, so they need an instance that has been attached.
     */
    private static DortarixBrowserFragment currentInstance = null;
    private String progressBarColor;
    private View rootView;
    private FrameLayout webViewLayout;
    private ProgressBar progressBar;
    private DortarixWebView webView;
    private DortarixWebViewClient webViewClient;
    private String loadingMessage;
    /**
     * Null until setBank fills it from the per-bank OTP settings. getOtpTimeout falls back to
     * 45000 ms while it is null.
     */
    private Integer otpTimeoutMillis;
    private Integer customHeight;
    private Integer customWidth;
    private String currentSmsUrl;
    private String postData;
    private String userAgent;
    private FragmentManager childFragmentManager;
    private boolean showDortarixAutoHelp;
    private ConnectivityChangeReceiver connectivityReceiver;
    /**
     * Makes onPageMatched run its transaction-started hook only once per instance.
     */
    private boolean pageMatched;
    private boolean customerIdAutoSave;
    private boolean hardwareAccelerationEnabled;
    /**
     * The input field whose keystrokes trackTyping is measuring. A stop event reported for any
     * other field is ignored.
     */
    private String typingField;
    private Constants.CountdownTimerFragment countdownFragment;
    private SmsReceiver smsReceiver;
    private String url;
    private DortarixWebChromeClient webChromeClient;
    /**
     * Small fragment shown in the input area in place of a helper hidden by hideAssistantFragment,
     * so the user can bring the helper back. It is non-null only while a helper is hidden this
     * way.
     */
    private GodelFragment showButtonFragment;
    /**
     * The helper fragment committed into the input area, or null. It is set only by showFragment
     * and cleared by removeAssistantFragment. onGlobalLayout, the typed getters and back-press
     * logging all depend on it.
     */
    private GodelFragment currentFragment;
    private AlertDialog retryOptionsDialog;
    private String acsTarget;
    private GestureDetectorCompat gestureDetector;
    private LocationManager locationManager;
    /**
     * Overwritten from config on every call to isBlacklistedDialogDomain.
     */
    private String[] blacklistDialogDomains;
    private OnScreenDisplay onScreenDisplay;
    private View animatedView;
    private AlertDialog cancelDialog;
    private boolean progressDialogEnabled;
    private View emptyView;
    private View midLineView;
    private String[] whitelistedDialogDomains;
    private OnSwipeTouchListener swipeListener;
    private CountDownTimer reloadTimer;
    /**
     * Filled by cancelTransaction from the stored payment statuses, with "UNKNOWN" for any that is
     * missing. getInferredPaymentStatus combines these three.
     */
    public String bankStatus;
    public String pgStatus;
    public String aggregatorStatus;
    public String inferredStatus;
    public UberController uberController;
    DortarixWebviewCallback webviewCallback;
    DortarixBackButtonCallback backButtonCallback;
    /**
     * The host activity captured in onAttach. Several methods use this field rather than
     * getContext(), so they depend on onAttach having run.
     */
    private Context context = null;
    private boolean hasReadPhoneState;
    private boolean initialLoad;
    private JSONObject deviceIds;
    private String[] whitelistedTrustDomains;
    private String currentUrlAcs;
    private String previousUrlAcs;
    private String lastFragmentName;
    /**
     * Decides whether the retry dialog shows a third "regenerate" item. The click handler maps
     * item index 2 to regeneration only when that item is present.
     */
    private Boolean regenerateEnabled;
    /**
     * Counts helper fragments shown other than the waiting fragment. cleanUpViews reports whether
     * it ever became positive.
     */
    private Integer sessionCounter;
    /**
     * Records the outcome of the SMS permission request until the next onResume, because the
     * result can arrive while the fragment is not resumed. onResume acts on the pair and then
     * clears both.
     */
    private boolean pendingSmsRemove;
    private boolean pendingSmsDenied;
    private Map<String, String> customHeaders;
    private boolean hasSendSmsPermission;
    private boolean hasReadSmsPermission;
    private boolean hasReceiveSmsPermission;
    private Boolean waitingFragmentEnabled;
    private boolean otpEnabled;
    private boolean passwordEnabled;
    private Integer retryCount;
    private boolean transactionAborted;
    private String currentPage;
    /**
     * Timestamp handed to the OTP fragment on each resume, so it can check for SMS messages that
     * arrived since then.
     */
    private Long otpReadTime;
    private Long smsReadWindowMillis;
    private Long sessionStartMillis;
    private long sessionStartTime;
    /**
     * Length of the password input at the previous change. A shorter new input counts as one
     * backspace in backspaceCount.
     */
    private int previousLength;
    private int backspaceCount;
    private String acsType;
    /**
     * Upper bound on how many "udf_" arguments are copied into the payment details.
     * loadExtraParameters replaces this default with the stored preference.
     */
    private Integer extraParamLimit;
    private boolean customerIdCheckbox;
    private boolean merchantBackHandling;
    private boolean passwordFragmentEnabled;
    private boolean customerIdFragmentEnabled;
    private JSONObject sessionPayload;
    Dialog helpDialog;
    private long typingStartTime;
    /**
     * Milliseconds between successive keystrokes in the tracked field. The first entry is always
     * 0, because the first keystroke also sets lastKeystrokeTime.
     */
    private ArrayList<Long> keystrokeIntervals;
    private long lastKeystrokeTime;
    private boolean autoRetryEnabled;
    private boolean transactionStarted;
    private boolean customBrandingEnabled;
    private String brandingVersion;
    private boolean retainState;
    /**
     * Names of web cache files that were still within their TTL when cleanWebCache pruned the
     * cache directory.
     */
    public ArrayList<String> cachedFiles;
    private String sslWhitelistRegex;
    private boolean renewRemoteAssets;
    private boolean smsReceiverRegistered;
    /**
     * Copy of the merchant arguments, exposed to page scripts as a JSON string through
     * getParamsJson.
     */
    JSONObject paramsJson;
    /**
     * ACS URLs in the order they were seen, under keys ending with a running index, so length()
     * equals the number of stored URLs.
     */
    JSONObject pastUrls;
    private int swipeCount;
    private int locationMinTime;
    private float locationMinDistance;
    private boolean activityInBackground;
    private String fallbackText;
    /**
     * Tells onAnimationUpdate whether to apply the animated value as a height or as bottom padding
     * of animatedView.
     */
    private Constants.AnimationType animationType;
    /**
     * Keeps showOnScreenDisplay from animating the bar in a second time while it is already shown.
     */
    public boolean osdVisible;
    private JSONObject transactionDetails;
    public boolean animationRunning;
    private DortarixBranding brandingInterface;

    /**
     * Each construction replaces the static paymentDetails and currentInstance, so creating a
     * second instance discards the payment fields parsed by the first and redirects the static
     * helpers to the new instance.
     */
    public DortarixBrowserFragment() {
        hasReadPhoneState = false;
        initialLoad = true;
        deviceIds = new JSONObject();
        whitelistedTrustDomains = new String[0];
        currentUrlAcs = "";
        previousUrlAcs = null;
        lastFragmentName = "";
        regenerateEnabled = Boolean.FALSE;
        sessionCounter = 0;
        pendingSmsRemove = false;
        pendingSmsDenied = false;
        customHeaders = null;
        hasSendSmsPermission = false;
        hasReadSmsPermission = false;
        hasReceiveSmsPermission = false;
        waitingFragmentEnabled = Boolean.TRUE;
        otpEnabled = true;
        passwordEnabled = true;
        retryCount = 0;
        transactionAborted = false;
        currentPage = null;
        otpReadTime = 0L;
        // Default window of 90 seconds used when reading SMS messages received before the OTP
        // fragment started.
        smsReadWindowMillis = 90000L;
        sessionStartMillis = 0L;
        sessionStartTime = System.currentTimeMillis();
        previousLength = 0;
        backspaceCount = 0;
        acsType = "";
        // Starting value only; loadExtraParameters replaces it with the stored preference, or 5 if
        // none is stored.
        extraParamLimit = 2;
        customerIdCheckbox = true;
        merchantBackHandling = false;
        passwordFragmentEnabled = true;
        customerIdFragmentEnabled = true;
        sessionPayload = new JSONObject();
        helpDialog = null;
        typingStartTime = System.currentTimeMillis();
        keystrokeIntervals = new ArrayList<>();
        lastKeystrokeTime = 0L;
        autoRetryEnabled = true;
        transactionStarted = false;
        customBrandingEnabled = false;
        brandingVersion = "v1";
        retainState = false;
        cachedFiles = new ArrayList<>();
        sslWhitelistRegex = null;
        renewRemoteAssets = true;
        smsReceiverRegistered = false;
        paramsJson = new JSONObject();
        pastUrls = new JSONObject();
        swipeCount = 0;
        locationMinTime = 1000;
        locationMinDistance = 50.0F;
        activityInBackground = false;
        fallbackText = null;
        animationType = null;
        osdVisible = false;
        transactionDetails = new JSONObject();
        animationRunning = false;
        brandingInterface = null;
        paymentDetails = new PaymentDetails();
        currentInstance = this;
    }

    /**
     * Dismisses only when both the flag and the dialog are set. The dismissal fires the
     * RELOAD_BUTTON dismiss listener, which clears the flag and the static dialog and, unless the
     * reload button was tapped, reports the last load error.
     */
    public static void dismissReloadDialog() {
        try {
            if (reloadDialogShowing) {
                if (reloadDialog != null) {
                    reloadDialog.dismiss();
                    DortarixLogger.debug(TAG, "dismissReloadDialog : Dismissing Reload DialogBox");
                    return;
                }
            }
            DortarixLogger.debug(TAG, "dismissReloadDialog : Reload DialogBox not present");
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while dismissing Dialog", e);
        }
    }

    /**
     * Returns its argument unchanged, so preInitRunnable can store a source URL and the value
     * stays readable through getAcsJsSource for loadCacheableConfig.
     */
    public static String setAcsJsSource(String source) {
        acsJsSource = source;
        return source;
    }

    public static String setUberJsSource(String source) {
        uberJsSource = source;
        return source;
    }

    public static String setUberHtmlSource(String source) {
        uberHtmlSource = source;
        return source;
    }

    public static boolean shouldVerifyAssets() {
        return verifyAssets;
    }

    public static boolean isLogsPostingEnabled() {
        return logsPostingEnabled;
    }

    /**
     * Walks every interface and address in enumeration order and returns the first non-loopback
     * address whose text is IPv4; IPv6 addresses are skipped. It returns "" when no address
     * matches or when enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(hostAddress)) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Failed to Retreive IP address", e);
        }
        return "";
    }

    public static PaymentDetails getPaymentDetails() {
        return paymentDetails;
    }

    public static String getAnalyticsEndpoint() {
        return analyticsEndpoint;
    }

    public static String getConfigLocation() {
        return configLocation;
    }

    /**
     * Lets an "analytics_endpoint" entry in the asset properties replace the endpoint that
     * onAttach read from resources. It must run after loadGodelProperties; otherwise
     * getGodelProperty returns null and nothing is replaced.
     */
    private void applyAnalyticsOverride() {
        String endpoint = getGodelProperty("analytics_endpoint");
        if (endpoint != null) {
            analyticsEndpoint = endpoint;
            Event event = new Event().setValue("Overriding analytics endpoint with " + endpoint + " for " + paymentDetails.getClientId())
                    .setLabel("info").setCategory(Event.Category.GODEL);
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * Same override for the config location, keyed by "config_source". It is static so that
     * preInit can apply it before any fragment exists; onAttach calls it again after resetting
     * configLocation from resources.
     */
    private static void applyConfigOverride() {
        String location = getGodelProperty("config_source");
        if (location != null) {
            configLocation = location;
            Event event = new Event()
                    .setValue("overriding configjs location with " + location + " for merchant: " + paymentDetails.getClientId()).setLabel("info")
                    .setCategory(Event.Category.GODEL);
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * Asks PackageManager about the host package directly, unlike the READ and RECEIVE checks,
     * which go through SessionInfo.
     */
    private void checkSendSmsPermission() {
        hasSendSmsPermission = getHostActivity().getPackageManager().checkPermission(Manifest.permission.SEND_SMS, getHostActivity().getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    private void checkReadSmsPermission() {
        hasReadSmsPermission = SessionInfo.getInstance().hasPermission(getActivity(), Manifest.permission.READ_SMS);
    }

    private void checkReceiveSmsPermission() {
        hasReceiveSmsPermission = SessionInfo.getInstance().hasPermission(getActivity(), Manifest.permission.RECEIVE_SMS);
    }

    private void checkReadPhoneState() {
        hasReadPhoneState = SessionInfo.getInstance().hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Priority 999 puts this receiver near the front for the ordered SMS_RECEIVED broadcast.
     * Without RECEIVE_SMS no receiver is created and only an event is logged. Any throwable is
     * logged and swallowed so that a registration failure does not interrupt onResume.
     */
    private void registerSmsReceiver() {
        checkReceiveSmsPermission();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(999);
        try {
            if (hasReceiveSmsPermission) {
                smsReceiver = new SmsReceiver();
                getHostActivity().registerReceiver(smsReceiver, intentFilter);
                DortarixLogger.debug(TAG, "Registered SMS receiver");
                Event event = new Event().setValue("sms").setLabel("receiver_registered").setCategory(Event.Category.UI);
                GodelTracker.getInstance().trackEvent(event);
            } else {
                Event event = new Event().setValue("no permission to receive sms").setLabel("sms").setCategory(Event.Category.UI);
                GodelTracker.getInstance().trackEvent(event);
            }
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Failed to register SMS broadcast receiver (Ignoring)", t);
        }
    }

    /**
     * The flag becomes true even when registerSmsReceiver created nothing because the permission
     * was missing, so later resumes do not try to register again while the flag stays set.
     */
    private void registerSmsReceiverOnce() {
        if (!smsReceiverRegistered) {
            registerSmsReceiver();
        }
        smsReceiverRegistered = true;
    }

    /**
     * Called on every onResume and undone on every onPause, so the two calls must stay paired.
     * Each registration uses a new receiver object.
     */
    private void registerConnectivityReceiver() {
        try {
            connectivityReceiver = new ConnectivityChangeReceiver();
            getHostActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            DortarixLogger.debug(TAG, "Registered Connectivity receiver");
            Event event = new Event().setValue("connectivity").setLabel("receiver_registered").setCategory(Event.Category.UI);
            GodelTracker.getInstance().trackEvent(event);
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Failed to register Connectivity receiver (Ignoring)", t);
        }
    }

    /**
     * The flag is cleared before unregistering, so it is false even if unregisterReceiver throws.
     */
    private void unregisterSmsReceiver() {
        try {
            if (smsReceiver != null && smsReceiverRegistered) {
                smsReceiverRegistered = false;
                getHostActivity().unregisterReceiver(smsReceiver);
                smsReceiver = null;
                DortarixLogger.debug(TAG, "Unregistered SMS receiver");
                Event event = new Event().setValue("sms").setLabel("receiver_unregistered").setCategory(Event.Category.UI);
                GodelTracker.getInstance().trackEvent(event);
            }
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Failed to unregister SMS receiver (Ignoring)", t);
        }
    }

    private void unregisterConnectivityReceiver() {
        try {
            if (connectivityReceiver != null) {
                getHostActivity().unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
                DortarixLogger.debug(TAG, "Unregistered Connectivity receiver");
                Event event = new Event().setValue("connectivity").setLabel("receiver_unregistered").setCategory(Event.Category.UI);
                GodelTracker.getInstance().trackEvent(event);
            }
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Failed to unregister connectivity receiver (Ignoring)", t);
        }
    }

    /**
     * Uses getContext(), so it needs the fragment to be attached; setupWebView calls it to choose
     * the cache mode.
     */
    private boolean isNetworkConnected() {
        Context context = getContext();
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Every handler returns false so the WebView still gets the touch for scrolling and links.
     * Left swipes count toward the issue-report dialog only when "issue_reporting" is enabled: the
     * first swipe opens a two-second window, and the fifth within that window shows the dialog and
     * resets the count. For example, three swipes followed by a pause let the timer reset the
     * count to 0.
     */
    private void setupSwipeListener() {
        swipeListener = new OnSwipeTouchListener(this) {
            @Override
            public boolean onSwipeRight() {
                logSwipe("right");
                return false;
            }

            @Override
            public boolean onSwipeLeft() {
                logSwipe("left");
                if (WebLabService.getInstance() != null && WebLabService.getInstance().isEnabled("issue_reporting")) {
                    swipeCount++;
                    if (swipeCount == 1) {
                        startReloadTimer();
                    }
                    if (swipeCount == 5) {
                        showIssueReportDialog();
                        swipeCount = 0;
                        cancelReloadTimer();
                    }
                }
                return false;
            }

            @Override
            public boolean onSwipeDown() {
                logSwipe("down");
                return false;
            }

            @Override
            public boolean onSwipeUp() {
                logSwipe("up");
                return false;
            }
        };
        getWebView().setOnTouchListener(swipeListener);
    }

    /**
     * Cancels any running countdown first, so at most one window is open and a new first swipe
     * always restarts the two-second period.
     */
    private void startReloadTimer() {
        cancelReloadTimer();
        // resets the left-swipe count if five swipes do not come within two seconds
        reloadTimer = new CountDownTimer(2000L, 100L) {
            @Override
            public void onFinish() {
                swipeCount = 0;
                cancelReloadTimer();
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        }.start();
    }

    private void cancelReloadTimer() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
    }

    /**
     * Reads both weblab flags each time it runs, so the zoom controls reflect the rules loaded by
     * the time onActivityCreated reaches this call.
     */
    private void applyZoomSettings() {
        if (getWebView() != null) {
            WebSettings webSettings = getWebView().getSettings();
            webSettings.setBuiltInZoomControls(WebLabService.getInstance().isEnabled("zoomEnabled"));
            webSettings.setDisplayZoomControls(WebLabService.getInstance().isEnabled("displayZoom"));
        }
    }

    /**
     * Runs only when sessionEnded is set. Otherwise it keeps the statics, because a new session
     * may already be using them. Static references are dropped first. The WebView teardown then
     * removes the "Gatekeeper" bridge added in parseArguments, stops loading, drops child views
     * and destroys the view.
     */
    private void resetStaticState() {
        if (sessionEnded) {
            successRunnable = null;
            failureRunnable = null;
            currentInstance = null;
            godelProperties = null;
            acsFormParams = null;
            paymentDetails = null;
            keyValueStore = null;
            acsJsSource = null;
            uberJsSource = null;
            uberHtmlSource = null;
            configLocation = null;
            cacheableConfig = null;
            pendingConfigs = null;
            defaultScale = null;
            defaultTimeoutMillis = null;
            reloadDialog = null;
            lastSessionId = null;
            parentFragment = null;
            if (webViewLayout != null && webViewLayout.getViewTreeObserver() != null) {
                webViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            if (webViewClient != null) {
                webViewClient.release();
                webViewClient = null;
            }
            if (webView != null) {
                webView.removeJavascriptInterface("Gatekeeper");
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } else {
            DortarixLogger.debug(TAG, "Not resetting static variables, another session has started!");
        }
    }

    /**
     * Must run before endSession: endSession's setCurrentState can reset SessionInfo, and
     * wasGodelEnabled is read from it here. The reported value is true only if at least one
     * non-waiting helper was shown and the engine was enabled.
     */
    private void cleanUpViews() {
        try {
            boolean godelEnabled = getSessionCounter() > 0 && SessionInfo.getInstance().wasGodelEnabled();
            Event event = new Event().setValue(String.valueOf(godelEnabled)).setLabel("was_godel_enabled").setCategory(Event.Category.GODEL);
            GodelTracker.getInstance().trackEvent(event);
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception in onDestroyView. Couldn't track was_godel_enabled", e);
        }
        dismissDialogs();
        ((FrameLayout) getRootView().findViewById(R.id.dortarix_browser_frame)).removeAllViews();
    }

    /**
     * The order matters. The helper is removed and the payment details are sent before the tracker
     * is flushed with a delay, and the singletons and statics are reset last. A saved handler of
     * this library's own UncaughtExceptionHandler type is not restored; the default handler is set
     * to null in that case, and also when none was saved.
     */
    private void endSession() {
        if (!SessionInfo.getInstance().isPaymentStatusSent()) {
            DortarixLogger.error(TAG, "INTEGRATION ERROR - Payment Status not sent");
        }
        removeAssistantFragment();
        GodelTracker.getInstance().trackPaymentDetails(paymentDetails);
        Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("session_killing")
                .setValue("Session is getting killed");
        GodelTracker.getInstance().trackEvent(event);
        try {
            GodelTracker.getInstance().exitTrackingWithDelay();
        } catch (JSONException e) {
            DortarixLogger.logError(TAG, "Error exiting godel tracker with delay", e);
        }
        if (defaultExceptionHandler != null && !(defaultExceptionHandler instanceof UncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        } else {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        setCurrentState(state.FINISHING);
        resetStaticState();
    }

    /**
     * Each typed getter returns currentFragment only when it is that class, so callers test
     * whether a given helper is showing with a null check.
     */
    private ACSOptionsFragment getAcsOptionsFragment() {
        if (currentFragment instanceof ACSOptionsFragment) {
            return (ACSOptionsFragment) currentFragment;
        }
        return null;
    }

    private NetbankingDefaultFragment getNetbankingDefaultFragment() {
        if (currentFragment instanceof NetbankingDefaultFragment) {
            return (NetbankingDefaultFragment) currentFragment;
        }
        return null;
    }

    private NetbankingCustomerIdFragment getNetbankingCustomerIdFragment() {
        if (currentFragment instanceof NetbankingCustomerIdFragment) {
            return (NetbankingCustomerIdFragment) currentFragment;
        }
        return null;
    }

    private GenericPasswordFragment getGenericPasswordFragment() {
        if (currentFragment instanceof GenericPasswordFragment) {
            return (GenericPasswordFragment) currentFragment;
        }
        return null;
    }

    private PasswordHelperFragment getPasswordHelperFragment() {
        if (currentFragment instanceof PasswordHelperFragment) {
            return (PasswordHelperFragment) currentFragment;
        }
        return null;
    }

    /**
     * Both buttons share a handler with the SHOW_ERROR_REPORT action. The positive button logs the
     * text typed into the dialog's edit field.
     */
    private void showIssueReportDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle("Report an issue to Acme!");
            builder.setView(getHostActivity().getLayoutInflater().inflate(R.layout.dortarix_report_issue_dialog, null));
            builder.setPositiveButton("Report", new DortarixDialogInterface("SHOW_ERROR_REPORT"));
            builder.setNegativeButton("Cancel", new DortarixDialogInterface("SHOW_ERROR_REPORT"));
            builder.show();
            DortarixLogger.verbose(TAG, "Issue reporting dialog shown");
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Error while reporting issue to acme", e);
        }
    }

    /**
     * Either coarse or fine location is enough for onCreate to start location updates.
     */
    private boolean hasLocationPermission() {
        PackageManager packageManager = getHostActivity().getPackageManager();
        String packageName = getHostActivity().getPackageName();
        int coarseLocationPermission = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName);
        int fineLocationPermission = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName);
        return coarseLocationPermission == PackageManager.PERMISSION_GRANTED || fineLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAcsJsSource() {
        return acsJsSource;
    }

    public static String getUberJsSource() {
        return uberJsSource;
    }

    public static String getUberHtmlSource() {
        return uberHtmlSource;
    }

    public static KeyValueStore getKeyValueStore() {
        return keyValueStore;
    }

    /**
     * Returns an empty array when the trust-manager config is absent. A JSON error is logged and
     * any other exception is swallowed; in both cases the array built so far is returned, with
     * unfilled slots left null.
     */
    private String[] loadDomainRegexes() {
        JSONObject trustManagerConfig = ConfigService.getInstance().getConfigForTrustManager();
        int i = 0;
        String[] regex = new String[0];
        if (trustManagerConfig != null) {
            try {
                JSONArray regexArr = trustManagerConfig.getJSONArray("defaultDomainRegex");
                regex = new String[regexArr.length()];
                for (; i < regexArr.length(); i++) {
                    regex[i] = (String) regexArr.get(i);
                }
            } catch (JSONException e) {
                DortarixLogger.logException(TAG, e);
            } catch (Exception e) {}
        }
        return regex;
    }

    /**
     * Returns the collapsed bar height in pixels only while the bar is visible, so onGlobalLayout
     * subtracts nothing once the bar is gone.
     */
    private int getOsdHeight() {
        View osdView = getRootView().findViewById(R.id.dortarix_osd);
        if (osdView != null && osdView.getVisibility() == View.VISIBLE) {
            return getResources().getDimensionPixelSize(R.dimen.osd_collapsed_height);
        }
        return 0;
    }

    /**
     * If the host registered a back-button callback, both its deprecated and current cancel
     * methods are called and the activity stays open. Otherwise the activity is finished, and the
     * browser entry class's static callback, if set, gets both abort methods. Only null-pointer
     * and JSON errors are caught.
     */
    private void onBackCancelled() {
        try {
            if (backButtonCallback != null) {
                backButtonCallback.transactionCancelled();
                backButtonCallback.transactionCancelled(transactionDetails);
                return;
            }
            DortarixLogger.warn(TAG,
                    "Finishing activity. Use DortarixBackButtonCallback to get control of transaction-cancel event.");
            getHostActivity().finish();
            if (DortarixSafeBrowser.callBack != null) {
                DortarixSafeBrowser.callBack.ontransactionAborted();
                DortarixSafeBrowser.callBack.onTransactionAborted(transactionDetails);
                return;
            }
            GodelTracker.getInstance().trackMessage("Callback object was null in transaction aborted callback");
        } catch (NullPointerException | JSONException e) {
            DortarixLogger.warn(TAG, "Exception while cancelling transaction: " + e);
        }
    }

    /**
     * Maps the current RSSI onto five levels, 0 to 4. It uses the context field, so it needs
     * onAttach to have run.
     */
    private int getWifiSignalLevel() {
        return WifiManager.calculateSignalLevel(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi(),
                5);
    }

    /**
     * Looks only at the first cell the radio reports and returns its strength in dBm for GSM,
     * CDMA, WCDMA or LTE. An empty or null list throws inside the try, and that case, like any
     * other cell type or error, returns -1.
     */
    @TargetApi(18)
    private int getMobileSignalStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            CellInfo cellInfo = telephonyManager.getAllCellInfo().get(0);
            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm cellInfoGsm = (CellInfoGsm) telephonyManager.getAllCellInfo().get(0);
                if (cellInfoGsm != null) {
                    return cellInfoGsm.getCellSignalStrength().getDbm();
                }
            } else if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cellInfoCdma = (CellInfoCdma) telephonyManager.getAllCellInfo().get(0);
                if (cellInfoCdma != null) {
                    return cellInfoCdma.getCellSignalStrength().getDbm();
                }
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) telephonyManager.getAllCellInfo().get(0);
                if (cellInfoWcdma != null) {
                    return cellInfoWcdma.getCellSignalStrength().getDbm();
                }
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte cellInfoLte = (CellInfoLte) telephonyManager.getAllCellInfo().get(0);
                if (cellInfoLte != null) {
                    return cellInfoLte.getCellSignalStrength().getDbm();
                }
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Execption while getting mobile data strength", e);
        }
        return -1;
    }

    /**
     * Replaces the constructor default of 2 with the stored preference, or 5 when none is stored.
     * The preference is written by storeExtraParamLimit.
     */
    private void loadExtraParamLimit() {
        extraParamLimit = new KeyValueStore(getHostActivity()).getInt("numberOfExtraParametersAllowed", 5);
        DortarixLogger.debug(TAG, "NumberOfExtraParameterAllowed is now set to " + extraParamLimit + " from shared preferences");
    }

    /**
     * Only logs warnings, so a missing merchant, client or transaction id does not stop the
     * session.
     */
    private void validateRequiredFields() {
        if (paymentDetails.getMerchantId() == null) {
            DortarixLogger.warn(TAG, "Required field: merchantId is not present during JB invocation");
        }
        if (paymentDetails.getClientId() == null) {
            DortarixLogger.warn(TAG, "Required field: clientId is not present during JB invocation");
        }
        if (paymentDetails.getTransactionId() == null) {
            DortarixLogger.warn(TAG, "Required field: transactionId is not present during JB invocation");
        }
    }

    private void keepScreenOn() {
        getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. Any failure also counts as no
     * telephony, and onActivityCreated then disables the engine with TELEPHONY_NOT_FOUND.
     */
    private boolean hasTelephony() {
        try {
            TelephonyManager manager = (TelephonyManager) getHostActivity().getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } catch (Throwable e) {
            DortarixLogger.logError(TAG, "Exception while trying to get telephony service. Returning false.", e);
            return false;
        }
    }

    /**
     * Creates the key only when canStoreCustomerIdCheck passes: the static flag is on, the
     * "canStoreCustomerId" weblab is on, and the device has a secure lock screen. It needs
     * keyAlias and currentInstance's context, both set earlier in onAttach. The outcome is tracked
     * either way.
     */
    private void storeCustomerIdKey() {
        try {
            boolean canStore = canStoreCustomerIdCheck();
            if (canStore) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                EncryptionHelper.getInstance().generateKey(keyAlias, keyStore, getContext());
            }
            GodelTracker.getInstance().trackKeyValue("can_store_customer_id", String.valueOf(canStore));
        } catch (Exception e) {
            DortarixLogger.logException(TAG, e);
        }
    }

    /**
     * The TTL comes from "cacheable_config_v2". With a TTL of 86400000 ms, a file modified 2 hours
     * ago is kept and its name recorded, while one modified 30 hours ago is deleted. If that
     * config is missing, the null-pointer path is taken before any file is touched. The directory
     * path must match ensureCacheDir and clearCacheFor.
     */
    private void cleanWebCache() {
        Event event = new Event().setCategory(Event.Category.GODEL).setLabel("activity_name").setValue(getHostActivity().getClass().getName());
        GodelTracker.getInstance().trackEvent(event);
        try {
            ensureCacheDir();
            long cacheFileTTL = ConfigService.getInstance().getJSONObject("cacheable_config_v2").getLong("CACHEABLE_TTL");
            String cacheDirString = getHostActivity().getApplicationContext().getCacheDir().getAbsolutePath().concat("/WebResourcesCacheDir/");
            File[] files = new File(cacheDirString).listFiles();
            long currentTimeMillis = System.currentTimeMillis();
            // keep files that are still within the TTL, delete the rest
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].lastModified() + cacheFileTTL > currentTimeMillis) {
                    cachedFiles.add(files[i].getName());
                } else {
                    files[i].delete();
                }
            }
        } catch (NullPointerException e) {
            DortarixLogger.logError(TAG, "Exception While Reading TTL from Config", e);
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception creating Dortarix Cache Directory", e);
        }
    }

    private void ensureCacheDir() {
        File cacheDir = new File(getHostActivity().getApplicationContext().getCacheDir(), "WebResourcesCacheDir");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    /**
     * Forces adjustResize so the window shrinks when the keyboard opens and the global layout
     * listener can resize the WebView. The permission checks only log integration errors and never
     * change behaviour.
     */
    private void checkSoftInputAndPermissions() {
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(getHostActivity().getWindow().getAttributes());
        if (windowParams.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            Log.e("IntegrationError",
                    "android:windowSoftInputMode=\"adjustResize\" not set for the host activity - "
                    .concat(getHostActivity().getClass().getName()));
        }
        PackageManager packageManager = getHostActivity().getPackageManager();
        String packageName = getHostActivity().getPackageName();
        Map<String, Integer> permissionsMap = new HashMap<>();
        permissionsMap.put("Internet", packageManager.checkPermission(Manifest.permission.INTERNET, packageName));
        permissionsMap.put("Access Network State",
                packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName));
        permissionsMap.put("Read Phone State", packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName));
        for (String permission : permissionsMap.keySet()) {
            if (permissionsMap.get(permission) == PackageManager.PERMISSION_DENIED) {
                Log.e("IntegrationError",
                        "Permission - " + permission
                        + " not found. Please add this permission in your AndroidManifest.xml. Ignore if added and build version >=23");
            }
        }
        GodelTracker.getInstance().trackEvent(new Event().setAction(Event.Action.INFO).setCategory(Event.Category.GODEL).setLabel("godel_sdk_version").setValue("sdk_1623"));
        GodelTracker.getInstance().trackEvent(new Event().setAction(Event.Action.INFO).setCategory(Event.Category.GODEL).setLabel("godel_sdk_git_sha").setValue("bdc69fcf6"));
        DortarixLogger.info("IntegrationInfo",
                "Integration Info:\n\tGodel Build - sdk_1623\n\tBuild Version - "
                + getString(R.string.build_version) + "\n\tGit Sha - bdc69fcf6\n\tOSD Sha - 876da02");
    }

    private void trackActivityRecreation() {
        Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setLabel("activity_recreation")
                .setValue("was_killed_restarting");
        GodelTracker.getInstance().trackEvent(event);
    }

    private void initChildFragmentManager() {
        childFragmentManager = getChildFragmentManager();
    }

    /**
     * Fetches the child fragment manager once and reuses it for every helper transaction.
     */
    private FragmentManager getChildFragmentManagerSafe() {
        if (childFragmentManager == null) {
            initChildFragmentManager();
        }
        return childFragmentManager;
    }

    /**
     * Creates the CookieSyncManager instance before calling the older removeAllCookie API.
     * Failures are only logged.
     */
    private void clearCookies() {
        try {
            GodelTracker.getInstance()
                    .trackEvent(new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("Cookie Manager")
                    .setValue("Clearing Cookies"));
            CookieSyncManager.createInstance(getHostActivity()).sync();
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Failed to clear cookies", e);
        }
    }

    /**
     * Registers this fragment for every layout pass of the WebView container. resetStaticState
     * removes the listener only when the session has ended.
     */
    private void registerLayoutListener() {
        ViewTreeObserver treeObserver = webViewLayout.getViewTreeObserver();
        if (treeObserver != null) {
            treeObserver.addOnGlobalLayoutListener(this);
        }
    }

    /**
     * The "GODEL" weblab key is the master switch checked first by checkWeblabFlags.
     */
    private void checkGodelEnabled() {
        disableIfWeblabOff("GODEL");
    }

    /**
     * A JSON error stops the remaining puts, so only the identifiers added before the failure are
     * tracked.
     */
    private void logDeviceIdentifiers() {
        try {
            deviceIds.put("device_id", getDeviceId());
            deviceIds.put("android_id", getAndroidId());
            deviceIds.put("mac_address", getMacAddress());
            GodelTracker.getInstance().trackKeyValue("device_identifiers", deviceIds.toString());
        } catch (JSONException e) {
            DortarixLogger.logError(TAG, "Exception when logging device identifiers", e);
        }
    }

    /**
     * A missing asset file leaves an empty but non-null Properties object, so getGodelProperty
     * then returns null per key.
     */
    private void loadGodelProperties() {
        try {
            godelProperties = new Properties();
            InputStream inputStream = getHostActivity().getApplicationContext().getAssets().open("godel.properties");
            godelProperties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "No File named godel.properties found in assets");
        }
    }

    /**
     * The outer WebView client delegates to either the full engine implementation or a no-op one,
     * chosen from SessionInfo's disabled flag at this moment. Weblab checks that can disable the
     * engine must therefore run before startLoading, as startPaymentWithArguments does through
     * trackSessionStart.
     */
    private void initWebViewClient() {
        if (!SessionInfo.getInstance().isGodelDisabled()) {
            webViewClient.setDelegate(new WebviewClientImpl(getWebView(), this, webViewClient));
            Event event = new Event().setValue("on").setLabel("godel_engine_initialized").setCategory(Event.Category.GODEL);
            GodelTracker.getInstance().trackEvent(event);
        } else {
            webViewClient.setDelegate(new DummyWebviewClient(getWebView(), this, webViewClient));
            Event event = new Event().setValue("off").setLabel("godel_engine_initialized").setCategory(Event.Category.GODEL);
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    private boolean hasWifiStatePermission() {
        return getHostActivity().getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, getHostActivity().getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null when the waiting-dialog config or its "blacklist_dialog_domains" array is
     * absent, or on any error.
     */
    private String[] getBlacklistDomains() {
        try {
            JSONObject dialogConfig = ConfigService.getInstance().getConfigForWaitingDialog();
            if (OtpUtil.isNotEmpty(dialogConfig)) {
                JSONArray domains = dialogConfig.optJSONArray("blacklist_dialog_domains");
                if (domains != null) {
                    return (String[]) OtpUtil.jsonArrayToList(domains).toArray(new String[0]);
                }
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "exception while getting blacklist dialog domains", e);
        }
        return null;
    }

    public static boolean isSessionFlagSet() {
        return sessionFlag;
    }

    /**
     * Only records that the host called it. onCreate warns after a restore when the flag is still
     * false.
     */
    public static void openDortarixConnection(Context context) {
        openConnectionCalled = true;
    }

    /**
     * Static warm-up that can run before any fragment exists. Properties must load before
     * applyConfigOverride can read them. ConfigService then runs successRunnable or
     * failureRunnable, and on success preInitRunnable starts the background asset download whose
     * result reaches the callback.
     */
    public static void preInit(Context context, String clientId, boolean renewRemoteAssets, PreInitCallback callback) {
        DortarixLogger.info(TAG, "preInit called");
        keyValueStore = new KeyValueStore(context);
        SessionInfo.getInstance().init(context);
        setConfigLocationFrom(context);
        loadProperties(context);
        applyConfigOverride();
        successRunnable = new preInitRunnable(Boolean.TRUE, context, callback);
        failureRunnable = new preInitRunnable(Boolean.FALSE, context, callback);
        ConfigService.getInstance().renewInfo(renewRemoteAssets, clientId, context, successRunnable, failureRunnable);
    }

    /**
     * When the merchant turned the password helper off, any current helper is removed and the
     * preference is tracked. Otherwise an existing password helper is reused, so showFragment
     * still commits a new transaction because the same non-waiting class counts as changed.
     */
    public void showPasswordHelperFragment() {
        if (!passwordFragmentEnabled) {
            Event event = new Event().setCategory(Event.Category.GODEL).setLabel("merchant_pref").setValue("password_frag_off");
            GodelTracker.getInstance().trackEvent(event);
            removeFragmentWithReason("password_frag_off");
            return;
        }
        PasswordHelperFragment fragment = getPasswordHelperFragment();
        showFragment(fragment == null ? new PasswordHelperFragment() : fragment);
    }

    public void showGenericPasswordFragment() {
        GenericPasswordFragment fragment = getGenericPasswordFragment();
        showFragment(fragment == null ? new GenericPasswordFragment() : fragment);
    }

    /**
     * Always creates a new instance, so any helper currently shown is replaced by it.
     */
    public void showNetbankingDefaultFragment() {
        showFragment(new NetbankingDefaultFragment());
    }

    public boolean isMerchantBackHandlingEnabled() {
        return merchantBackHandling;
    }

    /**
     * With the "reloadDialog" weblab off, the last WebView load error is passed to the host
     * callback instead. The static dialog is reused if it still exists, and each showing resets
     * reloadClicked so the dismiss listener can tell a button tap from other dismissals.
     */
    public void showReloadDialog() {
        try {
            if (WebLabService.getInstance() != null && WebLabService.getInstance().isEnabled("reloadDialog")) {
                if (!reloadDialogShowing) {
                    reloadClicked = false;
                    reloadDialogShowing = true;
                    if (reloadDialog == null) {
                        reloadDialog = new Dialog(getHostActivity());
                    }
                    reloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    reloadDialog.setContentView(R.layout.dortarix_reload_alert_box);
                    ((ImageButton) reloadDialog.findViewById(R.id.reload_image_button)).setOnClickListener(this);
                    reloadDialog.setOnDismissListener(new DortarixDialogInterface("RELOAD_BUTTON"));
                    try {
                        if (getHostActivity() != null && !getHostActivity().isFinishing()) {
                            reloadDialog.show();
                            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setValue("shown")
                                    .setLabel("reload_button");
                            GodelTracker.getInstance().trackEvent(event);
                        }
                    } catch (Exception e) {
                        DortarixLogger.logError(TAG, "Activity was not present when trying to show dialog", e);
                    }
                }
            } else {
                notifyReceivedError(DortarixWebViewClient.lastErrorCode, DortarixWebViewClient.lastErrorDescription);
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while showing Reload Dialog", e);
        }
    }

    /**
     * These navigation wrappers act on the main WebView, not on the overlay WebView held by
     * uberController.
     */
    public void stopLoading() {
        getWebView().stopLoading();
    }

    public void reload() {
        DortarixLogger.debug(TAG, "reload called");
        getWebView().reload();
    }

    public void goBack() {
        DortarixLogger.debug(TAG, "goBack called");
        getWebView().goBack();
    }

    public void goForward() {
        DortarixLogger.debug(TAG, "goForward called");
        getWebView().goForward();
    }

    /**
     * Same test as isNetworkConnected, but it goes through the host activity and tolerates a null
     * ConnectivityManager.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getHostActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean status = false;
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Does nothing unless merchant back handling is on. The buttons and the dismiss listener each
     * get their own SHOW_CANCEL handler, and the positive button confirms the cancel.
     */
    public void showCancelDialog() {
        if (isMerchantBackHandlingEnabled()) {
            cancelDialog = new AlertDialog.Builder(getHostActivity()).setTitle("Cancel Transaction?")
                    .setMessage("This would cancel your ongoing transaction.")
                    .setPositiveButton(android.R.string.yes, new DortarixDialogInterface("SHOW_CANCEL"))
                    .setNegativeButton(android.R.string.no, new DortarixDialogInterface("SHOW_CANCEL")).create();
            cancelDialog.setOnDismissListener(new DortarixDialogInterface("SHOW_CANCEL"));
            cancelDialog.show();
        }
    }

    /**
     * SUCCESS only if all three statuses are SUCCESS; FAILURE if any is FAILURE; otherwise
     * UNKNOWN. For example, SUCCESS, UNKNOWN, SUCCESS gives UNKNOWN, and SUCCESS, FAILURE, SUCCESS
     * gives FAILURE. The three fields must already be set, as cancelTransaction does.
     */
    public String getInferredPaymentStatus() {
        if (bankStatus.equals("SUCCESS") && pgStatus.equals("SUCCESS") && aggregatorStatus.equals("SUCCESS")) {
            return "SUCCESS";
        }
        if (!bankStatus.equals("FAILURE") && !pgStatus.equals("FAILURE") && !aggregatorStatus.equals("FAILURE")) {
            return "UNKNOWN";
        }
        return "FAILURE";
    }

    public boolean isPageMatched() {
        return pageMatched;
    }

    public void stopOtpTimer() {
        if (getOtpFragment() != null) {
            getOtpFragment().cancelTimers();
        }
    }

    public String[] getWhitelistedDialogDomains() {
        return whitelistedDialogDomains;
    }

    /**
     * The memory class is the app's heap limit in MB. The required minimum is 4 unless the weblab
     * rule "shouldUseMemory" supplies one; a missing rule throws JSONException and silently keeps
     * 4. For example, a rule of 64 on a device with a memory class of 48 disables the engine with
     * LOW_ON_MEMORY.
     */
    public void checkMemory() {
        Activity activity = getHostActivity();
        int memoryClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int requiredMemory = 4;
        try {
            int configuredMemory = WebLabService.getInstance().getWebLabRules(ConfigService.getInstance()).getInt("shouldUseMemory");
            Event event = new Event().setCategory(Event.Category.GODEL).setLabel("weblab_shouldUseMemory")
                    .setValue(Integer.toString(configuredMemory) + " MB");
            GodelTracker.getInstance().trackEvent(event);
            requiredMemory = configuredMemory;
        } catch (JSONException e) {} catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while fetching shouldUseMemory from config", e);
        }
        if (memoryClass < requiredMemory) {
            SessionInfo.getInstance().disableGodel("LOW_ON_MEMORY");
            Event event = new Event().setCategory(Event.Category.GODEL).setLabel("low_on_memory")
                    .setValue("Switching off godel - Available memory : " + Integer.toString(memoryClass) + " MB");
            GodelTracker.getInstance().trackEvent(event);
        }
        Event event = new Event().setCategory(Event.Category.GODEL).setLabel("shouldUseMemoryAvailable")
                .setValue(Integer.toString(memoryClass) + " MB");
        GodelTracker.getInstance().trackEvent(event);
    }

    public boolean isCustomBrandingEnabled() {
        return customBrandingEnabled;
    }

    public String getSslWhitelistRegex() {
        return sslWhitelistRegex;
    }

    public String getParamsJson() {
        return paramsJson.toString();
    }

    /**
     * Falls back to 10 when the rule cannot be read. The result is persisted, so the next
     * loadExtraParameters uses it.
     */
    public void updateExtraParamLimit() {
        int limit = 10;
        try {
            int configuredLimit = WebLabService.getInstance().getWebLabRules(ConfigService.getInstance())
                    .getInt("setNumberOfExtraParameterAllowed");
            Event event = new Event().setCategory(Event.Category.GODEL).setLabel("number_of_extraParameters_allowed")
                    .setValue(Integer.toString(configuredLimit));
            GodelTracker.getInstance().trackEvent(event);
            limit = configuredLimit;
        } catch (JSONException e) {
            DortarixLogger.logError(TAG, "Exception while fetching setNumberOfExtraParameterAllowed from config", e);
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while fetching setNumberOfExtraParameterAllowed from config", e);
        }
        extraParamLimit = limit;
        storeExtraParamLimit(extraParamLimit);
    }

    public void enableRegenerate() {
        regenerateEnabled = Boolean.TRUE;
    }

    public Boolean isRegenerateEnabled() {
        return regenerateEnabled;
    }

    /**
     * Each value goes through toJsString and becomes a quoted JavaScript string literal with its
     * quotes escaped. For example, a pareq of ab"c is sent as "ab\"c". The loaded page must define
     * setupAcsForm for the call to do anything.
     */
    public void injectAcsForm() {
        Map<String, String> params = acsFormParams;
        if (params != null) {
            String acsFormScript = String.format("setupAcsForm(%s,%s,%s,%s)", toJsString(params.get("acs_url")),
                    toJsString(acsFormParams.get("pareq")), toJsString(acsFormParams.get("term_url")),
                    toJsString(acsFormParams.get("md")));
            DortarixLogger.debug(TAG, "Injecting ACS script: ".concat(acsFormScript));
            evaluateScript(acsFormScript, getWebView());
        }
    }

    /**
     * String.valueOf turns null into the text null, so a missing value reaches the script as the
     * quoted string "null", not as JavaScript null.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    public boolean canSendSms() {
        return hasSendSmsPermission;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public DortarixWebViewClient getDortarixWebViewClient() {
        return webViewClient;
    }

    public Boolean isWaitingFragmentEnabled() {
        return waitingFragmentEnabled;
    }

    /**
     * Item order is a contract with the SHOW_RETRY_OPTIONS click handler: index 0 is manual entry,
     * 1 is wait more and 2 is regenerate, and item 2 exists only while regeneration is enabled.
     * Touching outside does not cancel, but the back key does, and that goes to onCancel, which
     * restarts the OTP countdown.
     */
    public void showRetryOptionsDialog() {
        String manualOption;
        if (FragmentConfig.getString("enter_otp_manually") != null) {
            manualOption = FragmentConfig.getString("enter_otp_manually");
        } else {
            manualOption = "Enter OTP Manually";
        }
        String waitMoreOption;
        if (FragmentConfig.getString("wait_more") != null) {
            waitMoreOption = FragmentConfig.getString("wait_more");
        } else {
            waitMoreOption = "Wait More";
        }
        String regenerateOption = FragmentConfig.getString("regenerate_otp") != null ? FragmentConfig.getString("regenerate_otp") : "Regenerate OTP";
        CharSequence[] items = isRegenerateEnabled() ? new CharSequence[]{manualOption, waitMoreOption, regenerateOption} : new CharSequence[]{manualOption, waitMoreOption};
        if (uberController != null && uberController.getMessages() != null) {
            String text = uberController.getMessages().forRetryDialog();
            uberController.showMessage(text);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(FragmentConfig.getStringOrDefault("retry_dialog_title", "Could not read OTP"));
        builder.setCancelable(true);
        builder.setOnCancelListener(this);
        builder.setItems(items, new DortarixDialogInterface("SHOW_RETRY_OPTIONS"));
        try {
            retryOptionsDialog = builder.show();
            retryOptionsDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Activity Destroyed before Showing Retry Options Dialog", e);
        }
    }

    /**
     * 45000 ms applies until setBank has loaded a bank-specific timeout.
     */
    public int getOtpTimeout() {
        if (otpTimeoutMillis != null) {
            return otpTimeoutMillis;
        }
        return 45000;
    }

    public void disableRegenerate() {
        DortarixLogger.debug(TAG, "disabling regenerate option form the OTP timeout Dialog");
        regenerateEnabled = Boolean.FALSE;
    }

    /**
     * Records the choice so ACS options fragments created later get it in their arguments, and
     * pushes it to the fragment shown now, if any.
     */
    public void disableOtpOption() {
        otpEnabled = false;
        if (getAcsOptionsFragment() != null) {
            getAcsOptionsFragment().disableOtp();
        }
    }

    public void disablePasswordOption() {
        passwordEnabled = false;
        if (getAcsOptionsFragment() != null) {
            getAcsOptionsFragment().disablePassword();
        }
    }

    /**
     * Marks the match before calling the hook, so a repeat match does not call
     * onTransactionStarted again.
     */
    public void onPageMatched() {
        DortarixLogger.verbose(TAG, "Page matched.");
        if (!isPageMatched()) {
            setPageMatched(true);
            onTransactionStarted();
        }
    }

    public void onNoPageMatched() {
        DortarixLogger.verbose(TAG, "no page matched. No implementation");
    }

    public void onDomCheckFailure() {
        DortarixLogger.verbose(TAG, "dom check failure. No implementation");
    }

    public void onTransactionCompleted() {
        DortarixLogger.verbose(TAG, "transaction completed. No implementation");
    }

    public void onTransactionStarted() {
        DortarixLogger.verbose(TAG, "transaction started. No implementation");
    }

    public Long getSessionStartMillis() {
        return sessionStartMillis;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public Long getOtpReadTime() {
        return otpReadTime;
    }

    public OTPFragment getOtpFragment() {
        if (currentFragment instanceof OTPFragment) {
            return (OTPFragment) currentFragment;
        }
        return null;
    }

    public WaitingFragment getWaitingFragment() {
        if (currentFragment instanceof WaitingFragment) {
            return (WaitingFragment) currentFragment;
        }
        return null;
    }

    public GodelFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * The cancel dialog is dismissed only if showing, but always cancelled and dropped, so a later
     * showCancelDialog builds a fresh one.
     */
    public void dismissDialogs() {
        DortarixWaitingDialogManager.getInstance(this).dismiss();
        hideRetryOptionsDialog();
        if (uberController != null) {
            uberController.hide();
        }
        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
            cancelDialog.cancel();
            View listView = cancelDialog.getListView();
            if (listView != null) {
                listView.setOnClickListener(null);
            }
            cancelDialog = null;
        }
    }

    /**
     * Acts only when a helper has supplied the overlay and mid-line views through setupEmptyView.
     * It swaps their visibility back and resets the WebView height to the top of the helper
     * content, then records which helper was active.
     */
    public void hideBlur() {
        if (emptyView != null && midLineView != null) {
            getWebView().scrollBy(1, 1);
            midLineView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            resetWebViewHeight();
            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.OTHER).setLabel("hide_blur");
            if (currentFragment != null) {
                event.setValue(currentFragment.getClass().toString());
            } else {
                event.setValue("fragment_unknown");
            }
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * Reverses hideBlur's visibility swap without touching the WebView height.
     */
    public void showEmptyView() {
        if (emptyView != null && midLineView != null) {
            emptyView.setVisibility(View.VISIBLE);
            midLineView.setVisibility(View.INVISIBLE);
        }
    }

    public void removeOtpFragment(boolean showWaiting) {
        removeFragmentWithReason("OTP submitted");
        if (showWaiting) {
            showWaitingFragment();
        }
    }

    /**
     * True for the helpers that use the blur overlay. These helpers are not hidden by
     * hideAssistantFragment, and onGlobalLayout sizes the WebView around them by view id instead
     * of by fragment_content.
     */
    public boolean emptyViewExists() {
        return getNetbankingCustomerIdFragment() != null || getNetbankingDefaultFragment() != null || getPasswordHelperFragment() != null || getGenericPasswordFragment() != null;
    }

    /**
     * The password helper is swapped for the default netbanking helper rather than removed; any
     * other helper is removed. The backspace count is sent with the event.
     */
    public void hidePasswordHelper() {
        Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("password_helper_hidden")
                .setValue(String.valueOf(backspaceCount));
        GodelTracker.getInstance().trackEvent(event);
        DortarixLogger.debug(TAG, "Hiding Password Helper");
        if (getPasswordHelperFragment() != null) {
            showNetbankingDefaultFragment();
        } else {
            removeAssistantFragment();
        }
    }

    public boolean isProgressDialogEnabled() {
        return progressDialogEnabled;
    }

    /**
     * Location is included only when the engine is enabled and the "location" weblab is on.
     * Failures while collecting app info are logged and setup continues. When the client id is
     * null, the method returns after the weblab checks, skipping device identifiers, config
     * renewal and tracker session initialisation.
     */
    public void trackSessionStart() {
        Context context = getHostActivity();
        try {
            HashMap<String, String> appInfoMap = new HashMap<>();
            appInfoMap.put("android_id", getAndroidId());
            appInfoMap.put("screen_width", SessionInfo.getInstance().getScreenWidth(context));
            appInfoMap.put("screen_height", SessionInfo.getInstance().getScreenHeight(context));
            appInfoMap.put("screen_ppi", SessionInfo.getInstance().getScreenPpi(context));
            appInfoMap.put("network_info", SessionInfo.getInstance().getNetworkInfo(context));
            appInfoMap.put("network_type", String.valueOf(SessionInfo.getInstance().getNetworkType(context)));
            appInfoMap.put("app_version", SessionInfo.getInstance().getAppVersion(context));
            appInfoMap.put("app_debuggable", String.valueOf((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
            appInfoMap.put("dev_options_enabled", String.valueOf(SessionInfo.getInstance().isDevOptionsEnabled(context)));
            if (!SessionInfo.getInstance().isGodelDisabled() && WebLabService.getInstance().isEnabled("location")) {
                appInfoMap.put("device_location", SessionInfo.getInstance().getDeviceLocation(context).toString());
            } else {
                GodelTracker.getInstance().trackMessage("Not Logging location");
            }
            SessionInfo.getInstance().setClientId(paymentDetails.getClientId());
            GodelTracker.getInstance()
                    .trackAppInfo(context.getApplicationInfo().sourceDir, context.getApplicationInfo().packageName,
                    String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())), appInfoMap);
            GodelTracker.getInstance().trackPaymentDetails(paymentDetails);
            GodelTracker.getInstance().setClientId(paymentDetails.getClientId());
        } catch (Exception e) {
            DortarixLogger.logException(TAG, e);
        }
        long configLoadStart = System.currentTimeMillis();
        long configLoadEnd = System.currentTimeMillis();
        DortarixLogger.debug(TAG,
                "Time taken for local config load in milliseconds: " + (configLoadEnd - configLoadStart));
        WebLabService.getInstance().setAttributes(context, ConfigService.getInstance());
        checkWeblabFlags();
        DortarixLogger.debug(TAG, "ClientId: " + SessionInfo.getInstance().getClientId());
        if (paymentDetails.getClientId() == null) {
            DortarixLogger.debug(TAG, "ClientId is null. Not renewing weblab info.");
            return;
        }
        logDeviceIdentifiers();
        renewConfig(context);
        GodelTracker.getInstance().onSessionInitialized();
    }

    /**
     * With READ_PHONE_STATE granted, a fresh id is read and cached in the key-value store. Without
     * it, the cached id is returned, or "" if none was ever cached. The same permission is checked
     * against the host activity on API 23 and above, and against the captured context below that.
     */
    public String getDeviceId() {
        KeyValueStore store = new KeyValueStore(getHostActivity());
        int sdkInt = Build.VERSION.SDK_INT;
        String deviceId;
        if (sdkInt >= 23 && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                || sdkInt < 23 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = SessionInfo.getInstance().getDeviceId(context);
            store.putString("device_id", deviceId);
        } else if (store.contains("device_id")) {
            deviceId = store.getString("device_id", "");
        } else {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Only the hashed form of the Android ID leaves this method.
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return EncryptionHelper.getInstance().hash(androidId);
    }

    /**
     * Below API 23 it reads the Wi-Fi MAC directly. From API 23 it looks for the interface named
     * wlan0 and formats its bytes as upper-case hex pairs joined by colons; for example, bytes
     * 0x0A and 0xF1 give "0A:F1" before hashing. A wlan0 with no hardware address returns an
     * unhashed "". Errors or no wlan0 fall through to the hash of a fixed placeholder address.
     */
    @SuppressLint("HardwareIds")
    public String getMacAddress() {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo();
                return EncryptionHelper.getInstance().hash(wifiInfo.getMacAddress());
            }
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress == null) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte addressByte : hardwareAddress) {
                    builder.append(String.format("%02X:", addressByte));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                return EncryptionHelper.getInstance().hash(builder.toString());
            }
        } catch (Exception e) {
            DortarixLogger.logException(TAG, e);
        }
        return EncryptionHelper.getInstance().hash("02:00:00:00:00:00");
    }

    /**
     * The delegate must be set before the first load so the WebView client's callbacks have
     * somewhere to go.
     */
    public void startLoading() {
        initWebViewClient();
        loadInitialUrl(true);
    }

    /**
     * Each weblab key names one device attribute: Android SDK level, library version resource, and
     * screen size class with density. For example, a normal-size screen (size class 2) at density
     * 2.0 is keyed "SCREEN_2-2.0". Any key that is off disables the engine.
     */
    public void checkWeblabFlags() {
        checkGodelEnabled();
        disableIfWeblabOff("ANDROID_VERSION_" + Build.VERSION.SDK_INT);
        disableIfWeblabOff("GODEL_VERSION_" + getHostActivity().getString(R.string.godel_version));
        float density = getHostActivity().getResources().getDisplayMetrics().density;
        disableIfWeblabOff("SCREEN_"
                + (getHostActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "-"
                + density);
        checkLoseConfigFor("godel_initialized");
    }

    public DortarixBranding getBrandingInterface() {
        return brandingInterface;
    }

    /**
     * When offline, the cache is preferred so previously cached resources can still render. The
     * clients are created and installed before webviewCallback is told the WebView is ready. The
     * swipe listener comes last because it installs the WebView's touch listener.
     */
    public void setupWebView() {
        WebSettings webSettings = getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(5 * 1024 * 1024L);
        webSettings.setAppCachePath(getContext().getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (!isNetworkConnected()) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webViewClient = newWebViewClient(getWebView());
        webChromeClient = newWebChromeClient();
        if (DortarixLogger.isDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        getWebView().setWebViewClient(webViewClient);
        getWebView().setWebChromeClient(webChromeClient);
        if (webviewCallback != null) {
            webviewCallback.webviewReady();
        }
        setupSwipeListener();
    }

    /**
     * Sets the height to the top of the helper content so the WebView ends where the helper
     * begins, or makes it fill the frame when no helper content exists.
     */
    public void resetWebViewHeight() {
        DortarixLogger.debug(TAG, "Resetting WebView Height");
        View fragmentLayout = getRootView().findViewById(R.id.fragment_content);
        if (fragmentLayout != null) {
            getWebView().getLayoutParams().height = fragmentLayout.getTop();
        } else {
            getWebView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        getWebView().requestLayout();
    }

    /**
     * Skipped for blur-overlay helpers. The current helper is hidden and a show-button fragment is
     * reused or added in the same container, and the WebView is set to full size.
     * commitAllowingStateLoss lets this run after the instance state has been saved.
     */
    public void hideAssistantFragment() {
        DortarixLogger.debug(TAG, "Hiding Assistant fragment");
        if (currentFragment != null && !emptyViewExists()) {
            FragmentTransaction transaction = getChildFragmentManagerSafe().beginTransaction();
            transaction.hide(currentFragment);
            if (showButtonFragment != null) {
                DortarixLogger.debug(TAG, "Using earlier SAF");
                transaction.show(showButtonFragment);
            } else {
                showButtonFragment = new MaximizeFragment();
                DortarixLogger.debug(TAG, "Creating new SAF");
                transaction.add(R.id.dortarix_browser_user_input_area, showButtonFragment);
            }
            transaction.commitAllowingStateLoss();
            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.OTHER).setLabel("hide_godel_fragment");
            GodelTracker.getInstance().trackEvent(event);
            getWebView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getWebView().requestLayout();
        }
    }

    /**
     * Removes the show-button fragment and reveals the hidden helper. The WebView height is then
     * corrected by the next onGlobalLayout pass.
     */
    public void showAssistantFragment() {
        DortarixLogger.debug(TAG, "Showing Assistant fragment");
        if (currentFragment != null) {
            FragmentTransaction transaction = getChildFragmentManagerSafe().beginTransaction();
            if (showButtonFragment != null) {
                DortarixLogger.debug(TAG, "Removing Show Button Fragment");
                transaction.remove(showButtonFragment);
                showButtonFragment = null;
            }
            transaction.show(currentFragment);
            transaction.commitAllowingStateLoss();
            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.OTHER).setLabel("show_godel_fragment");
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * Removes the helper and any show-button fragment in one transaction. Clearing currentFragment
     * makes the next showFragment commit unconditionally.
     */
    public void removeAssistantFragment() {
        if (currentFragment != null) {
            FragmentTransaction transaction = getChildFragmentManagerSafe().beginTransaction();
            transaction.remove(currentFragment);
            if (showButtonFragment != null) {
                transaction.remove(showButtonFragment);
                showButtonFragment = null;
            }
            transaction.commitAllowingStateLoss();
            currentFragment = null;
        }
    }

    public RequestSMSFragment getRequestSmsFragment() {
        if (currentFragment instanceof RequestSMSFragment) {
            return (RequestSMSFragment) currentFragment;
        }
        return null;
    }

    /**
     * The OTP and password flags are written only into a newly created fragment's arguments. An
     * existing fragment keeps its arguments and learns of later changes through disableOtpOption
     * and disablePasswordOption.
     */
    public void showAcsOptionsFragment() {
        ACSOptionsFragment fragment;
        if (getAcsOptionsFragment() != null) {
            fragment = getAcsOptionsFragment();
        } else {
            fragment = new ACSOptionsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("otp_enabled", otpEnabled);
            bundle.putBoolean("passwd_enabled", passwordEnabled);
            fragment.setArguments(bundle);
        }
        showFragment(fragment);
    }

    /**
     * Returns 0 when the package cannot be found, which makes both "> 22" checks in
     * showOtpFragment fail.
     */
    public int getTargetSdkVersion() {
        try {
            return getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            GodelTracker.getInstance()
                    .trackException("Exception trying to find target version ", new Date(System.currentTimeMillis()), e);
            return 0;
        }
    }

    /**
     * Re-reads both SMS permissions first, because the user may have changed them since the last
     * check. Request code 1 used below must match the branch in onRequestPermissionsResult.
     */
    public void showOtpFragment() {
        checkReadSmsPermission();
        checkReceiveSmsPermission();
        ArrayList<String> missingPermissions = new ArrayList<>();
        // Permissions count as missing only when the "feature_dynamic_sms_permission" weblab is
        // on, so with that weblab off the OTP helper is shown even without SMS permissions.
        if (!hasReceiveSmsPermission && WebLabService.getInstance().isEnabled("feature_dynamic_sms_permission")) {
            missingPermissions.add(Manifest.permission.RECEIVE_SMS);
        }
        if (!hasReadSmsPermission && WebLabService.getInstance().isEnabled("feature_dynamic_sms_permission")) {
            missingPermissions.add(Manifest.permission.READ_SMS);
        }
        KeyValueStore store = new KeyValueStore(getHostActivity());
        // While setActivityInBackground has marked the host as backgrounded, nothing is shown or
        // requested.
        if (!activityInBackground) {
            if (missingPermissions.size() == 0) {
                // Both never-ask flags are cleared here so a later denial starts from a clean
                // state.
                store.putBoolean("neverAskAgainSMSRead", false);
                store.putBoolean("neverAskAgainSMSReceive", false);
                DortarixLogger.debug(TAG, "Sms read permissions found");
                GodelTracker.getInstance().trackMessage("sms_permissions_present");
                // Polling for SMS is enabled only with read permission; with receive alone, OTPs
                // arrive only through the broadcast receiver.
                OTPFragment.pollingActive = hasReadSmsPermission;
                showFragment(getOtpFragment() != null ? getOtpFragment() : new OTPFragment());
            } else {
                removeFragmentWithReason("Sms read permissions not found ");
                GodelTracker.getInstance().trackMessage("Sms read permissions not found");
                // Without a phone radio or any SMS permission in the manifest, no request is made
                // and the flow stops after the helper was removed.
                if (!hasTelephony()) {
                    GodelTracker.getInstance().trackMessage("No telephony service available");
                    return;
                }
                if (!isPermissionDeclared(Manifest.permission.READ_SMS) && !isPermissionDeclared(Manifest.permission.RECEIVE_SMS)) {
                    Log.e(TAG, "Please check if permissions for READ_SMS and RECEIVE_SMS are declared in Manifest");
                    GodelTracker.getInstance().trackMessage("Sms permission not declared in manifest");
                    return;
                }
                // The runtime request needs API 23 or above, an enabled engine and the
                // dynamic-permission weblab.
                if (Build.VERSION.SDK_INT >= 23 && !SessionInfo.getInstance().isGodelDisabled() && WebLabService.getInstance() != null
                        && WebLabService.getInstance().isEnabled("feature_dynamic_sms_permission")) {
                    // When the system says a rationale should be shown, the user has denied before
                    // but not chosen "never ask again", so the dialog can still appear.
                    if (getTargetSdkVersion() > 22 && shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                        GodelTracker.getInstance().trackMessage("Showing permission dialog");
                        recordSmsPermissionUrl();
                        requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                                1);
                    } else if (getTargetSdkVersion() > 22
                            && (!store.getBoolean("neverAskAgainSMSRead", false) || !store.getBoolean("neverAskAgainSMSReceive", false))) {
                        // This branch also covers the first request, when the rationale is false
                        // but at least one never-ask flag has not been set yet.
                        GodelTracker.getInstance().trackMessage("Showing permission dialog");
                        recordSmsPermissionUrl();
                        requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                                1);
                    } else {
                        // Both never-ask flags are set, so the system would not show the dialog;
                        // the request helper is shown with its never-ask variant instead.
                        GodelTracker.getInstance().trackMessage("user opted for never ask again");
                        showRequestSmsFragment(true);
                    }
                } else {
                    GodelTracker.getInstance().trackMessage("Dynamic SMS Permission flow feature disabled by godel");
                }
            }
        } else {
            DortarixLogger.debug(TAG, "Activity is in background or OTP fragment removed");
        }
    }

    /**
     * Stores the page URL at request time so onResume can act on the permission result only if the
     * user is still on the same page.
     */
    public void recordSmsPermissionUrl() {
        if (getWebView() != null && (currentSmsUrl = getWebView().getUrl()) != null) {
            GodelTracker.getInstance().trackMessage("Sms permission requested at url " + currentSmsUrl);
        }
    }

    public void clearSmsPermissionUrl() {
        currentSmsUrl = null;
        GodelTracker.getInstance().trackMessage("Sms permission requested at url " + currentSmsUrl + " cleared");
    }

    /**
     * Reuses a waiting fragment that is already showing; isFragmentChanged returns false for
     * waiting-to-waiting, so no transaction is committed then.
     */
    public void showWaitingFragment() {
        if (isWaitingFragmentEnabled()) {
            showFragment(getWaitingFragment() != null ? getWaitingFragment() : new WaitingFragment());
        }
    }

    /**
     * Callback from the dropout analyser started in cancelTransaction. It attaches the reasons,
     * logs the full details, then hands control to onBackCancelled. The session payload is cleared
     * whether or not these steps succeed.
     */
    @Override
    public void dropResult(JSONObject reasons) {
        try {
            if (transactionDetails != null) {
                transactionDetails.put("dropout_reasons", reasons);
            }
            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("session_info")
                    .setValue(transactionDetails.toString());
            GodelTracker.getInstance().trackEvent(event);
            onBackCancelled();
        } catch (JSONException e) {
            DortarixLogger.logException(TAG, e);
        }
        resetSessionPayload();
    }

    public String getCurrentUrlAcs() {
        return currentUrlAcs;
    }

    public DortarixWebView getWebView() {
        return webView;
    }

    /**
     * Logs the dismissal and drops the reference, so repeated calls after the first do nothing.
     */
    public void hideRetryOptionsDialog() {
        if (retryOptionsDialog != null) {
            retryOptionsDialog.dismiss();
            trackRetryOption("dismissed");
            retryOptionsDialog = null;
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * An expanded on-screen display collapses and consumes the press. Otherwise OTP auto-retry is
     * paused and a location string is built; for example, no ACS target with an OTP helper gives "
     * At Fragment - OTPFragment". When that location is known, merchant handling is on and the
     * engine is enabled, the press goes to the page through the WebView client. Otherwise
     * showCancelDialog runs, which shows nothing unless merchant handling is on.
     */
    public void dortarixBackPressedHandler(boolean hasMerchantEnabledBackPressHandling) {
        GodelTracker.getInstance().setBackPressed(true);
        setMerchantBackHandling(hasMerchantEnabledBackPressHandling);
        if (isMerchantBackHandlingEnabled() && backButtonCallback == null) {
            DortarixLogger.warn(TAG,
                    "For complete handling of back button presses, please create interface DortarixBackButtonCallback and use dortarixBrowserFragment#setupDortarixBackButtonCallbackInterface to receive a callback when user cancels transaction.");
        }
        OnScreenDisplay.View osdView = (OnScreenDisplay.View) getRootView().findViewById(R.id.dortarix_osd);
        if (osdView != null && osdView.getVisibility() == View.VISIBLE && osdView.isExpanded()) {
            osdView.toggleView(false);
            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setValue("osd_backpressed")
                    .setLabel("Back pressed at osd expanded view");
            GodelTracker.getInstance().trackEvent(event);
            DortarixLogger.debug(TAG, "back pressed at osd expanded view");
            return;
        }
        if (getOtpFragment() != null) {
            setAutoRetryEnabled(false);
        }
        try {
            DortarixLogger.debug(TAG, "BackButton implementation done by merchant ? " + hasMerchantEnabledBackPressHandling);
            String backButtonPressSource;
            if (getAcsTarget() != null) {
                backButtonPressSource = "Url - " + getAcsTarget();
            } else {
                backButtonPressSource = "";
            }
            if (currentFragment != null) {
                backButtonPressSource = backButtonPressSource + " At Fragment - " + currentFragment.getClass().getSimpleName();
            }
            if (backButtonPressSource.equalsIgnoreCase("")) {
                backButtonPressSource = "Embarrassing. Couldn't determine where back button was clicked.";
            }
            logBackButtonPressed(backButtonPressSource);
            if (!backButtonPressSource.equalsIgnoreCase("Embarrassing. Couldn't determine where back button was clicked.") && isMerchantBackHandlingEnabled()
                    && !SessionInfo.getInstance().isGodelDisabled()) {
                DortarixLogger.debug(TAG, "Backbutton - Sending event to main webview");
                webViewClient.onBackPressed(String.valueOf(isMerchantBackHandlingEnabled()));
            } else {
                DortarixLogger.debug(TAG, "Backbutton - Showing Dialog from Java");
                showCancelDialog();
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Couldn't handle back button", e);
        }
    }

    public boolean isCustomerIdCheckboxChecked() {
        return customerIdCheckbox;
    }

    public boolean shouldRetainState() {
        return retainState;
    }

    public void markTransactionStarted() {
        transactionStarted = true;
    }

    /**
     * The two factory methods are what setupWebView uses, so overriding them changes the clients
     * installed on the WebView.
     */
    public DortarixWebChromeClient newWebChromeClient() {
        return new DortarixWebChromeClient(this);
    }

    public DortarixWebViewClient newWebViewClient(DortarixWebView view) {
        return new DortarixWebViewClient(view, this);
    }

    public boolean isTransactionStarted() {
        return transactionStarted;
    }

    /**
     * setupWebView must run before the arguments are parsed, because parseArguments adds the
     * JavaScript bridge to the WebView and startLoading uses the client created there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SessionInfo.getInstance().setPaymentDetails(paymentDetails);
        DortarixLogger.debug(TAG, "GODEL BUILD VERSION: " + getString(R.string.build_version));
        DortarixLogger.debug(TAG, "browser Fragment onActivityCreated");
        setupWebView();
        SessionInfo.getInstance().startSession();
        registerLayoutListener();
        userAgent = getWebView().getSettings().getUserAgentString();
        gestureDetector = new GestureDetectorCompat(getHostActivity(), new GestureListener());
        keepScreenOn();
        checkSendSmsPermission();
        checkReadSmsPermission();
        checkReceiveSmsPermission();
        DortarixLogger.debug(TAG, "Telephony Service found: " + hasTelephony());
        DortarixLogger.debug(TAG, "IP address: " + getLocalIpAddress());
        // An empty bundle still parses and starts tracking, but startPaymentWithArguments loads
        // nothing for it.
        if (getArguments() != null) {
            startPaymentWithArguments(getArguments());
        } else {
            startPaymentWithArguments(new Bundle());
        }
        // These engine-disabling checks run after loading has begun, so they take effect for later
        // helper and weblab decisions rather than for the delegate already chosen.
        if (isGodelOffDueToException(getHostActivity())) {
            WebLabService.getInstance().disableGodel("ON_GODEL_EXCEPTION");
        }
        if (!hasTelephony()) {
            DortarixLogger.debug(TAG, "No telephony service found.. disabling JB");
            SessionInfo.getInstance().disableGodel("TELEPHONY_NOT_FOUND");
        }
        FragmentConfig.load();
        // After a recreation the saved helper is looked up only to be removed; helpers are not
        // restored. The session is linked to the previous one and the saved on-screen display is
        // shown again.
        if (savedInstanceState != null) {
            if (currentFragment == null) {
                currentFragment = (GodelFragment) getChildFragmentManagerSafe().getFragment(savedInstanceState, "currentFragment");
            }
            if (currentFragment != null) {
                removeAssistantFragment();
            }
            trackActivityRecreation();
            linkSessions(savedInstanceState);
            showOnScreenDisplay((OnScreenDisplay) savedInstanceState.getSerializable("osd"));
        }
        // The whole root and the WebView share one layer type, chosen by the weblab.
        hardwareAccelerationEnabled = WebLabService.getInstance().isEnabled("hardwareAcceleration");
        DortarixLogger.logEvent(TAG, "hardware_acceleration_enabled", "" + hardwareAccelerationEnabled);
        if (hardwareAccelerationEnabled) {
            getRootView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
            getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            getRootView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The previous handler is saved before being replaced, so endSession can restore it.
        if (WebLabService.getInstance() != null && !SessionInfo.getInstance().isGodelDisabled()
                && WebLabService.getInstance().isEnabled("global_exception_handling")) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(getHostActivity()));
        }
        uberController = new UberController(this);
        checkSoftInputAndPermissions();
        SessionInfo.getInstance().recordHostActivity(getHostActivity());
        cleanWebCache();
        checkMemory();
        applyZoomSettings();
        GodelTracker.getInstance().trackEvent(new Event().setAction(Event.Action.INFO).setCategory(Event.Category.GODEL).setLabel("godel_sdk_version").setValue("sdk_1623"));
        GodelTracker.getInstance().trackEvent(new Event().setAction(Event.Action.INFO).setCategory(Event.Category.GODEL).setLabel("godel_sdk_git_sha").setValue("bdc69fcf6"));
    }

    /**
     * Restores the white background that onAnimationStart switched to black for the expanded view.
     */
    @Override
    public void onAnimationEnd(boolean show) {
        if (!show) {
            getRootView().setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * While the on-screen display is expanded, the keyboard is hidden and OTP auto-retry is
     * paused; collapsing turns auto-retry back on.
     */
    @Override
    public void onAnimationStart(boolean show) {
        FrameLayout frameLayout = (FrameLayout) getRootView().findViewById(R.id.dortarix_browser_frame);
        OnScreenDisplay.View osdView = (OnScreenDisplay.View) getRootView().findViewById(R.id.dortarix_osd);
        GodelTracker.getInstance()
                .trackEvent(new Event().setAction(Event.Action.INFO).setCategory(Event.Category.UI).setLabel("osd_visiblity").setValue(show ? "shown" : "hidden"));
        if (show) {
            getRootView().setBackgroundColor(Color.BLACK);
            hideKeyboard("acs");
            setAutoRetryEnabled(false);
        } else {
            setAutoRetryEnabled(true);
        }
    }

    /**
     * Applies the integer from animateView's ValueAnimator to the view and type it stored. For
     * example, animateView(v, 300, 0, 200, ANIMATION_TYPE_HEIGHT) grows v from 0 to 200 px over
     * 300 ms.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (animationType == Constants.AnimationType.ANIMATION_TYPE_HEIGHT) {
            animatedView.getLayoutParams().height = (Integer) animator.getAnimatedValue();
            animatedView.requestLayout();
        } else if (animationType == Constants.AnimationType.ANIMATION_TYPE_PADDING) {
            animatedView.setPadding(0, 0, 0, (Integer) animator.getAnimatedValue());
            animatedView.requestLayout();
        }
    }

    /**
     * setCurrentState(STARTING) resets every shared singleton, so a new attach starts from clean
     * config and session state. The context must be captured before properties and config load.
     * keyAlias must be set before storeCustomerIdKey, which runs last.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (parentFragment == null) {
            parentFragment = this;
        }
        configLocation = getString(R.string.dortarix_config_location);
        analyticsEndpoint = getString(R.string.dortarix_analytics_endpoint);
        keyAlias = "dortarix_safe_browser_" + getString(R.string.godel_version);
        sessionEnded = false;
        currentState = state.STARTING;
        setCurrentState(state.STARTING);
        GodelTracker.setState(state.STARTING);
        this.context = getHostActivity();
        DortarixLogger.init(this.context);
        loadGodelProperties();
        applyAnalyticsOverride();
        initConfig(this.context);
        retryCount = 0;
        applyConfigOverride();
        storeCustomerIdKey();
    }

    /**
     * Cancelling the retry dialog restarts the OTP countdown with the full timeout.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (getOtpFragment() != null) {
            getOtpFragment().startOtpCountdown(getOtpTimeout());
        }
    }

    /**
     * The reload button forces a reload through script and dismisses the dialog. Because
     * reloadClicked is set first, the dismiss listener does not report an error. The network
     * listener is switched off so a later "connected" broadcast does not reload again.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.reload_image_button) {
            reloadClicked = true;
            evaluateScript("window.location.reload(true);", getWebView());
            reloadDialog.dismiss();
            DortarixLogger.debug(TAG, "Reload DialogBox : onClick");
            networkListenerEnabled = false;
            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setValue("click").setLabel("reload_button");
            GodelTracker.getInstance().trackEvent(event);
            reloadDialog = null;
        } else if (viewId == R.id.custom_help_dialog_root_view) {
            if (helpDialog != null) {
                helpDialog.dismiss();
            }
        }
    }

    /**
     * onAttach has already run, so the context field used below is set. After a restore the
     * connection flag and parentFragment come from the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            DortarixLogger.debug(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
            openConnectionCalled = savedInstanceState.getBoolean("openConnectionCalled", openConnectionCalled);
            if (!openConnectionCalled) {
                DortarixLogger.warn("IntegrationError", "DortarixBrowserFragment.openDortarixConnection() is not called.");
            }
            parentFragment = (DortarixBrowserFragment) getFragmentManager().getFragment(savedInstanceState, "parentFragment");
        }
        // Location updates start only with a location permission and the "log_movement_detection"
        // weblab. Config may replace the default 1000 ms and 50 m thresholds; the distance is read
        // as an integer.
        if (hasLocationPermission() && WebLabService.getInstance().isEnabled("log_movement_detection")) {
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setSpeedRequired(false);
                String bestProvider = locationManager.getBestProvider(criteria, false);
                if (ConfigService.getInstance() != null) {
                    JSONObject movementConfig = ConfigService.getInstance().getJSONObject("movement_config");
                    if (OtpUtil.isNotEmpty(movementConfig)) {
                        locationMinTime = movementConfig.getInt("min_locationt_time");
                        locationMinDistance = movementConfig.getInt("min_distance");
                    }
                }
                if (bestProvider != null) {
                    requestLocationUpdates(bestProvider);
                }
            } catch (Exception e) {
                DortarixLogger.logError(TAG, "Error while retrieving Location params from config", e);
            }
        }
    }

    /**
     * Every new view makes this instance the static parentFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dortarix_webview, container, false);
        DortarixLogger.debug(TAG, "Browser Fragment onCreateView - " + rootView);
        webViewLayout = (FrameLayout) rootView.findViewById(R.id.webview_layout);
        webView = (DortarixWebView) rootView.findViewById(R.id.dortarix_browser_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        retryCount = 0;
        showButtonFragment = null;
        parentFragment = this;
        return rootView;
    }

    /**
     * Stops location updates; this fragment was registered as the listener in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Loads a blank local page before destroying the WebView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        setSessionFlag(false);
        if (getWebView() != null) {
            getWebView().stopLoading();
            getWebView().loadUrl("file:///android_asset/dortarix/acs_blank.html");
            getWebView().destroy();
        }
    }

    /**
     * Runs on every layout pass, so it writes only when the height actually differs, to avoid
     * triggering endless relayouts. A shown helper that does not use the blur overlay gets a
     * WebView ending at its content's top; ACS options is left alone. In every other case the
     * WebView gets the root height minus the overlay helper's height and the collapsed bar height;
     * for example, 1800 − 600 − 120 = 1080 px. It goes back to full size when no helper view
     * exists.
     */
    @Override
    public void onGlobalLayout() {
        if (!getHostActivity().isFinishing()) {
            try {
                if (!emptyViewExists() && showButtonFragment == null) {
                    if (currentFragment != null) {
                        if (currentFragment.getClass().getName().equals("in.dortarix.godel.ui.ACSOptionsFragment")) {
                            return;
                        }
                        View fragmentContent = getRootView().findViewById(R.id.fragment_content);
                        if (fragmentContent != null && getWebView().getLayoutParams().height != fragmentContent.getTop()) {
                            getWebView().getLayoutParams().height = fragmentContent.getTop();
                            getWebView().requestLayout();
                        }
                        return;
                    }
                }
                View showFragmentContent = getRootView().findViewById(R.id.show_fragment_content);
                View passwordHelperView = getRootView().findViewById(R.id.password_helper_fragment);
                View passwordGenericView = getRootView().findViewById(R.id.password_generic_fragment);
                View netbankingDefaultView = getRootView().findViewById(R.id.netbanking_default_fragment);
                View customerIdView = getRootView().findViewById(R.id.customer_id_fragment);
                if (showFragmentContent != null) {
                    setWebViewHeight(getRootView().getHeight() - showFragmentContent.getHeight() - getOsdHeight());
                } else if (passwordHelperView != null) {
                    setWebViewHeight(getRootView().getHeight() - passwordHelperView.getHeight() - getOsdHeight());
                } else if (passwordGenericView != null) {
                    setWebViewHeight(getRootView().getHeight() - passwordGenericView.getHeight() - getOsdHeight());
                } else if (netbankingDefaultView != null) {
                    setWebViewHeight(getRootView().getHeight() - netbankingDefaultView.getHeight() - getOsdHeight());
                } else if (customerIdView != null) {
                    setWebViewHeight(getRootView().getHeight() - customerIdView.getHeight() - getOsdHeight());
                } else if (getWebView().getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    getWebView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    getWebView().requestLayout();
                }
            } catch (RuntimeException e) {
                DortarixLogger.logError(TAG, "Error in GlobalLayoutListener", e);
            }
        }
    }

    /**
     * Adds signal strength to the location event: mobile dBm when mobile data is connected,
     * otherwise the Wi-Fi level 0–4 when Wi-Fi is connected and its state permission is held.
     */
    @Override
    public void onLocationChanged(Location location) {
        JSONObject locationData = new JSONObject();
        try {
            if (location != null) {
                locationData.put("longitude", location.getLongitude());
                locationData.put("latitude", location.getLatitude());
            }
            if (SessionInfo.getInstance().isMobileDataConnected(context)) {
                locationData.put("mobile_data_strength", getMobileSignalStrength());
            } else if (SessionInfo.getInstance().isWifiConnected(context) && hasWifiStatePermission()) {
                locationData.put("wifi_strength", getWifiSignalLevel());
            }
            Event event = new Event();
            event.setLabel("location_change_data");
            event.setValue(locationData.toString());
            event.setCategory(Event.Category.GODEL);
            event.setAction(Event.Action.INFO);
            GodelTracker.getInstance().trackEvent(event);
        } catch (JSONException e) {
            DortarixLogger.logError(TAG, "Error while getting location data", e);
        }
    }

    /**
     * Marks the state FINISHING so onResume can detect a return from the background. The
     * connectivity receiver is removed on every pause, but the SMS receiver stays registered while
     * the host is backgrounded, so an OTP SMS can still be handled. Full teardown happens only
     * when the host is finishing or this fragment is being removed.
     */
    @Override
    public void onPause() {
        try {
            currentState = state.FINISHING;
            if (uberController != null) {
                uberController.pause();
            }
            DortarixWaitingDialogManager.getInstance(this).dismiss();
            Event event = new Event().setValue("minimized").setLabel("app_state").setCategory(Event.Category.UI);
            GodelTracker.getInstance().trackEvent(event);
            webViewClient.setAppState("minimized");
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Couldn't track onPause", t);
        }
        DortarixLogger.debug(TAG, "Godel on Pause");
        if (getOtpFragment() != null) {
            setAutoRetryEnabled(false);
        }
        fragmentPaused = true;
        super.onPause();
        unregisterConnectivityReceiver();
        hideKeyboard("acs");
        webViewClient.release();
        if (getHostActivity().isFinishing() || isRemoving()) {
            unregisterSmsReceiver();
            cleanUpViews();
            endSession();
        }
    }

    /**
     * For request code 1 each permission is re-checked against its actual state rather than
     * grantResults. A denied SMS permission stores never-ask as the opposite of the rationale
     * flag, since the rationale is false after "don't ask again". Only SMS denials clear
     * allGranted; phone-state and other entries skip it. The outcome waits in the pending flags
     * for onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DortarixLogger.debug(TAG,
                "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + permissions
                + "], grantResults = [" + grantResults + "]");
        KeyValueStore store = new KeyValueStore(getHostActivity());
        if (requestCode == 1 && permissions != null && grantResults != null) {
            boolean allGranted = true;
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.READ_SMS)) {
                    checkReadSmsPermission();
                    if (hasReadSmsPermission) {
                        GodelTracker.getInstance().trackMessage("READ_SMS permission granted");
                        continue;
                    }
                    store.putBoolean("neverAskAgainSMSRead", !shouldShowRequestPermissionRationale(permission));
                    GodelTracker.getInstance().trackMessage("READ_SMS permission denied");
                } else {
                    if (!permission.equals(Manifest.permission.RECEIVE_SMS)) {
                        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                            checkReadPhoneState();
                            if (hasReadPhoneState) {
                                GodelTracker.getInstance().trackMessage("READ_PHONE_STATE permission granted");
                                GodelTracker.getInstance().trackKeyValue("device_id", SessionInfo.getInstance().getDeviceId(context));
                                continue;
                            }
                            GodelTracker.getInstance().trackMessage("READ_PHONE_STATE permission denied");
                        }
                        continue;
                    }
                    checkReceiveSmsPermission();
                    if (hasReceiveSmsPermission) {
                        GodelTracker.getInstance().trackMessage("RECEIVE_SMS permission granted");
                        continue;
                    }
                    store.putBoolean("neverAskAgainSMSReceive", !shouldShowRequestPermissionRationale(permission));
                    GodelTracker.getInstance().trackMessage("RECEIVE_SMS permission denied");
                }
                allGranted = false;
            }
            if (allGranted) {
                pendingSmsRemove = true;
            } else {
                pendingSmsDenied = true;
            }
        }
        // Request code 2 concerns only phone state, decided by the first grant result.
        if (requestCode == 2 && permissions != null && grantResults != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GodelTracker.getInstance().trackMessage("READ_PHONE_STATE permission granted");
                GodelTracker.getInstance().trackKeyValue("device_id", SessionInfo.getInstance().getDeviceId(context));
            } else {
                GodelTracker.getInstance().trackMessage("READ_PHONE_STATE permission denied");
            }
        }
    }

    /**
     * Reads the state before overwriting it, so maximized is true only when returning after
     * onPause.
     */
    @Override
    public void onResume() {
        boolean maximized = currentState == state.FINISHING;
        try {
            currentState = state.STARTING;
            Event event = new Event().setValue("maximized").setLabel("app_state").setCategory(Event.Category.UI);
            GodelTracker.getInstance().trackEvent(event);
            webViewClient.setAppState("maximized");
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Couldn't track onResume", t);
        }
        DortarixLogger.debug(TAG, "Godel on Resume");
        fragmentPaused = false;
        super.onResume();
        keepScreenOn();
        registerSmsReceiverOnce();
        registerConnectivityReceiver();
        // When the container no longer holds the current helper, it is shown again, or kept hidden
        // behind the show-button fragment if it was hidden.
        Fragment visibleFragment = getChildFragmentManager().findFragmentById(R.id.dortarix_browser_user_input_area);
        if (currentFragment != null && visibleFragment != currentFragment) {
            if (showButtonFragment != null) {
                hideAssistantFragment();
            } else {
                showFragment(currentFragment);
            }
        }
        // The permission outcome applies only if the page has not changed, ignoring one trailing
        // '#'. For example, a URL ending in "otp#" matches the same URL ending in "otp". On a
        // changed page any visible SMS request helper is removed instead.
        if (pendingSmsRemove || pendingSmsDenied) {
            if (getWebView() != null && currentSmsUrl != null && stripTrailingHash(currentSmsUrl).equals(stripTrailingHash(getWebView().getUrl()))) {
                clearSmsPermissionUrl();
                if (pendingSmsRemove) {
                    removeFragmentWithReason("Remove If any existing fragment");
                    showOtpFragment();
                } else if (pendingSmsDenied) {
                    if (this.currentFragment instanceof RequestSMSFragment && visibleFragment instanceof RequestSMSFragment) {
                        removeFragmentWithReason("Permission Denied");
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                            showRequestSmsFragment(false);
                        } else {
                            showRequestSmsFragment(true);
                        }
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                        showRequestSmsFragment(false);
                    } else {
                        showRequestSmsFragment(true);
                    }
                }
            } else if (this.currentFragment instanceof RequestSMSFragment && visibleFragment instanceof RequestSMSFragment) {
                removeFragmentWithReason("Context Changed");
            }
            pendingSmsRemove = false;
            pendingSmsDenied = false;
        }
        // Coming back from the background drops a waiting helper.
        if (maximized && currentFragment instanceof WaitingFragment) {
            removeFragmentWithReason("Removing Waiting Fragment on maximize of an app");
        }
        // Lets the OTP helper pick up SMS that arrived while the app was backgrounded.
        if (getOtpFragment() != null) {
            getOtpFragment().checkExistingSms(otpReadTime);
        }
        showOnScreenDisplay(onScreenDisplay);
    }

    /**
     * Saves the helper and parent fragments only while they are added, because putFragment needs
     * an added fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.FALLBACK).setLabel("activity_recreation")
                .setValue("might_get_killed");
        GodelTracker.getInstance().trackEvent(event);
        if (currentFragment != null && currentFragment.isAdded()) {
            getChildFragmentManagerSafe().putFragment(outState, "currentFragment", currentFragment);
        }
        if (parentFragment != null && parentFragment.isAdded()) {
            getFragmentManager().putFragment(outState, "parentFragment", parentFragment);
        }
        outState.putBoolean("openConnectionCalled", openConnectionCalled);
        outState.putString("lastSessionId", GodelTracker.getInstance().getSessionId());
        outState.putSerializable("osd", onScreenDisplay);
        outState.putBoolean("logsPostingEnabled", logsPostingEnabled);
        super.onSaveInstanceState(outState);
    }

    /**
     * A touch on the blur overlay is consumed only while the overlay is visible. Touches on helper
     * content go to the fling detector, which hides or shows the helper.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int viewId = view.getId();
        if (viewId == R.id.empty_view) {
            if (emptyView.getVisibility() != View.INVISIBLE) {
                hideBlur();
                return true;
            }
            return false;
        }
        if (viewId == R.id.fragment_content) {
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    public Integer getCustomHeight() {
        return customHeight;
    }

    public Integer getCustomWidth() {
        return customWidth;
    }

    public String getAcsTarget() {
        return acsTarget;
    }

    public void setupBrandingInterface(DortarixBranding brandingInterface) {
        this.brandingInterface = brandingInterface;
    }

    public void setupDortarixBackButtonCallbackInterface(DortarixBackButtonCallback callback) {
        DortarixLogger.debug(TAG, "Setting up backButtonCallback");
        this.backButtonCallback = callback;
    }

    public void setupDortarixWebviewCallbackInterface(DortarixWebviewCallback callback) {
        DortarixLogger.debug(TAG, "Setting up webviewCallback");
        this.webviewCallback = callback;
    }

    /**
     * The display is stored even when its weblab is off, so onSaveInstanceState still saves it.
     * The frame's top padding grows with the animation fraction; for example, a collapsed height
     * of 120 at fraction 0.5 gives 60 px. Meanwhile the bar slides down from −120 px and fades in
     * from 0.25 to 1 over the same 300 ms.
     */
    public void showOnScreenDisplay(OnScreenDisplay onScreenDisplay) {
        DortarixLogger.debug(TAG,
                "showOnScreenDisplay() called with: onScreenDisplay = [" + onScreenDisplay + "], osdVisible = [" + osdVisible + "]");
        if (onScreenDisplay != null && !osdVisible) {
            this.onScreenDisplay = onScreenDisplay;
            if (WebLabService.getInstance() != null
                    && WebLabService.getInstance().isEnabled("on_screen_display_enabled")) {
                this.onScreenDisplay = onScreenDisplay;
                DortarixLogger.debug(TAG, "showOnScreenDisplay() called with: getDortarixView = [" + getRootView() + "]");
                final FrameLayout frameLayout = (FrameLayout) getRootView().findViewById(R.id.dortarix_browser_frame);
                final int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.osd_collapsed_height);
                // push the browser frame down while the osd slides in from the top
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, collapsedHeight);
                valueAnimator.setDuration(300L);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        DortarixLogger.debug(TAG,
                                "onAnimationUpdate() called with: animation = [" + animation + "]");
                        float fraction = animation.getAnimatedFraction();
                        frameLayout.setPadding(0, (int) (collapsedHeight * fraction), 0, 0);
                    }
                });
                valueAnimator.start();
                OnScreenDisplay.View osdView = (OnScreenDisplay.View) getRootView().findViewById(R.id.dortarix_osd);
                osdVisible = true;
                osdView.setY(collapsedHeight * -1);
                osdView.setAlpha(0.25F);
                osdView.setVisibility(View.VISIBLE);
                osdView.animate().alpha(1.0F).setInterpolator(new AccelerateDecelerateInterpolator()).translationYBy(collapsedHeight)
                        .setDuration(300L);
                osdView.setAnimationListener(this);
                osdView.inflateOnScreenDisplay(onScreenDisplay);
            }
        }
    }

    /**
     * Restarts the session clock. Loading starts only when the bundle has entries, so an empty
     * bundle sets up tracking without loading a page.
     */
    public void startPaymentWithArguments(Bundle arguments) {
        sessionStartTime = System.currentTimeMillis();
        DortarixLogger.debug(TAG, "session_start_time" + sessionStartTime);
        parseArguments(arguments);
        trackSessionStart();
        if (arguments.size() > 0) {
            startLoading();
        }
    }

    public PaymentDetails getSessionPaymentDetails() {
        return paymentDetails;
    }

    public OnScreenDisplay getOnScreenDisplay() {
        return onScreenDisplay;
    }

    /**
     * Removes the padding added by showOnScreenDisplay so the browser frame takes the freed space.
     */
    public void hideOnScreenDisplay() {
        FrameLayout frameLayout = (FrameLayout) getRootView().findViewById(R.id.dortarix_browser_frame);
        frameLayout.setForeground(null);
        frameLayout.setPadding(0, 0, 0, 0);
        getRootView().findViewById(R.id.dortarix_osd).setVisibility(View.GONE);
    }

    public void incrementSessionCounter() {
        sessionCounter++;
    }

    public Integer getSessionCounter() {
        return sessionCounter;
    }

    public JSONObject getSessionPayload() {
        return sessionPayload;
    }

    public void resetSessionPayload() {
        sessionPayload = new JSONObject();
    }

    /**
     * Swipes are logged only with the engine enabled and the "log_swipe" weblab on.
     */
    private void logSwipe(String direction) {
        if (WebLabService.getInstance() != null && !SessionInfo.getInstance().isGodelDisabled()
                && WebLabService.getInstance().isEnabled("log_swipe")) {
            DortarixLogger.logEvent(TAG, "webview_swiped", direction);
        }
    }

    /**
     * A location permission revoked at runtime makes this throw SecurityException, which is
     * logged.
     */
    private void requestLocationUpdates(String locationProvider) {
        try {
            locationManager.requestLocationUpdates(locationProvider, locationMinTime, locationMinDistance, this);
        } catch (SecurityException e) {
            DortarixLogger.logException(TAG, e);
        }
    }

    public static String getGodelProperty(String key) {
        if (godelProperties != null) {
            return godelProperties.getProperty(key);
        }
        return null;
    }

    /**
     * Needs currentInstance to have a context, because the lock-screen check goes through it.
     */
    public static boolean canStoreCustomerIdCheck() {
        return canStoreCustomerId && WebLabService.getInstance().isEnabled("canStoreCustomerId")
                && ((KeyguardManager) getCurrentInstance().context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    private void setCustomerIdAutoSave(boolean autoSave) {
        Event event = new Event().setCategory(Event.Category.GODEL).setLabel("merchant_pref").setValue("customer_id_auto_save_" + autoSave);
        GodelTracker.getInstance().trackEvent(event);
        this.customerIdAutoSave = autoSave;
    }

    private void setCustomerIdFragment(boolean enabled) {
        Event event = new Event().setCategory(Event.Category.GODEL).setLabel("merchant_pref").setValue("customer_id_frag_" + enabled);
        GodelTracker.getInstance().trackEvent(event);
        this.customerIdFragmentEnabled = enabled;
    }

    private void setPasswordFragment(boolean enabled) {
        Event event = new Event().setCategory(Event.Category.GODEL).setLabel("merchant_pref").setValue("password_frag_" + enabled);
        GodelTracker.getInstance().trackEvent(event);
        this.passwordFragmentEnabled = enabled;
    }

    private void clearCookiesIfRequested(boolean toBeCleared) {
        if (toBeCleared) {
            clearCookies();
            Event event = new Event().setValue(String.valueOf(toBeCleared)).setLabel("clearing_cookies").setCategory(Event.Category.GODEL);
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * The key is the bank name plus "_customerId"; for example, "BANKA_customerId". With the
     * checkbox on, the ID is encrypted with the key store key and saved as Base64. With it off,
     * any stored ID is removed. An encryption failure is logged, nothing is stored, and the event
     * still reports STORE.
     */
    public void saveCustomerId(String customerId) {
        if (customerIdFragmentEnabled) {
            KeyValueStore store = new KeyValueStore(getHostActivity());
            String key = paymentDetails.getBank() + "_customerId";
            Constants.CustomerIdPersistType persisted;
            if (isCustomerIdCheckboxChecked()) {
                persisted = Constants.CustomerIdPersistType.STORE;
                DortarixLogger.debug(TAG, "Saving Customer ID " + customerId + " with key " + key);
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    store.putString(key, Base64.encodeToString(EncryptionHelper.getInstance().encrypt(keyAlias, customerId, keyStore), Base64.DEFAULT));
                } catch (Exception e) {
                    DortarixLogger.logException(TAG, e);
                }
            } else {
                persisted = Constants.CustomerIdPersistType.FORGET;
                if (store.contains(key)) {
                    DortarixLogger.debug(TAG, "Removing Customer ID for " + key);
                    store.remove(key);
                }
            }
            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.PREFERENCES).setLabel("customer_id")
                    .setValue(persisted.name());
            GodelTracker.getInstance().trackEvent(event);
        } else {
            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.PREFERENCES).setLabel("customer_id")
                    .setValue("Not Storing as Fragment was switched Off");
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * An empty bank name is ignored. The per-bank config and the fragment texts are reloaded
     * before the name is upper-cased and checked against the weblab key "pi_" plus that name. The
     * OTP timeout is taken from the bank settings only the first time.
     */
    public void setBank(String bank) {
        if (bank.equalsIgnoreCase("")) {
            return;
        }
        ConfigService.getInstance().updatePiConfig(bank);
        FragmentConfig.load();
        paymentDetails.setBank(bank.toUpperCase());
        disableIfWeblabOff("pi_" + paymentDetails.getBank());
        if (otpTimeoutMillis == null) {
            otpTimeoutMillis = new OtpUtil(getHostActivity()).getOtpTimeout(paymentDetails.getBank());
        }
        GodelTracker.getInstance().setBank(paymentDetails.getBank());
    }

    public int getPastUrlCount() {
        return pastUrls.length();
    }

    public String getPastUrls() {
        return pastUrls.toString();
    }

    /**
     * True for zero or one recorded URL.
     */
    public boolean hasSinglePastUrl() {
        return pastUrls.length() == 1 || pastUrls.length() == 0;
    }

    public String getFallbackText() {
        return fallbackText;
    }

    public boolean isAutoRetryEnabled() {
        return autoRetryEnabled;
    }

    public boolean isRenewRemoteAssetsEnabled() {
        return renewRemoteAssets;
    }

    public String getOtp() {
        if (getOtpFragment() != null) {
            return getOtpFragment().getOtp();
        }
        return null;
    }

    public boolean isOtpSubmitted() {
        if (getOtpFragment() != null) {
            return getOtpFragment().isOtpSubmitted();
        }
        return false;
    }

    /**
     * "acs" targets the main WebView and "uber" the overlay WebView; any other value does nothing.
     */
    public void hideKeyboard(String location) {
        InputMethodManager methodManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ("acs".equals(location) && getWebView() != null) {
            methodManager.hideSoftInputFromWindow(getWebView().getWindowToken(), 0);
        } else if ("uber".equals(location)) {
            if (uberController != null && uberController.getWebView() != null) {
                methodManager.hideSoftInputFromWindow(uberController.getWebView().getWindowToken(), 0);
            }
        }
    }

    public void setAcsTarget(String acsTarget) {
        this.acsTarget = acsTarget;
    }

    /**
     * The button text and auto-select state go only into a newly created fragment.
     */
    public void showCustomerIdFragment(String buttonText) {
        if (!customerIdFragmentEnabled) {
            Event event = new Event().setCategory(Event.Category.GODEL).setLabel("merchant_pref").setValue("customer_id_frag_off");
            GodelTracker.getInstance().trackEvent(event);
            removeFragmentWithReason("customer_id_frag_off");
            return;
        }
        NetbankingCustomerIdFragment fragment = getNetbankingCustomerIdFragment();
        if (fragment == null) {
            fragment = new NetbankingCustomerIdFragment();
            Bundle bundle = new Bundle();
            bundle.putString("buttonText", buttonText);
            bundle.putBoolean("autoSelect", customerIdAutoSave);
            fragment.setArguments(bundle);
        }
        showFragment(fragment);
    }

    public void setAcsType(String acsType) {
        this.acsType = acsType;
    }

    public void loadUrl(String url) {
        DortarixLogger.debug(TAG, "loadUrl with url = " + url);
        getWebView().loadUrl(url);
    }

    /**
     * Only consecutive duplicates are skipped, so a return to an earlier URL is recorded again.
     * For example, the sequence A, A, B, A stores A at index 0, B at 1 and A at 2. Keys are
     * numbered from the current length, so they stay contiguous.
     */
    public void setCurrentUrlAcs(String urlAcs) {
        if (urlAcs != null && !urlAcs.equals(currentUrlAcs)) {
            previousUrlAcs = currentUrlAcs;
            int index = pastUrls.length();
            try {
                pastUrls.put("dortarix_past_url_index_" + index, urlAcs);
                DortarixLogger.debug(TAG, "pastUrls length = " + pastUrls.length() + " , pastUrls = " + pastUrls.toString());
            } catch (Exception e) {
                DortarixLogger.logError(TAG, "setCurrentUrlAcs Exception", e);
            }
            currentUrlAcs = urlAcs;
        }
    }

    public String getBrandingVersion() {
        return brandingVersion;
    }

    /**
     * Passes −1 as the page count; non-page keys ignore it.
     */
    public void checkLoseConfigFor(String key) {
        checkLoseConfig(key, -1);
    }

    /**
     * When "remote_assets_domain" is set, only the scheme and path of the configured URL are kept
     * around the new host, so any port, query or fragment is dropped. A missing key in the config
     * throws JSONException to the caller.
     */
    public String getCertificateUrl(String remote) throws JSONException {
        String remoteUrl = (String) ConfigService.getInstance().getJSONObject("certificates_location").get(remote);
        String remoteAssetsDomain = getGodelProperty("remote_assets_domain");
        Uri uri = Uri.parse(remoteUrl);
        if (remoteAssetsDomain != null) {
            remoteUrl = uri.getScheme() + "://" + remoteAssetsDomain + uri.getPath();
            DortarixLogger.debug(TAG, remoteUrl);
        }
        return remoteUrl;
    }

    /**
     * Same host override as getCertificateUrl, applied to the "remotes" config entry.
     */
    public String getRemoteUrl(String remote) throws JSONException {
        String remoteUrl = (String) ConfigService.getInstance().getJSONObject("remotes").get(remote);
        String remoteAssetsDomain = getGodelProperty("remote_assets_domain");
        Uri uri = Uri.parse(remoteUrl);
        if (remoteAssetsDomain != null) {
            remoteUrl = uri.getScheme() + "://" + remoteAssetsDomain + uri.getPath();
            DortarixLogger.debug(TAG, remoteUrl);
        }
        return remoteUrl;
    }

    public void removeFragmentWithReason(String reason) {
        Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.FALLBACK).setLabel("reason").setValue(reason);
        GodelTracker.getInstance().trackEvent(event);
        DortarixLogger.debug(TAG, "Removing Assistant Fragment: " + reason);
        removeAssistantFragment();
    }

    public boolean isPermissionDeclared(String permission) {
        try {
            if (getHostActivity() != null) {
                String[] requestedPermissions = getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (requestedPermissions != null) {
                    for (String requestedPermission : requestedPermissions) {
                        if (requestedPermission.equals(permission)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DortarixLogger.logException(TAG, e);
        }
        return false;
    }

    /**
     * A missing key keeps the previous message, which may be the resource text set in
     * prepareTransaction.
     */
    private void setLoadingMessageFrom(String key) {
        String message = FragmentConfig.getString(key);
        if (message != null) {
            loadingMessage = message;
        }
    }

    public static DortarixBrowserFragment getCurrentInstance() {
        return currentInstance;
    }

    public static void setSessionFlag(boolean flag) {
        sessionFlag = flag;
    }

    private void trackLowerOsPreference(boolean allowed) {
        Event event = new Event().setCategory(Event.Category.CONFIG).setAction(Event.Action.CHECK).setValue(String.valueOf(allowed))
                .setLabel("merchant_pref_lower_os");
        GodelTracker.getInstance().trackEvent(event);
    }

    public void trackRetryOption(String option) {
        Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.CLICK).setLabel("otp_time_out_option").setValue(option);
        GodelTracker.getInstance().trackEvent(event);
    }

    /**
     * A null field leaves the previous measurement untouched.
     */
    public void startTypingTracking(String field) {
        if (field != null) {
            this.typingField = field;
            typingStartTime = System.currentTimeMillis();
            keystrokeIntervals.clear();
            lastKeystrokeTime = 0L;
        }
    }

    /**
     * Matching is by substring, not by host, so a configured entry "bank" matches any URL
     * containing that text. Empty or null entries are skipped.
     */
    public boolean isWhitelistedDialogDomain(String url) {
        try {
            String[] domains = getWhitelistedDialogDomains();
            if (domains != null && url != null) {
                for (String domain : domains) {
                    if (domain != null && domain.length() > 0 && url.contains(domain)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while checking domain for custom dialog", e);
        }
        return false;
    }

    /**
     * Re-reads the config on every call rather than relying on an earlier result.
     */
    public boolean isBlacklistedDialogDomain(String url) {
        try {
            String[] domains = getBlacklistDomains();
            blacklistDialogDomains = domains;
            if (domains != null && url != null) {
                for (String domain : domains) {
                    if (domain != null && domain.length() > 0 && url.contains(domain)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while checking domain for custom dialog", e);
        }
        return false;
    }

    public void refreshView(String location) {
        if ("acs".equals(location) && getWebView() != null) {
            getWebView().refresh();
        } else if ("uber".equals(location)) {
            if (uberController != null && uberController.getWebView() != null) {
                uberController.getWebView().refresh();
            }
        }
    }

    public void evaluateInUber(String script) {
        if (uberController != null && uberController.getWebView() != null) {
            evaluateScript(script, uberController.getWebView());
        }
    }

    /**
     * Precedence is: the ACS form (blank page plus waiting helper), then the merchant URL by POST,
     * with custom headers, or plain, then a blank page with a warning. The POST body is converted
     * to bytes by EncodingUtils using the charset name given.
     */
    public void loadInitialUrl(boolean logMissingUrl) {
        if (acsFormParams != null) {
            getWebView().loadUrl("file:///android_asset/dortarix/acs_blank.html");
            showWaitingFragment();
        } else if (url != null) {
            DortarixLogger.debug(TAG, "Loading 3D secure through Acme: " + url);
            if (postData != null) {
                DortarixLogger.debug(TAG, "Initializing webview using POST");
                getWebView().postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
            } else if (customHeaders != null) {
                getWebView().loadUrl(url, customHeaders);
            } else {
                getWebView().loadUrl(url);
            }
        } else {
            getWebView().loadUrl("file:///android_asset/dortarix/acs_blank.html");
            showWaitingFragment();
            DortarixLogger.warn(TAG, "URL is missing. Not loading anything in webview");
        }
    }

    public void setOtpAutoSubmit(boolean autoSubmit) {
        OTPFragment.autoSubmit = autoSubmit;
    }

    /**
     * Each missing status becomes UNKNOWN before inference. The dropout analyser later calls
     * dropResult, which notifies the host. A failure before the analyser call resets the payload,
     * and dropResult and onBackCancelled do not run.
     */
    public void cancelTransaction(String via) {
        DortarixLogger.verbose(TAG, "Cancelling transaction via " + via);
        try {
            JSONObject statuses = new JSONObject();
            bankStatus = SessionInfo.getInstance().getPaymentStatuses().has("bank_payment_status")
                    ? SessionInfo.getInstance().getPaymentStatuses().getString("bank_payment_status") : "UNKNOWN";
            pgStatus = SessionInfo.getInstance().getPaymentStatuses().has("pg_payment_status")
                    ? SessionInfo.getInstance().getPaymentStatuses().getString("pg_payment_status") : "UNKNOWN";
            aggregatorStatus = SessionInfo.getInstance().getPaymentStatuses().has("aggregator_payment_status")
                    ? SessionInfo.getInstance().getPaymentStatuses().getString("aggregator_payment_status") : "UNKNOWN";
            inferredStatus = getInferredPaymentStatus();
            statuses.put("bank_payment_status", bankStatus);
            statuses.put("pg_payment_status", pgStatus);
            statuses.put("aggregator_payment_status", aggregatorStatus);
            transactionDetails.put("inferred_payment_status", inferredStatus);
            transactionDetails.put("payment_statuses", statuses);
            DortarixWebViewClient.clearState();
            SessionInfo.getInstance().setPaymentStatus(statuses.toString());
            DortarixDropoutAnalyser.getInstance().getDropoutReasons(getWebView(), this, this);
        } catch (NullPointerException e) {
            DortarixLogger.logError(TAG, "Exception while cancelling transaction: ", e);
            resetSessionPayload();
        } catch (JSONException e) {
            DortarixLogger.logException(TAG, e);
            resetSessionPayload();
        }
    }

    private void logBackButtonPressed(String source) {
        Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.CLICK).setLabel("back_button_pressed").setValue(source);
        GodelTracker.getInstance().trackEvent(event);
        DortarixLogger.debug(TAG, "BackButton pressed at " + source);
    }

    /**
     * Removes only one trailing '#': a URL ending in "x#" becomes "x", and one ending in "x##"
     * becomes "x#".
     */
    private String stripTrailingHash(String url) {
        return url.charAt(url.length() - 1) == '#' ? url.substring(0, url.length() - 1) : url;
    }

    public static void loadRemoteAssets(Context context, PreInitCallback callback) {
        loadCacheableConfig(context, callback);
    }

    public void setState(String state) {
        DortarixLogger.verbose(TAG, "Set State is not supported now");
    }

    public void setFallbackText(String fallbackText) {
        this.fallbackText = fallbackText;
    }

    /**
     * Also sets auto-save, so customer ID fragments created later start with the same checkbox
     * state.
     */
    public void setCustomerIdCheckbox(boolean checked) {
        this.customerIdCheckbox = checked;
        customerIdAutoSave = checked;
        Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.CLICK).setValue("Set to " + checked).setLabel("customer_id_checkbox");
        GodelTracker.getInstance().trackEvent(event);
    }

    public void setCurrentPage(String page) {
        this.currentPage = page;
    }

    public void freezeView(String location) {
        if ("acs".equals(location) && getWebView() != null) {
            getWebView().freeze();
        } else if ("uber".equals(location)) {
            if (uberController != null && uberController.getWebView() != null) {
                uberController.getWebView().freeze();
            }
        }
    }

    public void unfreezeView(String location) {
        if ("acs".equals(location) && getWebView() != null) {
            getWebView().unfreeze();
        } else if ("uber".equals(location)) {
            if (uberController != null && uberController.getWebView() != null) {
                uberController.getWebView().unfreeze();
            }
        }
    }

    public void showKeyboard(String location) {
        InputMethodManager methodManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ("acs".equals(location) && getWebView() != null) {
            methodManager.showSoftInput(getWebView(), InputMethodManager.SHOW_IMPLICIT);
        } else if ("uber".equals(location)) {
            if (uberController != null && uberController.getWebView() != null) {
                methodManager.showSoftInput(uberController.getWebView(), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * The never-ask argument is added only when true; otherwise the fragment gets no arguments.
     */
    public void showRequestSmsFragment(boolean neverAskOpted) {
        RequestSMSFragment fragment = getRequestSmsFragment();
        if (fragment == null) {
            fragment = new RequestSMSFragment();
            if (neverAskOpted) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("never_ask_opted", neverAskOpted);
                fragment.setArguments(bundle);
            }
        }
        showFragment(fragment);
    }

    public void setActivityInBackground(boolean inBackground) {
        this.activityInBackground = inBackground;
    }

    public void setRetainState(boolean retainState) {
        this.retainState = retainState;
    }

    public void setShowDortarixAutoHelp(boolean show) {
        this.showDortarixAutoHelp = show;
    }

    /**
     * Every preference defaults to true when the merchant did not pass it.
     */
    private void applyFragmentPreferences(Bundle arguments) {
        setPasswordFragment(arguments.getBoolean("passwordFragment", true));
        setCustomerIdFragment(arguments.getBoolean("customerIdFragment", true));
        setCustomerIdAutoSave(arguments.getBoolean("customerIdSaveAutoSelect", true));
    }

    /**
     * Starts a plain-text send intent directly, without a chooser.
     */
    public void shareContent(String content) {
        DortarixLogger.verbose(TAG, "starting share content on sharing apps");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public String[] getWhitelistedTrustDomains() {
        return whitelistedTrustDomains;
    }

    public void setCustomWidth(Integer width) {
        customWidth = width;
    }

    /**
     * Checked in order: customer ID helper, then password helper, then default netbanking helper;
     * only the first one present gets the text.
     */
    public void setFragmentText(String text) {
        if (getNetbankingCustomerIdFragment() != null) {
            getNetbankingCustomerIdFragment().setInputText(text);
        } else if (getPasswordHelperFragment() != null) {
            getPasswordHelperFragment().setInputText(text);
        } else if (getNetbankingDefaultFragment() != null) {
            getNetbankingDefaultFragment().setInputText(text);
        }
    }

    /**
     * Stays disabled for the stickiness period after an exception switched the engine off, by
     * default 86400000 ms, or 24 hours. For example, a record from 10 hours ago returns true,
     * while one from 30 hours ago removes the stored keys and returns false.
     */
    private boolean isGodelOffDueToException(Context context) {
        if (context != null) {
            KeyValueStore store = new KeyValueStore(context);
            if (store.contains("GODEL_EXCEPTION_OFF")) {
                JSONObject config = ConfigService.getInstance().getConfig();
                long stickiness = config != null ? config.optLong("ON_EXCEPTION_GODEL_OFF_STICKINESS", 86400000L) : 86400000L;
                long elapsed = System.currentTimeMillis() - store.getLong("GODEL_EXCEPTION_OFF", System.currentTimeMillis());
                String exceptionInfo = store.getString("EXCEPTION_INFO", null);
                Event event = new Event();
                event.setLabel("godel_off_exception_info");
                event.setValue(exceptionInfo);
                event.setCategory(Event.Category.GODEL);
                event.setAction(Event.Action.INFO);
                GodelTracker.getInstance().trackEvent(event);
                if (elapsed <= stickiness) {
                    return true;
                }
                store.remove("GODEL_EXCEPTION_OFF");
                store.remove("EXCEPTION_OFF");
            }
        }
        return false;
    }

    /**
     * Order of precedence is the merchant argument, then the "progress_bar_config" color, then
     * black. Any parse or config error falls back to dark gray.
     */
    public void setProgressBarColor(String color) {
        try {
            if (color != null && !color.equals("")) {
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(color)));
            } else if (ConfigService.getInstance() != null
                    && ConfigService.getInstance().getJSONObject("progress_bar_config") != null
                    && ConfigService.getInstance().getJSONObject("progress_bar_config").has("color")) {
                String configColor = ConfigService.getInstance().getJSONObject("progress_bar_config").getString("color");
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(configColor)));
            } else {
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
            }
        } catch (Exception e) {
            DortarixLogger.logException(TAG, e);
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.DKGRAY));
        }
    }

    public void setMerchantBackHandling(boolean enabled) {
        this.merchantBackHandling = enabled;
    }

    public void setProgressDialogEnabled(boolean enabled) {
        this.progressDialogEnabled = enabled;
    }

    /**
     * Unlike the Bundle variant, this always loads and does not restart the session clock.
     */
    public void startPaymentWithArguments(BrowserParams browserParams) {
        parseArguments(browserParams.toBundle());
        trackSessionStart();
        startLoading();
    }

    /**
     * Only "udf_" keys are taken, up to the limit. Bundle key order is not fixed, so which keys
     * are dropped beyond the limit is not fixed either. For example, with a limit of 2 and udf_1,
     * udf_2 and udf_3, two are kept and one is logged as discarded. The payment extras are
     * replaced only if at least one key was taken.
     */
    private void loadExtraParameters(Bundle arguments) {
        HashMap<String, String> extraParams = new HashMap<>();
        try {
            loadExtraParamLimit();
            for (String key : arguments.keySet()) {
                if (key.startsWith("udf_")) {
                    if (extraParams.size() < extraParamLimit) {
                        extraParams.put(key, arguments.getString(key));
                        DortarixLogger.debug(TAG, "Keys: " + key + " size: " + extraParams.size());
                        continue;
                    }
                    DortarixLogger.error(TAG, "Number of extra parameter exceeded " + extraParamLimit + "..discarding: " + key);
                }
            }
            if (extraParams.size() > 0) {
                paymentDetails.setExtraParams(extraParams);
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception trying to track merchant arguments", e);
        }
    }

    /**
     * Pairs the session id saved before recreation with the new one.
     */
    private void linkSessions(Bundle savedInstanceState) {
        try {
            String previousSessionId = savedInstanceState.getString("lastSessionId");
            DortarixLogger.info(TAG, "Last Godel Session Id - " + previousSessionId);
            JSONObject sessionIdMap = new JSONObject();
            sessionIdMap.put("oldSessionId", previousSessionId);
            sessionIdMap.put("newSessionId", GodelTracker.getInstance().getSessionId());
            Event event = new Event().setCategory(Event.Category.GODEL).setLabel("link_session").setValue(sessionIdMap.toString());
            GodelTracker.getInstance().trackEvent(event);
        } catch (JSONException e) {
            DortarixLogger.logError(TAG, "Error while linking session ID", e);
        }
    }

    public void setNetworkListenerEnabled(boolean enabled) {
        networkListenerEnabled = enabled;
        DortarixLogger.debug(TAG, "network Listener = " + networkListenerEnabled);
    }

    /**
     * The weblab rule, when present, takes precedence over the argument. If reading the rule
     * throws, the argument is parsed in the catch, and a non-numeric argument there throws
     * NumberFormatException to the caller.
     */
    public void setExtraParamLimit(String limit) {
        int allowed;
        try {
            if (WebLabService.getInstance().getWebLabRules(ConfigService.getInstance())
                    .has("setNumberOfExtraParameterAllowed")) {
                allowed = WebLabService.getInstance().getWebLabRules(ConfigService.getInstance())
                        .getInt("setNumberOfExtraParameterAllowed");
                Event event = new Event().setCategory(Event.Category.GODEL).setLabel("number_of_extraParameters_allowed")
                        .setValue(Integer.toString(allowed));
                GodelTracker.getInstance().trackEvent(event);
            } else {
                allowed = Integer.parseInt(limit);
            }
        } catch (Exception e) {
            allowed = Integer.parseInt(limit);
            DortarixLogger.logError(TAG, "Exception while fetching setNumberOfExtraParameterAllowed from config", e);
        }
        extraParamLimit = allowed;
        storeExtraParamLimit(extraParamLimit);
    }

    /**
     * Drops the query and fragment, then replaces every character other than letters, digits and
     * dots with '_'. For example, "cdn/x-y.js?v=2" gives "cdn_x_y.js".
     */
    public String toCacheFileName(String url) {
        return url.split("\\?")[0].split("#")[0].replaceAll("[^a-zA-Z0-9.]", "_");
    }

    /**
     * Uses the same directory as cleanWebCache and the same name mapping as toCacheFileName.
     */
    public void clearCacheFor(String url) {
        try {
            File cachedFile = new File(getHostActivity().getApplicationContext().getCacheDir().getAbsolutePath()
                    .concat("/WebResourcesCacheDir/").concat(toCacheFileName(url)));
            if (cachedFile.exists()) {
                cachedFile.delete();
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while trying to clear cache", e);
        }
    }

    /**
     * Any shrink counts as one backspace; for example, a previous length of 5 and a new input of
     * length 4 adds one. The show-password highlight appears only when the config value is "true"
     * and the password helper is current. A null input skips counting but is still forwarded.
     */
    public void onPasswordInputChanged(String input) {
        if (input != null) {
            if (input.length() < previousLength) {
                backspaceCount++;
                try {
                    String highlight = FragmentConfig.getString("highlight_show_password_backspace");
                    if (currentFragment != null && currentFragment.getClass().getName().equals("in.dortarix.godel.ui.PasswordHelperFragment")
                            && highlight != null && highlight.equals("true")) {
                        ((PasswordHelperFragment) currentFragment).highlightShowPassword();
                    }
                } catch (Exception e) {
                    DortarixLogger.logError(TAG, "Exception while Highlighting Show Password Button", e);
                }
            }
            previousLength = input.length();
        }
        if (getPasswordHelperFragment() != null) {
            getPasswordHelperFragment().onPasswordChanged(input);
        } else if (getGenericPasswordFragment() != null) {
            getGenericPasswordFragment().onPasswordChanged(input);
        }
    }

    /**
     * A value of 0 for either color leaves the background unchanged.
     */
    private void applyOverlayGradient(View view) {
        int colorTop = FragmentConfig.getColor("overlay_top_color");
        int colorBottom = FragmentConfig.getColor("overlay_bottom_color");
        if (colorTop != 0 && colorBottom != 0) {
            view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorTop, colorBottom}));
        }
    }

    public void setPageMatched(boolean matched) {
        this.pageMatched = matched;
    }

    public void setCustomerIdChecked(boolean checked) {
        NetbankingCustomerIdFragment fragment = getNetbankingCustomerIdFragment();
        if (fragment != null) {
            fragment.setChecked(checked);
            Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.CHECK).setValue("Set to " + checked)
                    .setLabel("customer_id_checkbox");
            GodelTracker.getInstance().trackEvent(event);
        }
    }

    /**
     * Also runs when the engine is already disabled. The disable reason is recorded only the first
     * time, but the DISABLE_GODEL runnable is posted to the UI thread on every call.
     */
    private void disableIfWeblabOff(String feature) {
        if (!WebLabService.getInstance().isEnabled(feature) || SessionInfo.getInstance().isGodelDisabled()) {
            DortarixLogger.debug(TAG, " Weblab is off for " + feature + ". Disabling JB..");
            if (!SessionInfo.getInstance().isGodelDisabled()) {
                SessionInfo.getInstance().disableGodel("FEATURE_DISABLED_" + feature);
            }
            getHostActivity().runOnUiThread(new DortarixRunnable(DortarixRunnable.DISABLE_GODEL, feature, this));
        }
    }

    /**
     * A value that is not a HashMap throws ClassCastException, which leaves customHeaders null.
     * The map's key and value types are not checked.
     */
    private void parseCustomHeaders(Bundle arguments) {
        try {
            customHeaders = (HashMap<String, String>) arguments.getSerializable("customHeaders");
        } catch (Exception e) {
            customHeaders = null;
            DortarixLogger.logError(TAG, "Error while parsing Map of custom Headers", e);
        }
    }

    /**
     * Invalid JSON, or a missing key, keeps the current flag for that option. As in
     * showAcsOptionsFragment, the values reach only a newly created fragment.
     */
    public void showAcsOptionsFromJson(String json) {
        Boolean otpOption = otpEnabled;
        Boolean passwordOption = passwordEnabled;
        JSONObject options;
        try {
            options = new JSONObject(json);
        } catch (JSONException e) {
            DortarixLogger.logException(TAG, e);
            options = null;
        }
        try {
            if (options != null) {
                if (options.has("otp_enabled")) {
                    otpOption = new JSONObject(json).getBoolean("otp_enabled");
                }
                if (options.has("password_enabled")) {
                    passwordOption = new JSONObject(json).getBoolean("password_enabled");
                }
            }
        } catch (JSONException e) {
            DortarixLogger.logException(TAG, e);
        }
        ACSOptionsFragment fragment;
        if (getAcsOptionsFragment() != null) {
            fragment = getAcsOptionsFragment();
        } else {
            fragment = new ACSOptionsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("otp_enabled", otpOption);
            bundle.putBoolean("passwd_enabled", passwordOption);
            fragment.setArguments(bundle);
        }
        showFragment(fragment);
    }

    /**
     * Static twin of loadGodelProperties for preInit, which has a Context but no fragment.
     */
    private static void loadProperties(Context context) {
        try {
            godelProperties = new Properties();
            InputStream inputStream = context.getAssets().open("godel.properties");
            godelProperties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "No File named godel.properties found in assets");
        }
    }

    private void storeExtraParamLimit(Integer limit) {
        try {
            new KeyValueStore(getHostActivity()).putInt("numberOfExtraParametersAllowed", limit);
            DortarixLogger.debug(TAG, "NumberOfExtraParameterAllowed is now set to " + limit);
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception trying to store NumberOfExtraParameterAllowed", e);
        }
    }

    public void setAutoRetryEnabled(boolean enabled) {
        this.autoRetryEnabled = enabled;
    }

    public void setCountdownFragment(Constants.CountdownTimerFragment fragment) {
        this.countdownFragment = fragment;
    }

    /**
     * Helpers call this so touches on their content reach the fling detector through onTouch.
     */
    public void attachFragmentContentTouch(View view) {
        view.findViewById(R.id.fragment_content).setOnTouchListener(this);
    }

    public void setWebViewClientProperty(String key, String value) {
        getDortarixWebViewClient().setProperty(key, value);
    }

    public void setCustomHeight(Integer height) {
        customHeight = height;
    }

    public void setJavaScriptCanOpenWindows(boolean enabled) {
        try {
            getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(enabled);
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while setting web settings", e);
        }
    }

    /**
     * Config results come back through DortarixRunnable success and failure actions bound to this
     * instance.
     */
    private void renewConfig(Context context) {
        DortarixLogger.debug(TAG, "renew Config called");
        ConfigService.getInstance()
                .renewInfo(isRenewRemoteAssetsEnabled(), paymentDetails.getClientId(), context, new DortarixRunnable(DortarixRunnable.CONFIG_SUCCESS, context, this),
                new DortarixRunnable(DortarixRunnable.CONFIG_FAILURE, context, this));
        DortarixLogger.debug(TAG, "renew Config complete");
    }

    public void evaluateScriptInAcs(String script, boolean removeUber) {
        if (removeUber) {
            if (uberController != null) {
                uberController.hide();
            }
        }
        if (getWebView() != null) {
            evaluateScript(script, getWebView());
        }
    }

    private static void setConfigLocationFrom(Context context) {
        configLocation = context.getString(R.string.dortarix_config_location);
    }

    /**
     * Stores the helper's overlay and mid-line views for hideBlur and showEmptyView. Touches on
     * the overlay go to onTouch.
     */
    public void setupEmptyView(View view) {
        emptyView = view.findViewById(R.id.empty_view);
        applyOverlayGradient(emptyView);
        midLineView = view.findViewById(R.id.mid_line);
        emptyView.setOnTouchListener(this);
    }

    /**
     * Returns "" when nothing is stored or the key store cannot be opened. The stored text is
     * Base64-decoded before the presence check, so a missing key decodes "" to an empty array that
     * is never used.
     */
    public String readCustomerId(String key) {
        KeyValueStore store = new KeyValueStore(getHostActivity());
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            byte[] encrypted = Base64.decode(store.getString(key, ""), Base64.DEFAULT);
            if (store.contains(key)) {
                return EncryptionHelper.getInstance().decrypt(keyAlias, encrypted, keyStore);
            }
            return "";
        } catch (KeyStoreException e) {
            DortarixLogger.logException(TAG, e);
        } catch (CertificateException e) {
            DortarixLogger.logException(TAG, e);
        } catch (NoSuchAlgorithmException e) {
            DortarixLogger.logException(TAG, e);
        } catch (IOException e) {
            DortarixLogger.logException(TAG, e);
        }
        return "";
    }

    /**
     * The message depends on the previous helper: after ACS options it follows acsType, after OTP
     * it is the success text, and otherwise the connect text.
     */
    private void setWaitingText(GodelFragment fragment) {
        if (lastFragmentName != null && lastFragmentName.equals("ACSOptionsFragment")) {
            if (acsType.equals("otp")) {
                setLoadingMessageFrom("waiting_text_otp");
            } else if (acsType.equals("pass")) {
                setLoadingMessageFrom("waiting_text_pass");
            }
        } else if (lastFragmentName != null && lastFragmentName.equals("OTPFragment")) {
            setLoadingMessageFrom("waiting_text_success");
        } else {
            setLoadingMessageFrom("waiting_text_connect");
        }
        Bundle args = new Bundle();
        args.putString("message", loadingMessage);
        fragment.setArguments(args);
    }

    /**
     * Rounds value times the screen density; for example, 16 dp at density 2.75 gives 44 px.
     * Non-positive values and calls without a host activity return the input unchanged. The second
     * parameter is not read.
     */
    public int dpToPx(int value, boolean unused) {
        if (getHostActivity() != null && value > 0) {
            DisplayMetrics metrics = getHostActivity().getResources().getDisplayMetrics();
            float floatValue = value;
            try {
                return Math.round(floatValue * metrics.density);
            } catch (Exception e) {
                DortarixLogger.logError(TAG, "Error in dpToPx " + value, e);
                return value;
            }
        }
        return value;
    }

    /**
     * Downloads the three remote sources on a background thread, passing a TTL from the store that
     * defaults to 30000 ms. Results are counted as [succeeded, failed]; for example, two successes
     * and one failure give [2, 1] and false. The callback runs on that background thread and is
     * skipped when a JSON or file-not-found error occurs.
     */
    private static void loadCacheableConfig(final Context context, final PreInitCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    String[] urls = {getAcsJsSource(), getUberJsSource(), getUberHtmlSource()};
                    Integer[] downloaded = {0, 0}; // [succeeded, failed]
                    boolean allSuccessful = true;
                    for (String url : urls) {
                        boolean success = RemoteAssetService.getInstance()
                                .getContent(url, context, getKeyValueStore().getLong("CONFIG_TTL_MILLISECONDS", 30000L));
                        DortarixLogger.debug(TAG, "Pre Init for [" + url + "] = " + success);
                        downloaded[success ? 0 : 1]++;
                        allSuccessful = allSuccessful && success;
                    }
                    callback.onResult(allSuccessful, downloaded);
                    return allSuccessful;
                } catch (JSONException | FileNotFoundException e) {
                    DortarixLogger.logException(TAG, e);
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                logResult(result);
            }

            private void logResult(Boolean result) {
                DortarixLogger.debug(TAG, "PRE INIT RESULT - " + result);
            }
        }.execute();
    }

    /**
     * Cleared first, so arguments without "acs_url" remove a form left from an earlier parse.
     */
    public void parseAcsFormParams(Bundle arguments) {
        acsFormParams = null;
        if (arguments.getString("acs_url") != null) {
            acsFormParams = new HashMap<>(5);
            acsFormParams.put("acs_url", arguments.getString("acs_url"));
            acsFormParams.put("term_url", arguments.getString("term_url"));
            acsFormParams.put("md", arguments.getString("md"));
            acsFormParams.put("pareq", arguments.getString("pareq"));
        }
    }

    /**
     * evaluateJavascript must run on the main thread. Null input is only logged, and any throwable
     * is swallowed.
     */
    public void evaluateScript(String script, WebView webView) {
        try {
            if (webView != null && script != null) {
                webView.evaluateJavascript(script, null);
            } else {
                DortarixLogger.verbose(TAG, "Unable to insert javascript content: " + script);
            }
        } catch (Throwable t) {
            DortarixLogger.logError(TAG, "Exception while trying to insert Javascript ", t);
        }
    }

    /**
     * Joins the pairs as key=value separated by '&' and drops the last '&'; for example, {a:1,b:x}
     * gives "a=1&b=x", in JSONObject key order. Values are inserted as they are, with no encoding.
     */
    public void postUrl(String url, JSONObject postData) {
        DortarixLogger.debug(TAG, "postUrl with url = " + url + ", postData = " + postData.toString());
        Iterator<String> iterator = postData.keys();
        String postDataString = "";
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                postDataString += key + "=" + postData.getString(key) + "&";
            } catch (JSONException e) {
                DortarixLogger.logError(TAG, "postUrl JSONException", e);
            }
        }
        String trimmed = postDataString.isEmpty() ? postDataString : postDataString.substring(0, postDataString.length() - 1);
        getWebView().postUrl(url, EncodingUtils.getBytes(trimmed, "BASE64"));
        DortarixLogger.debug(TAG, "postDataString = " + trimmed);
    }

    /**
     * This is the only path that sets currentFragment. A helper whose weblab is off removes the
     * current one; a disabled engine hides the on-screen display and changes nothing. With no
     * activity nothing happens. executePendingTransactions runs the commit immediately, so the
     * helper's views exist before currentFragment is set and the next layout pass sizes the
     * WebView.
     */
    private void showFragment(GodelFragment fragment) {
        if (uberController != null && uberController.getMessages() != null) {
            String text = uberController.getMessages().forFragment(fragment.getClass().getName());
            uberController.showMessage(text);
        }
        if (!isFragmentEnabled(fragment)) {
            DortarixLogger.logEvent(TAG, "fragment_off", fragment.getClass().getName());
            removeFragmentWithReason("Removing if any fragment exists");
            return;
        }
        if (SessionInfo.getInstance().isGodelDisabled()) {
            hideOnScreenDisplay();
            DortarixLogger.debug(TAG, "Disabling loading fragment since JB is disabled");
            return;
        }
        DortarixLogger.debug(TAG, "Request to load ".concat(fragment.getClass().getName()));
        if (getActivity() != null) {
            if (currentFragment == null || isFragmentChanged(fragment, currentFragment)) {
                DortarixLogger.debug(TAG, "Loading Assistant fragment ".concat(fragment.getClass().getName()));
                try {
                    FragmentTransaction transaction = getChildFragmentManagerSafe().beginTransaction();
                    if (showButtonFragment != null) {
                        DortarixLogger.debug(TAG, "Removing ShowButton Fragment");
                        transaction.remove(showButtonFragment);
                        showButtonFragment = null;
                    }
                    if (!fragment.getClass().getName().equals("in.dortarix.godel.ui.WaitingFragment")) {
                        incrementSessionCounter();
                    }
                    prepareTransaction(fragment, transaction);
                    transaction.replace(R.id.dortarix_browser_user_input_area, fragment, fragment.getClass().getSimpleName());
                    transaction.show(fragment);
                    transaction.commitAllowingStateLoss();
                    getChildFragmentManagerSafe().executePendingTransactions();
                    GodelTracker.getInstance().trackFragment(acsTarget, fragment);
                    this.currentFragment = fragment;
                } catch (Exception e) {
                    DortarixLogger.logError(TAG, "Error in execute pending transactions ", e);
                }
            }
        }
    }

    /**
     * The logged start point is now minus the window; for example, 90000 ms means reading from 90
     * seconds ago.
     */
    public void setSmsReadWindow(Long windowMillis) {
        DortarixLogger.debug(TAG, "Setting sms back reading time - " + windowMillis);
        DortarixLogger.debug(TAG,
                "current time  - " + System.currentTimeMillis() + "time from which it reads "
                + (System.currentTimeMillis() - windowMillis));
        this.smsReadWindowMillis = windowMillis;
    }

    /**
     * Returns false without the SEND_SMS permission, and shows a toast on both success and
     * failure.
     */
    public boolean sendSms(String message, String destination) {
        if (hasSendSmsPermission) {
            try {
                SmsManager.getDefault().sendTextMessage(destination, null, message, null, null);
                Toast.makeText(context, "Sms Sent ", Toast.LENGTH_LONG).show();
                return true;
            } catch (Exception e) {
                Toast.makeText(context, "Could not send sms", Toast.LENGTH_LONG).show();
                DortarixLogger.logError(TAG, "Exception while sending sms", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Error code 0 is treated as no error, so the host is not called for it.
     */
    public void notifyReceivedError(int errorCode, String description) {
        try {
            if (backButtonCallback != null && errorCode != 0) {
                backButtonCallback.onReceivedError(errorCode, description);
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while calling onReceivedError Callback", e);
        }
    }

    /**
     * The key "num_pages" compares against a threshold: with a threshold of 3, a count of 2 does
     * nothing and 3 sets the flag. If the threshold is absent it defaults to −1, so any count of
     * −1 or more sets the flag. Other keys are plain booleans defaulting to false.
     */
    public void checkLoseConfig(String key, int numPages) {
        if (WebLabService.getInstance() != null && !SessionInfo.getInstance().isGodelDisabled()
                && WebLabService.getInstance().isEnabled("lose_config")) {
            JSONObject loseConditions = ConfigService.getInstance().getConfigLoseConditions();
            if (OtpUtil.isNotEmpty(loseConditions)) {
                if (!key.equals("num_pages")) {
                    if (loseConditions.optBoolean(key, false)) {
                        DortarixLogger.logEvent(TAG, "shouldLoseConfig set to true", key);
                        setSessionFlag(true);
                    }
                } else if (loseConditions.optInt("num_pages", -1) <= numPages) {
                    DortarixLogger.logEvent(TAG, "shouldLoseConfig set to true", "numPages = " + numPages);
                    setSessionFlag(true);
                }
            }
        }
    }

    /**
     * An empty bundle changes nothing. Card brand and type must match enum constant names; an
     * unknown name is logged and the remaining fields are still set.
     */
    public void parseArguments(Bundle arguments) {
        DortarixLogger.debug(TAG, "argument keys: " + arguments.toString());
        if (arguments.size() > 0) {
            paymentDetails.setOrderId(arguments.getString("orderId"));
            paymentDetails.setMerchantId(arguments.getString("merchantId"));
            paymentDetails.setClientId(arguments.getString("clientId"));
            Serializable cardBrand = arguments.getSerializable("card_brand");
            Serializable cardType = arguments.getSerializable("card_type");
            try {
                if (cardBrand != null) {
                    paymentDetails.setCardBrand(Card.CardBrand.valueOf(cardBrand.toString()));
                    paymentDetails.hasMerchantSentCardBrand(Card.CardBrand.valueOf(cardBrand.toString()));
                }
                if (cardType != null) {
                    paymentDetails.setCardType(Card.CardType.valueOf(cardType.toString()));
                }
            } catch (Exception e) {
                DortarixLogger.warn(TAG, e.getMessage() + ". Argument not set.");
            }
            paymentDetails.setCustomerEmail(arguments.getString("customerEmail"));
            paymentDetails.setCustomerPhoneNumber(arguments.getString("customerPhoneNumber"));
            paymentDetails.setCustomerId(arguments.getString("customerId"));
            paymentDetails.setCardToken(arguments.getString("cardToken"));
            paymentDetails.setAmount(arguments.getString("amount"));
            paymentDetails.setDisplayNote(arguments.getString("displayNote"));
            paymentDetails.setRemarks(arguments.getString("remarks"));
            paymentDetails.setTransactionId(arguments.getString("transactionId"));
            url = arguments.getString("url");
            postData = arguments.getString("postData");
            // Static settings, so they apply to every instance until the next parse.
            verifyAssets = arguments.getBoolean("verifyAssets", true);
            logsPostingEnabled = arguments.getBoolean("logsPostingEnabled",
                    this.context.getResources().getBoolean(R.bool.logsPostingEnabled));
            // Accepts a single String or a String array; any other type throws ClassCastException
            // here.
            Serializable dialogDomains = arguments.getSerializable("whiteListedDomainsForDialog");
            if (dialogDomains != null && dialogDomains instanceof String) {
                whitelistedDialogDomains = new String[]{dialogDomains.toString()};
            } else {
                whitelistedDialogDomains = (String[]) dialogDomains;
            }
            GodelTracker.getInstance().trackKeyValue("Merchant_whitelisted_domains", Arrays.toString(whitelistedDialogDomains));
            sslWhitelistRegex = arguments.getString("sslWhiteListedDomainsRegex");
            renewRemoteAssets = arguments.getBoolean("renewRemoteAssetsDownloadEnabled", true);
            progressBarColor = arguments.getString("progressBarColor", "");
            setProgressBarColor(progressBarColor);
            // The merchant's trust-manager regexes take precedence, and the config defaults are
            // used only when none were passed.
            whitelistedTrustDomains = (String[]) arguments.getSerializable("whitelistedDomainRegexesForTrustManager");
            if (whitelistedTrustDomains == null) {
                whitelistedTrustDomains = loadDomainRegexes();
            }
            boolean activityBasedIntegration = arguments.getBoolean("activityBasedIntegration", false);
            boolean ecBasedIntegration = arguments.getBoolean("ecBasedIntegration", false);
            GodelTracker.getInstance().trackKeyValue("activity_based_integration", String.valueOf(activityBasedIntegration));
            GodelTracker.getInstance().trackKeyValue("using_ec", String.valueOf(ecBasedIntegration));
            GodelTracker.getInstance().trackKeyValue("testing_ssl_for", Arrays.toString(getWhitelistedTrustDomains()));
            trackLowerOsPreference(arguments.getBoolean("allowLowerAndroidVersions", false));
            // The page reaches this fragment through the "Gatekeeper" JavaScript bridge.
            // resetStaticState removes it at the end of the session.
            getWebView().addJavascriptInterface(new AcsInterface(this), "Gatekeeper");
            parseCustomHeaders(arguments);
            // Mirrors the raw arguments, including the card object and on-screen display, for page
            // scripts read through getParamsJson.
            try {
                paramsJson.put("orderId", arguments.getString("orderId"));
                paramsJson.put("merchantId", arguments.getString("merchantId"));
                paramsJson.put("clientId", arguments.getString("clientId"));
                paramsJson.put("card", arguments.getSerializable("card"));
                paramsJson.put("card_brand", arguments.getSerializable("card_brand"));
                paramsJson.put("card_type", arguments.getSerializable("card_type"));
                paramsJson.put("customerEmail", arguments.getString("customerEmail"));
                paramsJson.put("customerPhoneNumber", arguments.getString("customerPhoneNumber"));
                paramsJson.put("customerId", arguments.getString("customerId"));
                paramsJson.put("amount", arguments.getString("amount"));
                paramsJson.put("displayNote", arguments.getString("displayNote"));
                paramsJson.put("onScreenDisplay", arguments.getSerializable("onScreenDisplay"));
                paramsJson.put("remarks", arguments.getString("remarks"));
                paramsJson.put("transactionId", arguments.getString("transactionId"));
                paramsJson.put("url", arguments.getString("url"));
                paramsJson.put("postData", arguments.getString("postData"));
                paramsJson.put("lastSixCardDigits", arguments.getString("lastSixCardDigits"));
            } catch (JSONException e) {
                DortarixLogger.logError(TAG, "Exception while creating params Json object to pass on to ACS", e);
            }
            customBrandingEnabled = arguments.getBoolean("customBrandingEnabled", false);
            String brandingInEffect = arguments.getString("customBrandingVersion");
            if (brandingInEffect != null) {
                brandingVersion = brandingInEffect;
            }
            setProgressDialogEnabled(arguments.getBoolean("progressDialogEnabled", true));
            setShowDortarixAutoHelp(arguments.getBoolean("showDortarixAutoHelp", false));
            // Helper preferences must be applied before any helper can be shown. The
            // extra-parameter limit is loaded inside loadExtraParameters before it is used.
            clearCookiesIfRequested(arguments.getBoolean("clearCookies", false));
            applyFragmentPreferences(arguments);
            loadExtraParameters(arguments);
            validateRequiredFields();
            // ACS form parameters must be parsed before loadInitialUrl, which picks the blank-page
            // path when they exist.
            parseAcsFormParams(arguments);
            GodelTracker.getInstance().setPaymentDetails(paymentDetails);
            showOnScreenDisplay((OnScreenDisplay) arguments.getSerializable("onScreenDisplay"));
        }
    }

    public void setSessionStartMillis(Long millis) {
        DortarixLogger.debug(TAG, "Setting sms back reading time form session start time - " + millis);
        this.sessionStartMillis = millis;
    }

    /**
     * Targets the default SMS app when one is known; otherwise the system resolves the send
     * intent.
     */
    public void openSmsApp(String message, String destination) {
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra("address", destination);
        if (defaultSmsPackage != null) {
            intent.setPackage(defaultSmsPackage);
        }
        startActivity(intent);
    }

    /**
     * The view and type are kept in fields shared with onAnimationUpdate, so a second call
     * redirects updates from an earlier running animator to the new view.
     */
    public void animateView(View view, int duration, int from, int to, Constants.AnimationType type) {
        this.animatedView = view;
        this.animationType = type;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(this);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Collapses the view to height 0 and makes it visible, so a following height animation grows
     * it from nothing.
     */
    public void prepareExpand(View view) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
    }

    /**
     * SessionInfo is initialised from the context field, while ConfigService uses the argument.
     */
    private void initConfig(Context context) {
        SessionInfo.getInstance().init(this.context);
        ConfigService.getInstance().initConfig(context);
    }

    /**
     * Only an OTP arriving while the OTP helper is shown is handled; anything else is logged.
     */
    public void onOtpReceived(OtpSms otpSms) {
        String otp;
        if (otpSms == null) {
            otp = null;
        } else {
            otp = otpSms.getOtp();
        }
        DortarixLogger.debug(TAG, "webview url is " + getWebView().getUrl());
        if (otp != null && getOtpFragment() != null) {
            getOtpFragment().handleOtpSms(otpSms);
        } else {
            DortarixLogger.debug(TAG, "OTP found: " + (otp != null) + ", OTPFragment is: " + getOtpFragment());
            if (otpSms != null && otpSms.getSms() != null) {
                DortarixLogger.debug(TAG, "Did not understand received OTP");
            }
        }
    }

    /**
     * The auto-submit flag is static, so it affects every OTP helper.
     */
    public void configureOtp(boolean autoSubmit, int height, int width) {
        OTPFragment.autoSubmit = autoSubmit;
        setCustomHeight(height);
        setCustomWidth(width);
    }

    /**
     * Each known helper type first runs its lose-config check, which can set the session flag,
     * then returns its weblab flag. Any other type, such as the SMS request helper, is always
     * allowed.
     */
    private boolean isFragmentEnabled(GodelFragment fragment) {
        if (fragment instanceof OTPFragment) {
            checkLoseConfigFor("fragment_otp");
            return WebLabService.getInstance().isEnabled("fragment_otp");
        }
        if (fragment instanceof ACSOptionsFragment) {
            checkLoseConfigFor("fragment_acs");
            return WebLabService.getInstance().isEnabled("fragment_acs");
        }
        if (fragment instanceof NetbankingCustomerIdFragment) {
            checkLoseConfigFor("fragment_nb_customer_id");
            return WebLabService.getInstance().isEnabled("fragment_nb_customer_id");
        }
        if (fragment instanceof PasswordHelperFragment) {
            checkLoseConfigFor("fragment_password");
            return WebLabService.getInstance().isEnabled("fragment_password");
        }
        if (fragment instanceof NetbankingDefaultFragment) {
            checkLoseConfigFor("fragment_nb_default");
            return WebLabService.getInstance().isEnabled("fragment_nb_default");
        }
        if (fragment instanceof WaitingFragment) {
            checkLoseConfigFor("fragment_waiting");
            return WebLabService.getInstance().isEnabled("fragment_waiting");
        }
        if (fragment instanceof GenericPasswordFragment) {
            checkLoseConfigFor("fragment_password_generic");
            return WebLabService.getInstance().isEnabled("fragment_password_generic");
        }
        return true;
    }

    /**
     * A null title or body only dismisses a showing dialog. While a dialog exists, calls with new
     * text change nothing. The dismiss listener clears the field so the next call builds a fresh
     * dialog. Tapping the root view dismisses it through onClick.
     */
    public void showHelpDialog(String title, String body) {
        try {
            if (title == null || body == null) {
                if (helpDialog != null && helpDialog.isShowing()) {
                    helpDialog.dismiss();
                }
                return;
            }
            if (this.helpDialog == null) {
                this.helpDialog = new Dialog(getHostActivity(), R.style.FullScreenDialog);
                this.helpDialog.setContentView(R.layout.dortarix_custom_help_fullscreen);
                TextView titleView = (TextView) this.helpDialog.findViewById(R.id.help_text_title);
                TextView bodyView = (TextView) this.helpDialog.findViewById(R.id.help_text_body);
                if (titleView != null) {
                    titleView.setText(Html.fromHtml(title));
                }
                if (bodyView != null) {
                    bodyView.setText(Html.fromHtml(body));
                }
                this.helpDialog.setCanceledOnTouchOutside(true);
                this.helpDialog.getWindow().setWindowAnimations(R.style.HelpDialogAnimation);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(this.helpDialog.getWindow().getAttributes());
                int height = params.height;
                this.helpDialog.setOnDismissListener(new DortarixDialogInterface("HELP_DIALOG"));
                this.helpDialog.show();
                this.helpDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
                View rootView = this.helpDialog.findViewById(R.id.custom_help_dialog_root_view);
                if (rootView != null) {
                    rootView.setOnClickListener(this);
                }
            }
        } catch (Exception e) {
            DortarixLogger.logError(TAG, "Exception while showing Custom Help Dialog", e);
        }
    }

    /**
     * False only when both are WaitingFragment. For example, OTP to OTP counts as a change, while
     * waiting to waiting does not.
     */
    private boolean isFragmentChanged(GodelFragment fragment, GodelFragment currentFragment) {
        String name = fragment.getClass().getName();
        return !name.equals(currentFragment.getClass().getName()) || !name.equals(WaitingFragment.class.getName());
    }

    /**
     * Slide animations apply to ACS options, and to a waiting helper that follows ACS options.
     * lastFragmentName is updated last so setWaitingText still sees the previous helper.
     */
    private void prepareTransaction(GodelFragment fragment, FragmentTransaction transaction) {
        if (fragment.getClass().getName().equals("in.dortarix.godel.ui.ACSOptionsFragment")) {
            transaction.setCustomAnimations(R.anim.dortarix_slide_from_below, R.anim.dortarix_slide_to_above, 0, 0);
        }
        if (fragment.getClass().getName().equals("in.dortarix.godel.ui.WaitingFragment") && lastFragmentName.equals("ACSOptionsFragment")) {
            DortarixLogger.debug(TAG, "acsType - " + acsType);
            if (acsType.equals("otp")) {
                loadingMessage = getResources().getString(R.string.retrieveOTP);
            } else if (acsType.equals("pass")) {
                loadingMessage = getResources().getString(R.string.loadingPasswordPage);
            } else {
                loadingMessage = getResources().getString(R.string.connectingToBank);
            }
            transaction.setCustomAnimations(R.anim.dortarix_slide_from_below, R.anim.dortarix_slide_to_above, 0, 0);
        }
        if (fragment.getClass().getName().equals("in.dortarix.godel.ui.WaitingFragment")) {
            setWaitingText(fragment);
        }
        lastFragmentName = fragment.getClass().getSimpleName();
    }

    /**
     * Skips equal heights to avoid a relayout on every global layout pass.
     */
    public void setWebViewHeight(int height) {
        if (getWebView().getLayoutParams().height == height) {
            return;
        }
        getWebView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWebView().getLayoutParams().height = height;
        getWebView().requestLayout();
    }

    /**
     * Singletons are reset for STARTING, or for FINISHING once the user confirmed the cancel. A
     * FINISHING from plain backgrounding keeps them. The overlay controller is destroyed only at
     * the end of the session.
     */
    private void setCurrentState(state newState) {
        if (newState != state.STARTING && (newState != state.FINISHING || !sessionEnded)) {
            DortarixLogger.debug(TAG, "A new session has stopped reset of all singletons");
        } else {
            AssetService.getInstance().resetSingleton();
            ConfigService.getInstance().resetSingleton();
            RemoteAssetService.getInstance().resetSingleton();
            WebLabService.getInstance().resetSingleton();
            EncryptionHelper.getInstance().reset();
            SessionInfo.getInstance().reset();
            DortarixWaitingDialogManager.getInstance(this).reset();
            DortarixDropoutAnalyser.getInstance().resetSingleton();
            LocationDetector.getInstance().reset();
            LoggingUtil.getInstance().resetSingleton();
            if (uberController != null && sessionEnded) {
                uberController.destroy();
                uberController = null;
            }
        }
    }

    /**
     * Every call counts as a retry. Manual entry hides the helper and lets the page take input;
     * regenerate restarts the countdown before asking the page; wait more starts the helper's
     * auto-submit countdown for its wait-more time.
     */
    public void handleRetryOption(Constants.RetryOptionType type) {
        retryCount++;
        trackRetryOption("shown");
        if (type == Constants.RetryOptionType.ENTER_MANUALLY) {
            DortarixLogger.debug(TAG, "IN MANUAL OTP JB");
            trackRetryOption("manual_otp");
            hideAssistantFragment();
            webViewClient.enterOtpManually();
        } else if (type == Constants.RetryOptionType.REGENERATE_OTP) {
            DortarixLogger.debug(TAG, "Regenerating OTP: ");
            trackRetryOption("regenerate_otp");
            if (getOtpFragment() != null) {
                getOtpFragment().restartOtpCountdown(getOtpTimeout());
            }
            webViewClient.regenerateOtp();
        } else if (type == Constants.RetryOptionType.WAIT_MORE) {
            trackRetryOption("wait more");
            if (getOtpFragment() != null) {
                Constants.CountdownTimerFragment timerFragment = Constants.CountdownTimerFragment.WAITING_30_SECONDS;
                setCountdownFragment(timerFragment);
                getOtpFragment().startAutoSubmitCountdown(getOtpFragment().getWaitMoreTime(), 0, timerFragment);
            }
        }
    }

    public void setOtpReadTime(Long readTime) {
        this.otpReadTime = readTime;
    }

    public void setWebViewClient(DortarixWebViewClient client) {
        webViewClient = client;
    }

    /**
     * A key press appends the gap since the last press. A stop for the tracked field logs the
     * speed in keystrokes per ms and the mean gap with its population standard deviation. For
     * example, gaps [0, 200, 400] give a mean of 200 and squared deviations of 80000; integer
     * division by 3 gives 26666, whose square root is about 163.3.
     */
    public void trackTyping(boolean keyPressed, String field) {
        if (keyPressed) {
            if (keystrokeIntervals.size() == 0) {
                lastKeystrokeTime = System.currentTimeMillis();
            }
            keystrokeIntervals.add(System.currentTimeMillis() - lastKeystrokeTime);
            lastKeystrokeTime = System.currentTimeMillis();
        } else {
            if (typingField != null && typingField.equals(field) && keystrokeIntervals.size() > 0) {
                long elapsed = System.currentTimeMillis() - typingStartTime;
                long squaredDeviationSum = 0L;
                if (elapsed != 0L) {
                    Event event = new Event().setCategory(Event.Category.ACS).setAction(Event.Action.INFO).setLabel("typing_speed_for_" + field)
                            .setValue(String.valueOf((double) keystrokeIntervals.size() / (System.currentTimeMillis() - typingStartTime)));
                    GodelTracker.getInstance().trackEvent(event);
                    long intervalSum = 0L;
                    for (Long interval : keystrokeIntervals) {
                        intervalSum += interval;
                    }
                    long mean = intervalSum / keystrokeIntervals.size();
                    for (Long interval : keystrokeIntervals) {
                        long deviation = mean - interval;
                        squaredDeviationSum += deviation * deviation;
                    }
                    Event statisticsEvent = new Event().setCategory(Event.Category.ACS).setAction(Event.Action.INFO)
                            .setLabel("user_typing_statistics_for_" + field)
                            .setValue("mean=" + mean + " sd=" + Math.sqrt(squaredDeviationSum / keystrokeIntervals.size()));
                    GodelTracker.getInstance().trackEvent(statisticsEvent);
                }
            }
        }
    }

    /**
     * Provider changes are not used; only onLocationChanged reports data.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * An abstract class, so hosts override only what they need. onBackCancelled calls both cancel
     * methods, and notifyReceivedError calls onReceivedError.
     */
    public abstract static class DortarixBackButtonCallback {
        @Deprecated
        public void transactionCancelled() {}

        public void onReceivedError(int errorCode, String description) {}

        public abstract void transactionCancelled(JSONObject eventDetails) throws JSONException;
    }

    public interface DortarixWebviewCallback {
        void webviewReady();
    }

    /**
     * downloadStatus holds two counts, [succeeded, failed]. The callback runs on the download
     * thread.
     */
    public interface PreInitCallback {
        void onResult(boolean result, Integer[] downloadStatus);
    }

    /**
     * On success it reads the three source URLs from the "remotes" config and starts the
     * background download. A JSON error is logged and the callback is never called.
     */
    public static class preInitRunnable implements Runnable {
        private Boolean success;
        private Context context;
        private PreInitCallback callback;

        @Override
        public void run() {
            if (success) {
                try {
                    JSONObject remotes = ConfigService.getInstance().getJSONObject("remotes");
                    setAcsJsSource((String) remotes.get("acs_js_source"));
                    setUberJsSource((String) remotes.get("uber_js_source"));
                    setUberHtmlSource((String) remotes.get("uber_html_source"));
                    loadRemoteAssets(context, callback);
                } catch (JSONException e) {
                    DortarixLogger.logException(TAG, e);
                }
            } else {
                DortarixLogger.warn(TAG, "Error Getting Pre Init Config");
            }
        }

        private preInitRunnable(Boolean success, Context context, PreInitCallback callback) {
            this.success = success;
            this.context = context;
            this.callback = callback;
        }
    }

    /**
     * onDown must return true, or the detector ignores the rest of the gesture. A downward fling
     * hides the helper; an upward one shows it again if it was hidden.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {}

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setLabel("fling");
            if (currentFragment != null) {
                event.setValue(currentFragment.getClass().toString());
            } else {
                event.setValue("fragment_unknown");
            }
            GodelTracker.getInstance().trackEvent(event);
            if (event2.getY() > event1.getY()) {
                hideAssistantFragment();
            } else if (showButtonFragment != null) {
                showAssistantFragment();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

    /**
     * The first part only logs network details. The second decides the reload: on reconnect with
     * the listener armed it disarms, dismisses the dialog and asks the page to reload; on
     * disconnect it arms and shows the reload dialog. Neither happens with the engine disabled.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        private ConnectivityChangeReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isMobileDataConnected = SessionInfo.getInstance().isMobileDataConnected(context);
                GodelTracker.getInstance().trackMessage("mobile_data_connected_" + isMobileDataConnected);
                boolean isWifiConnected = SessionInfo.getInstance().isWifiConnected(context);
                GodelTracker.getInstance().trackMessage("wifi_connected_" + isWifiConnected);
                if (intent.getExtras() != null) {
                    NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        JSONObject networkInfo = new JSONObject();
                        networkInfo.put("typeName", activeNetwork.getTypeName());
                        networkInfo.put("connectivity", activeNetwork.getState());
                        networkInfo.put("isRoaming", activeNetwork.isRoaming());
                        DortarixLogger.debug(TAG, "Network Info JSON - " + networkInfo);
                        try {
                            Event event = new Event().setValue(String.valueOf(networkInfo)).setLabel("network_state_changed")
                                    .setCategory(Event.Category.UI);
                            GodelTracker.getInstance().trackEvent(event);
                            Event ipEvent = new Event().setValue(getLocalIpAddress()).setLabel("ip_address")
                                    .setCategory(Event.Category.GODEL);
                            GodelTracker.getInstance().trackEvent(ipEvent);
                        } catch (Throwable t) {
                            DortarixLogger.logError(TAG, "Couldn't log network_state_changed", t);
                        }
                    }
                } else {
                    DortarixLogger.debug(TAG, "no extras");
                }
            } catch (JSONException e) {
                DortarixLogger.logError(TAG, "Exception in creating JSON from broadcast receiver", e);
            } catch (Throwable t) {
                DortarixLogger.logError(TAG, "Exception in reading Network info from broadcast receiver",
                        t);
            }
            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (networkListenerEnabled && !SessionInfo.getInstance().isGodelDisabled()) {
                    networkListenerEnabled = false;
                    dismissReloadDialog();
                    evaluateScript("GK.smartReload();", getWebView());
                }
            } else if (!SessionInfo.getInstance().isGodelDisabled()) {
                networkListenerEnabled = true;
                showReloadDialog();
            }
        }
    }

    /**
     * Each PDU is parsed separately, so the parts of a long SMS are checked one by one. Extraction
     * first tries the bank's patterns and then a generic set, or an unknown-bank set when no bank
     * is known.
     */
    public class SmsReceiver extends BroadcastReceiver {
        private SmsReceiver() {}

        private void handleSms(Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object[] pdus = (Object[]) extras.get("pdus");
                int length = pdus.length;
                SmsMessage[] messages = new SmsMessage[length];
                for (int i = 0; i < length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String sender = messages[i].getOriginatingAddress().toUpperCase();
                    String body = messages[i].getMessageBody();
                    DortarixLogger.debug(TAG, "Message is from " + sender);
                    Date date = new Date(messages[i].getTimestampMillis());
                    Event event = new Event().setCategory(Event.Category.GODEL).setLabel("Sms received").setValue("from: " + sender);
                    GodelTracker.getInstance().trackEvent(event);
                    OtpUtil otpUtil = new OtpUtil(getHostActivity());
                    OtpSms otpSms;
                    if (getPaymentDetails().getBank() != null) {
                        otpSms = otpUtil.extractOtp(sender, body, date, getPaymentDetails().getBank());
                        if (otpSms == null) {
                            otpSms = otpUtil.extractOtp(sender, body, date, "DORTARIX");
                        }
                    } else {
                        otpSms = otpUtil.extractOtp(sender, body, date, "unknown_bank");
                    }
                    if (otpSms != null) {
                        DortarixLogger.debug(TAG, "Received otp for " + otpSms.getBank());
                        onOtpReceived(otpSms);
                        getWebView().scrollBy(1, 1);
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                    handleSms(intent);
                }
            } catch (Exception e) {
                DortarixLogger.logError(TAG, "Failed to receive sms", e);
            }
        }
    }

    /**
     * One class serves several dialogs, with the action string choosing the behaviour; each dialog
     * gets its own instance.
     */
    public class DortarixDialogInterface implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        private String action;

        public DortarixDialogInterface(String action) {
            this.action = action;
        }

        private void handleManualEntry() {
            DortarixLogger.debug(TAG, "IN MANUAL OTP JB");
            removeFragmentWithReason("Manual entry selected in retry dialog");
            webViewClient.enterOtpManually();
        }

        private void handleWaitMore() {
            if (getOtpFragment() != null) {
                getOtpFragment().startOtpCountdown(getOtpTimeout());
            }
        }

        private void handleRegenerate() {
            DortarixLogger.debug(TAG, "Regenerating OTP: ");
            webViewClient.regenerateOtp();
        }

        /**
         * For the retry list, the index maps to the item order built in showRetryOptionsDialog.
         * Confirming cancel sets sessionEnded before cancelTransaction, so the teardown in onPause
         * later resets the statics.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (action) {
                case "SHOW_ERROR_REPORT":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        EditText editText = (EditText) ((Dialog) dialog).findViewById(R.id.report_issue_edittext);
                        DortarixLogger.logEvent(TAG, "issue_reported", editText.getText().toString());
                        Toast.makeText(getHostActivity(), "Issue reported successfully!", Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (which == DialogInterface.BUTTON_NEGATIVE && dialog != null) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                    break;
                case "SHOW_RETRY_OPTIONS": {
                    DortarixLogger.debug(TAG, String.valueOf(which));
                    retryCount++;
                    Event event = new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel("num_otp_retries")
                            .setValue(retryCount.toString());
                    GodelTracker.getInstance().trackEvent(event);
                    if (which == 0) {
                        trackRetryOption("manual_otp");
                        handleManualEntry();
                    } else if (which == 1) {
                        trackRetryOption("wait more");
                        handleWaitMore();
                    } else if (which == 2) {
                        trackRetryOption("regenerate_otp");
                        handleRegenerate();
                        if (getOtpFragment() != null) {
                            getOtpFragment().restartOtpCountdown(getOtpTimeout());
                        }
                    }
                    break;
                }
                case "SHOW_CANCEL":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        sessionEnded = true;
                        dialog.dismiss();
                        logBackButtonPressed("Closing Godel via dialog box.");
                        cancelTransaction("dialog");
                        break;
                    }
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        logBackButtonPressed("User dismissed close godel dialog box");
                        dialog.dismiss();
                        if (getOtpFragment() != null) {
                            setAutoRetryEnabled(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The dismiss listener also fires after a confirmed cancel; the sessionEnded check keeps
         * auto-retry off in that case.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (action.equals("RELOAD_BUTTON")) {
                reloadDialogShowing = false;
                DortarixLogger.debug(TAG, "Reload DialogBox : onDismiss");
                Event event = new Event().setCategory(Event.Category.UI).setAction(Event.Action.INFO).setValue("dismiss").setLabel("reload_button");
                GodelTracker.getInstance().trackEvent(event);
                reloadDialog = null;
                if (!reloadClicked) {
                    notifyReceivedError(DortarixWebViewClient.lastErrorCode, DortarixWebViewClient.lastErrorDescription);
                }
            } else if (action.equals("HELP_DIALOG")) {
                helpDialog = null;
            } else if (action.equals("SHOW_CANCEL") && getOtpFragment() != null && !sessionEnded) {
                setAutoRetryEnabled(true);
            }
        }
    }

    /**
     * The lifecycle marker stored in currentState and passed to setCurrentState.
     */
    public enum state {
        STARTING,
        FINISHING
    }
}
