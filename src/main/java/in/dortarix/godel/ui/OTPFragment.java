/*
 * Shows a waiting screen while an OTP is looked for in the SMS inbox, then displays the detected
 * OTP and either submits it after a short countdown or lets the user approve it. onViewCreated
 * scans the inbox from the browser fragment's OTP read time and, when the static pollingActive
 * flag is set, repeats the scan on a background Timer. A hit goes through handleOtpSms and
 * onOtpReceived, which post an ON_OTP_RECEIVED runnable to the UI thread. Two CountDownTimers
 * drive the screen: otpTimer counts the wait for detection, and waitingTimer counts down to
 * auto-submission or a wait-more finish. Static durations and flags are shared across instances,
 * and a KeyValueStore keeps the user's auto-submit cancellation count across sessions.
 */
package in.dortarix.godel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.dortarix.godel.R;
import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.core.Constants;
import in.dortarix.godel.core.OtpSms;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.util.FragmentConfig;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.DortarixRunnable;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.godel.util.OtpUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * OTP Fragment for entering One-Time-Password.
 */
public class OTPFragment extends GodelFragment implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Tag passed to every DortarixLogger call and key-value log in this class.
     */
    private static final String logTag = OTPFragment.class.getName();

    /**
     * Duration in milliseconds with fired by the count-down timer.
     */
    private static int otpDelay = 10 * 1000;

    /**
     * Threshold after which the user will be given an option to regenerate the
     * OTP, waiting for it to be detected, enter it manually.
     */
    private static int otpCounterDelay = 10 * 1000;

    /**
     * Auto Submit OTP message countdown time.
     */
    private static int autoSubmitTime = 5 * 1000;

    /**
     * Wait More Message time displayed after first timer finish.
     */
    private static int waitMoreTime = 30 * 1000;

    /**
     * Auto Submit Otp Cancelled message cached life
     */
    private static long autoSubmitLife = 365 * 24 * 60 * 60 * 1000L;

    /**
     * Static long with default 0, used as the fallback value for the sms_back_read_session_time
     * config key in onCreateView.
     */
    private static long smsReadSessionTime;

    /**
     * Ninety seconds; onCreateView never starts the inbox scan earlier than this long before the
     * fragment's view is created.
     */
    private static long smsReadWindow = 90 * 1000;

    /**
     * Button for Approving the OTP.
     */
    public Button approveButton;

    /**
     * Button for regenerating the OTP.
     */
    public Button regenerateButton;

    /**
     * Button for waiting more to auto detect the OTP.
     */
    public Button wait30sButton;

    /**
     * Button to stop auto-submit of the OTP
     */
    private Button stopAutoSubmitButton;

    /**
     * Heading shown while waiting; the countdown animations shrink it to zero height so
     * otpCounterView can take its space.
     */
    private TextView waitingMessageView;

    /**
     * Shown when the OTP is left for manual approval; cancelAutoSubmit grows it into the space of
     * submitCounterView.
     */
    private TextView receivedMessageView;

    /**
     * TextView to display the OTP.
     */
    private TextView otpValueView;

    /**
     * Clicking it asks the browser fragment for the ENTER_MANUALLY retry option; it is expanded
     * into otpMessageView's space once the counter appears.
     */
    private TextView enterManuallyView;

    /**
     * Text is replaced from the otp_do_not_close config key when present.
     */
    private TextView doNotCloseView;

    /**
     * TextView for OTP count-down timer.
     */
    private TextView otpCounterView;

    /**
     * Text to display below the OTP.
     */
    private TextView otpMessageView;

    /**
     * Shows the "Submitting OTP in Ns" countdown and collapses to zero height when auto-submit is
     * cancelled.
     */
    private TextView submitCounterView;

    /**
     * Null until onCreateView inflates the layout; several public methods check it before touching
     * views.
     */
    private View rootView;

    /**
     * Always three entries, each from config key otp_text_0 to otp_text_2 or else from the
     * otpWaitMessages resource array.
     */
    private String[] waitMessages;

    /**
     * The CountDownTimer shown while waiting for the OTP to be detected.
     */
    private CountDownTimer otpTimer;

    /**
     * Length in milliseconds of every height animation this fragment requests.
     */
    private final int animationDuration = 550;

    /**
     * Taken from the browser fragment in onAttach; receives the OTP in submitOtp.
     */
    private DortarixWebViewClient webViewClient;

    /**
     * Runs the inbox scan on its own thread; the UI work that follows a hit is posted back with
     * runOnUiThread.
     */
    private Timer pollingTimer;

    /**
     * Indicates whether the service is checking for an OTP (be it polling or
     * SMS).
     */
    public static boolean pollingActive;

    /**
     * Static; set to an empty string on each attach and to null on destroy.
     */
    public static String lastOtp;

    /**
     * Set true in the constructor and exposed through isOtpEnabled.
     */
    public boolean otpEnabled;

    /**
     * Count-down timer for Auto Submission of OTPs
     */
    private CountDownTimer waitingTimer;

    /**
     * Holds the otp_auto_submit marker and the cancel_auto_submit counter; created in onAttach, so
     * it is null before that.
     */
    private KeyValueStore keyValueStore;

    /**
     * Set when startOtpCountdown is called while the browser fragment is paused, so onResume can
     * start the deferred timer.
     */
    private boolean resumeTimerPending;

    /**
     * The SMS whose OTP is on screen; checkExistingSms ignores any SMS carrying the same OTP, so
     * polling does not repopulate the same code.
     */
    private OtpSms lastSms;

    /**
     * The the received OTP value.
     */
    public String otpValue;

    /**
     * The SMS behind otpValue; marked processed when the user approves.
     */
    private OtpSms otpSms;

    /**
     * Starting time to read sms from.
     */
    private Long readSmsStartTime;

    /**
     * Parent fragment, set in onAttach; nearly every method dereferences it.
     */
    public DortarixBrowserFragment browserFragment;

    /**
     * Per-instance copy of autoSubmit, narrowed by a WebLab flag in onCreateView.
     */
    private boolean autoSubmitEnabled;

    /**
     * Set true by submitOtp and not cleared anywhere in this class.
     */
    private boolean otpSubmitted;

    /**
     * Auto-submit as the browser fragment sets it; each new fragment starts from it.
     */
    public static boolean autoSubmit = true;

    /**
     * autoSubmitEnabled snapshots the static autoSubmit at construction; onCreateView may
     * recompute it when the WebLab service exists.
     */
    public OTPFragment() {
        otpEnabled = true;
        resumeTimerPending = false;
        lastSms = null;
        autoSubmitEnabled = autoSubmit;
    }

    /**
     * Each key's default is the current value, so a missing key leaves the static duration or view
     * text unchanged. Integer.parseInt and Long.parseLong throw NumberFormatException on a
     * non-numeric value, which onCreateView does not catch. Must run after the text views are
     * bound because it reads their current text.
     */
    private void loadConfig() {
        otpDelay = Integer.parseInt(FragmentConfig.get("otp_delay", String.valueOf(otpDelay)));

        otpCounterDelay = Integer.parseInt(FragmentConfig.get("otp_counter_delay", String.valueOf(otpCounterDelay)));

        autoSubmitTime = Integer.parseInt(FragmentConfig.get("otp_auto_submit_time", String.valueOf(autoSubmitTime)));

        waitMoreTime =  Integer.parseInt(FragmentConfig.get("otp_wait_more_time", String.valueOf(waitMoreTime)));

        autoSubmitLife = Long.parseLong(FragmentConfig.get("auto_submit_otp_life", String.valueOf(autoSubmitLife)));

        doNotCloseView.setText(FragmentConfig.get("otp_do_not_close", doNotCloseView.getText().toString()));

        waitingMessageView.setText(FragmentConfig.get("otp_heading_text", waitingMessageView.getText().toString()));

        otpMessageView.setText(FragmentConfig.get("otp_sub_message", otpMessageView.getText().toString()));

        // Parsed as HTML, so the default shows an underlined link label.
        String enterManuallyText = FragmentConfig.get("otp_enter_manually", "<u>Enter Manually</u>");
        enterManuallyView.setText(Html.fromHtml(enterManuallyText));

        receivedMessageView.setText(FragmentConfig.get("otp_received_message", receivedMessageView.getText().toString()));
    }

    /**
     * Spins the wait image from 0 to 350 degrees about its centre every 2100 ms, repeating without
     * end; the linear interpolator keeps the speed even across each restart.
     */
    private void startWaitAnimation() {
        ImageView waitImage = (ImageView) rootView.findViewById(R.id.wait_animation);
        Animation rotate = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2100);
        waitImage.startAnimation(rotate);
        rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Needs an attached host activity whenever a config key is missing; the resource array then
     * needs at least three entries, since index i is read directly.
     */
    private void loadWaitMessages() {
        waitMessages = new String[3];
        for (int i = 0; i < 3; i++) {
            String temp = FragmentConfig.get("otp_text_" + i);
            if (temp != null) {
                waitMessages[i] = temp;
            } else {
                waitMessages[i] = getHostActivity().getResources().getStringArray(R.array.otpWaitMessages)[i];
            }
        }
    }

    /**
     * Posts ON_TIMER_FINISH to the browser fragment's host activity UI thread, since
     * CountDownTimer callbacks come from this fragment; nothing is posted when this fragment has
     * no host activity.
     */
    private void dispatchTimerFinish() {
        if (getHostActivity() != null) {
            browserFragment.getHostActivity().runOnUiThread(new DortarixRunnable(DortarixRunnable.ON_TIMER_FINISH, this, browserFragment));
        }
    }

    /**
     * Swaps the after-timer options back for the waiting layout; used when the user chooses to
     * wait more.
     */
    private void showWaitingLayout() {
        if (rootView != null) {
            View waitingLayout = rootView.findViewById(R.id.otp_waiting_layout);
            View afterTimerLayout = rootView.findViewById(R.id.after_timer_layout);
            waitingLayout.setVisibility(View.VISIBLE);
            afterTimerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the store exists, the otp_auto_submit marker has not expired, and the user
     * has cancelled at least three times. For example, three long-presses of the stop button
     * within autoSubmitLife make the count 3 and this returns true.
     */
    private boolean isAutoSubmitCancelled() {
        return keyValueStore != null
                && keyValueStore.getNotExpired("otp_auto_submit", autoSubmitLife) != null
                && keyValueStore.getInt("cancel_auto_submit", 0) >= 3;
    }

    /**
     * Switches from waiting to showing otpValue, then picks auto-submit or manual approval.
     */
    public void populateOtp() {
        // Skips work when the shown text already equals otpValue, so a repeated dispatch of the
        // same OTP does not restart the auto-submit countdown.
        if (rootView != null && !otpValueView.getText().equals(otpValue)) {
            View waitingLayout = rootView.findViewById(R.id.otp_waiting_layout);
            View otpLayout = rootView.findViewById(R.id.otp_layout);
            View afterTimerLayout = rootView.findViewById(R.id.after_timer_layout);

            afterTimerLayout.setVisibility(View.GONE);
            enterManuallyView.setVisibility(View.GONE);
            otpMessageView.setVisibility(View.GONE);

            waitingLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
            otpValueView.setText(otpValue);

            // With the WebLab flag on, the press-and-hold stop button is hidden; the visibility is
            // logged either way.
            if (WebLabService.getInstance() != null && WebLabService.getInstance().isEnabled("hide_press_and_hold_button")) {
                DortarixLogger.logKeyValue(logTag, "is_stop_auto_submit_button_visible", "false");
                stopAutoSubmitButton.setVisibility(View.GONE);
            } else {
                DortarixLogger.logKeyValue(logTag, "is_stop_auto_submit_button_visible", "true");
            }

            Event event = new Event()
                    .setCategory(Event.Category.GODEL)
                    .setAction(Event.Action.ASYNC)
                    .setLabel("otp_populated");

            GodelTracker.getInstance().trackEvent(event);

            // Remembering the SMS lets checkExistingSms ignore later scans that find the same OTP.
            lastSms = otpSms;

            if (rootView.findViewById(R.id.empty_view) != null && rootView.findViewById(R.id.empty_view).getVisibility() == View.GONE) {
                browserFragment.showEmptyView();
            }

            // Brings the assistant back if the browser fragment's current fragment is hidden, so
            // the user sees the detected OTP.
            if (browserFragment.getCurrentFragment() != null && !browserFragment.getCurrentFragment().isVisible()) {
                DortarixLogger.debug(logTag, "OTP received, maximizing OTP Fragment again");
                browserFragment.showAssistantFragment();
            }

            browserFragment.setCurrentPage("acs");

            // Stops the detection countdown so its onFinish cannot dispatch a timer finish after
            // the OTP is on screen.
            cancelTimers();

            // When the marker is missing or expired, it is written again and the cancellation
            // count reset to 0, so counting starts over each autoSubmitLife period.
            if (keyValueStore != null && keyValueStore.getNotExpired("otp_auto_submit", autoSubmitLife) == null) {
                keyValueStore.putBoolean("otp_auto_submit", true);
                keyValueStore.putInt("cancel_auto_submit", 0);
            }

            // All four must hold. For example, with cancel_auto_submit at 2 the countdown starts;
            // at 3 the user gets the approve button instead.
            if (autoSubmitEnabled
                    && autoSubmitTime > 0
                    && browserFragment.isAutoRetryEnabled()
                    && keyValueStore.getInt("cancel_auto_submit", 0) < 3) {

                DortarixLogger.logKeyValue(logTag, "is_auto_submitting_otp", "true");
                browserFragment.setCountdownFragment(Constants.CountdownTimerFragment.WAITING_5_SECONDS);
                // A fallbackTime of 0 makes the threshold equal the duration, so every tick
                // updates the label, from millisUntilFinished / 1000, until onFinish submits the
                // OTP.
                startAutoSubmitCountdown(autoSubmitTime, 0, Constants.CountdownTimerFragment.WAITING_5_SECONDS);
            } else {
                DortarixLogger.logKeyValue(logTag, "is_auto_submitting_otp", "false");
                showManualEntry();
            }

        } else {
            GodelTracker.getInstance().trackMessage("not populating otp", "view == null? " + (rootView == null) + " Otp Text == otp?" + otpValueView.getText().equals(otpValue));
        }
    }

    /**
     * Returns the screen to the waiting state and restarts the countdown from the browser
     * fragment's OTP timeout. Clearing lastSms lets the same OTP be detected and shown again.
     */
    public void resetOtpView() {
        if (rootView != null) {
            otpValueView.setText("");
            lastSms = null;
            View waitingLayout = rootView.findViewById(R.id.otp_waiting_layout);
            View otpLayout = rootView.findViewById(R.id.otp_layout);
            View afterTimerLayout = rootView.findViewById(R.id.after_timer_layout);

            waitingLayout.setVisibility(View.VISIBLE);
            otpLayout.setVisibility(View.GONE);
            afterTimerLayout.setVisibility(View.GONE);
            enterManuallyView.setVisibility(View.GONE);
            otpCounterView.setVisibility(View.GONE);

            otpMessageView.setVisibility(View.VISIBLE);
            waitingMessageView.setVisibility(View.VISIBLE);

            // Heights go back to WRAP_CONTENT because the countdown animations and
            // startOtpCountdown leave these views at fixed or zero heights.
            ViewGroup.LayoutParams layoutParams = otpMessageView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            otpMessageView.setLayoutParams(layoutParams);

            layoutParams = waitingMessageView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            waitingMessageView.setLayoutParams(layoutParams);

            // Without auto-submit the user must approve, so the sub-message becomes the
            // do-not-minimize note.
            if (!autoSubmitEnabled || isAutoSubmitCancelled()) {
                otpMessageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
            }

            // Timers are cancelled first so the old countdown cannot keep running beside the new
            // one.
            cancelTimers();
            startOtpCountdown(browserFragment.getOtpTimeout());
            if (rootView.findViewById(R.id.empty_view) != null && rootView.findViewById(R.id.empty_view).getVisibility() == View.GONE) {
                browserFragment.showEmptyView();
            }
            startWaitAnimation();
        }
    }

    public String getOtp() {
        return otpValue;
    }

    public boolean isOtpSubmitted() {
        return otpSubmitted;
    }

    public boolean isOtpEnabled() {
        return otpEnabled;
    }

    /**
     * Leaves the OTP for the user to approve: hides the counter and stop button and enables the
     * approve button. The received message height is reset because cancelAutoSubmit may have
     * animated it.
     */
    public void showManualEntry() {
        submitCounterView.setVisibility(View.GONE);
        receivedMessageView.setVisibility(View.VISIBLE);
        receivedMessageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        stopAutoSubmitButton.setVisibility(View.GONE);
        approveButton.setVisibility(View.VISIBLE);
        approveButton.setEnabled(true);

        otpMessageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
    }

    /**
     * webViewClient is set in onAttach, which runs before this, so the client learns the simple
     * class name of the fragment now in front.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (webViewClient != null) {
            webViewClient.setCurrentFragment(getClass().getSimpleName());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Each attach resets the static lastOtp and builds a new KeyValueStore on the browser
        // fragment's host activity.
        super.onAttach(activity);
        // The parent must be a DortarixBrowserFragment, otherwise the cast throws.
        browserFragment = (DortarixBrowserFragment) getParentFragment();
        webViewClient = browserFragment.getDortarixWebViewClient();
        keyValueStore = new KeyValueStore(browserFragment.getHostActivity());
        lastOtp = "";
    }

    /**
     * Dispatches by view id: the three retry choices go to the browser fragment, and approve
     * submits the shown OTP.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.otp_enter_manually) {
            browserFragment.handleRetryOption(Constants.RetryOptionType.ENTER_MANUALLY);
        } else if (id == R.id.Regenerate_otp) {
            browserFragment.handleRetryOption(Constants.RetryOptionType.REGENERATE_OTP);
        } else if (id == R.id.wait_30s) {
            showWaitingLayout();
            browserFragment.handleRetryOption(Constants.RetryOptionType.WAIT_MORE);
        } else if (id == R.id.otp_approve_button) {
            // Polling stops first so a later scan cannot replace otpValue while it is being
            // submitted.
            cancelPolling();
            // The button is disabled with a processing label so repeat taps cannot submit twice.
            approveButton.setText("Processing...");
            approveButton.setEnabled(false);
            submitOtp(otpValue);

            OtpUtil otpUtil = new OtpUtil(browserFragment.getHostActivity());
            otpUtil.markSmsProcessed(otpSms);

            Event event = new Event()
                    .setCategory(Event.Category.UI)
                    .setAction(Event.Action.CLICK)
                    .setLabel("approve_otp")
                    .setValue("otp_fragment");

            GodelTracker.getInstance().trackEvent(event);

            browserFragment.showEmptyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Views are bound before loadConfig, which reads their current text.
            this.rootView = inflater.inflate(R.layout.dortarix_otp_fragment, container, false);

            approveButton = (Button) rootView.findViewById(R.id.otp_approve_button);
            regenerateButton = (Button) rootView.findViewById(R.id.Regenerate_otp);
            wait30sButton = (Button) rootView.findViewById(R.id.wait_30s);
            stopAutoSubmitButton = (Button) rootView.findViewById(R.id.stop_auto_submit_button);

            submitCounterView = (TextView) rootView.findViewById(R.id.submit_otp_counter);

            // The session start offset comes from config, falling back to smsReadSessionTime.
            browserFragment.setSessionStartMillis(Long.valueOf(Long.parseLong(FragmentConfig.get("sms_back_read_session_time", String.valueOf(smsReadSessionTime)))));

            // Picks the later of session start minus the offset and now minus smsReadWindow. For
            // example, with session start 1,000,000, offset 0 and now 1,050,000, the window start
            // is 960,000, so the scan starts at 1,000,000; at now 1,200,000 it starts at
            // 1,110,000.
            if (browserFragment.getSessionStartTime() - browserFragment.getSessionStartMillis() > System.currentTimeMillis() - smsReadWindow) {
                DortarixLogger.logKeyValue(logTag, "read_sms_from_session_start_time: ", "true");
                readSmsStartTime = browserFragment.getSessionStartTime() - browserFragment.getSessionStartMillis();
            } else {
                DortarixLogger.logKeyValue(logTag, "read_sms_from_session_start_time: ", "false");
                readSmsStartTime = System.currentTimeMillis() - smsReadWindow;
            }

            // The OTP read time only moves forward, never back to an earlier point.
            if (browserFragment.getOtpReadTime() < readSmsStartTime) {
                browserFragment.setOtpReadTime(readSmsStartTime);
            }

            waitingMessageView = (TextView) rootView.findViewById(R.id.otp_waiting_message);
            receivedMessageView = (TextView) rootView.findViewById(R.id.otp_received_message);
            otpValueView = (TextView) rootView.findViewById(R.id.otp_value);
            doNotCloseView = (TextView) rootView.findViewById(R.id.do_not_close_text);
            otpMessageView = (TextView) rootView.findViewById(R.id.otp_message);
            otpCounterView = (TextView) rootView.findViewById(R.id.otp_counter);
            enterManuallyView = (TextView) rootView.findViewById(R.id.otp_enter_manually);

            startWaitAnimation();

            // Stays disabled until showManualEntry or cancelAutoSubmit enables it.
            approveButton.setEnabled(false);
            enterManuallyView.setOnClickListener(this);
            regenerateButton.setOnClickListener(this);
            wait30sButton.setOnClickListener(this);
            // The stop button reacts only to a long press, handled in onLongClick.
            stopAutoSubmitButton.setOnLongClickListener(this);
            approveButton.setOnClickListener(this);

            loadConfig();

            if (isAutoSubmitCancelled()) {
                otpMessageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
            }

            // Without the WebLab service, auto-submit keeps the browser fragment's setting.
            if (WebLabService.getInstance() != null) {
                // Auto-submit needs both the static setting and the auto_submit_otp_enabled WebLab
                // flag.
                autoSubmitEnabled = autoSubmit && WebLabService.getInstance().isEnabled("auto_submit_otp_enabled");
                if (!autoSubmitEnabled) {
                    otpMessageView.setText(FragmentConfig.get("otp_do_not_minimize", "Note: Please do not minimize app"));
                }
            }

            loadWaitMessages();
            return rootView;
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimers();
        cancelPolling();
        OTPFragment.pollingActive = false;
        OTPFragment.lastOtp = null;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the stop button's long press is consumed; other views get false.
        if (v.getId() == R.id.stop_auto_submit_button) {
            cancelAutoSubmit();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeTimerPending && otpTimer != null) {
            otpTimer.start();
        }
        resumeTimerPending = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        browserFragment.setupEmptyView(view);
        browserFragment.attachFragmentContentTouch(view);
        checkExistingSms(browserFragment.getOtpReadTime());
        if (OTPFragment.pollingActive) {
            Event event = new Event()
                    .setCategory(Event.Category.GODEL)
                    .setAction(Event.Action.FALLBACK)
                    .setLabel("polling_start")
                    .setValue("Polling Started");

            GodelTracker.getInstance().trackEvent(event);

            startPolling();
        }
        if (otpValue == null) {
            startOtpCountdown(browserFragment.getOtpTimeout());
        }
    }

    public int getWaitMoreTime() {
        return waitMoreTime;
    }

    /**
     * References are nulled after cancelling, so a later onResume finds no timer to start.
     */
    public void cancelTimers() {

        if (otpTimer != null) {
            DortarixLogger.debug(logTag, "Cancelling timer " + otpTimer);
            otpTimer.cancel();
            otpTimer = null;
        }

        if (waitingTimer != null) {
            DortarixLogger.debug(logTag, "Cancelling time " + waitingTimer);
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    /**
     * A cancelled java.util.Timer discards its scheduled tasks and cannot take new ones, which is
     * why startPolling creates a new Timer each time.
     */
    public void cancelPolling() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
    }

    /**
     * Defaults are a 10-second interval and no start delay. Each value comes first from the
     * browser fragment's getter, then from config, then the default. If parsing the interval
     * throws, the start-time lines are skipped and the start delay stays 0.
     */
    public void startPolling() {

        final String interval = FragmentConfig.get("sms_polling_interval");

        final String startTime = FragmentConfig.get("sms_polling_start_time");

        int pollingInterval = 10 * 1000;
        int pollingStartTime = 0;

        try {
            if (browserFragment.getCustomHeight() != null) {
                pollingInterval = browserFragment.getCustomHeight();
            } else if (interval != null) {
                pollingInterval = Integer.parseInt(interval);
            }

            if (browserFragment.getCustomWidth() != null) {
                pollingStartTime = browserFragment.getCustomWidth();
            } else if (startTime != null) {
                pollingStartTime = Integer.parseInt(startTime);
            }
        } catch (NumberFormatException e) {
            DortarixLogger.debug(logTag, "Corrupt Polling values ", e);
        }

        // Cancels any earlier timer so two polling loops do not run at once.
        cancelPolling();
        pollingTimer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Start Polling
                checkExistingSms(browserFragment.getOtpReadTime());
                // Advances the read time to 100 ms before now, so the next run scans only messages
                // newer than that.
                browserFragment.setOtpReadTime(Long.valueOf(System.currentTimeMillis() - 100));
            }
        };

        // java.util.Timer rejects a negative delay or a period of zero or less with
        // IllegalArgumentException.
        pollingTimer.scheduleAtFixedRate(task, pollingStartTime, pollingInterval);
    }

    /**
     * Shows the retry options in place of the waiting layout. The wait button label is formatted
     * in seconds, so 30000 becomes "Wait for 30s more"; a null from buildSpanned keeps the old
     * label.
     */
    public void showWaitMoreLayout() {
        if (rootView != null) {
            View waitingLayout = rootView.findViewById(R.id.otp_waiting_layout);
            View afterTimerLayout = rootView.findViewById(R.id.after_timer_layout);

            waitingLayout.setVisibility(View.GONE);
            afterTimerLayout.setVisibility(View.VISIBLE);

            Spanned waitButtonText = buildSpanned("otp_wait_more_button", "Wait for %ss more", (waitMoreTime / 1000));

            if (waitButtonText != null) {
                wait30sButton.setText(waitButtonText);
            }
            // Regenerate is only enabled here, never disabled, and only when the browser fragment
            // allows it.
            if (browserFragment.isRegenerateEnabled()) {
                regenerateButton.setEnabled(true);
            }
        }
    }

    /**
     * Hands the OTP to the web view client and marks it submitted. When the WebLab service exists
     * and its remove_otp_fragment_after_first_submission flag is off, only browser auto-submit is
     * turned off; otherwise the browser fragment removes this fragment.
     */
    private void submitOtp(String otp) {
        webViewClient.submitOtp(otp);
        otpSubmitted = true;
        if (WebLabService.getInstance() != null
                && !WebLabService.getInstance().isEnabled("remove_otp_fragment_after_first_submission")) {
            browserFragment.setOtpAutoSubmit(false);
        } else {
            browserFragment.removeOtpFragment(true);
        }
    }

    /**
     * The persistent count rises on every call, even when the layout has already switched, and
     * isAutoSubmitCancelled later uses it.
     */
    public void cancelAutoSubmit() {
        DortarixLogger.info(logTag, "cancelling_auto_submit_otp");
        keyValueStore.putInt("cancel_auto_submit", keyValueStore.getInt("cancel_auto_submit", 0) + 1);
        // The layout changes only while the received message is hidden; cancelTimers stops the
        // auto-submit countdown so onFinish cannot submit.
        if (receivedMessageView.getVisibility() == View.GONE) {
            cancelTimers();
            browserFragment.prepareExpand(receivedMessageView);
            // The received message grows to the counter's height while the counter shrinks to
            // zero, so the two swap places.
            browserFragment.animateView(
                    receivedMessageView,
                    animationDuration,
                    receivedMessageView.getHeight(),
                    submitCounterView.getHeight(),
                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
            browserFragment.animateView(
                    submitCounterView,
                    animationDuration,
                    submitCounterView.getHeight(),
                    0,
                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
            if (approveButton.getVisibility() == View.GONE) {
                approveButton.setVisibility(View.VISIBLE);
                stopAutoSubmitButton.setVisibility(View.GONE);
                approveButton.setEnabled(true);
                browserFragment.setOtpAutoSubmit(false);
            }
        }
    }

    /**
     * The Integer parameter is unboxed, so a null argument throws NullPointerException.
     */
    public void restartOtpCountdown(Integer otpDelay) {
        cancelTimers();
        startOtpCountdown(otpDelay);
    }

    /**
     * Called when a new OTP is received, displays the new OTP value.
     */
    private void onOtpReceived(String result) {
        // otpValue is set on the calling thread before the runnable is posted, so checks of
        // otpValue see it at once.
        otpValue = result;
        GodelTracker.getInstance().markOtpReceived(true);
        browserFragment.getHostActivity().runOnUiThread(new DortarixRunnable(DortarixRunnable.ON_OTP_RECEIVED, this, browserFragment));
    }

    public void handleOtpSms(OtpSms otpSms) {
        // otpSms is assigned after onOtpReceived has posted its runnable.
        onOtpReceived(otpSms.getOtp());
        this.otpSms = otpSms;
    }

    /**
     * Formats the config template, or the default, with args and parses the result as HTML. For
     * example, "Waiting <b>%ss</b> to detect OTP" with 12 gives "Waiting 12s" with 12s in bold.
     * Any exception, such as a bad format pattern, yields null, and callers then keep their
     * previous text.
     */
    private Spanned buildSpanned(String key, String defaultText, Object args) {
        Spanned text = null;
        try {
            text = Html.fromHtml(String.format(FragmentConfig.get(key, defaultText), args));
        } catch (Exception e1) {
            DortarixLogger.debug(logTag, "Exception while getting spanned", e1);
        }
        return text;
    }

    /**
     * Checks if OTP message is already present in inbox and handles
     */
    public void checkExistingSms(Long startTime) {
        // The bank id comes from the browser fragment's payment details; without a browser
        // fragment or bank id no scan takes place.
        String bankId = null;
        if(browserFragment != null) {
            bankId = browserFragment.getPaymentDetails().getBank();
        }
        if (bankId != null) {
            OtpUtil otpUtil = new OtpUtil(browserFragment.getHostActivity());
            // startTime is unboxed here, so a null Long throws.
            OtpSms otpSms = otpUtil.findOtpInInbox(bankId, startTime.longValue());
            
            // A hit counts only when it carries a different OTP from the one already shown.
            if (otpSms != null && (lastSms == null || !lastSms.getOtp().equals(otpSms.getOtp()))) {
                DortarixLogger.debug(logTag, "Found existing Sms");
                Event event = new Event()
                        .setCategory(Event.Category.GODEL)
                        .setAction(Event.Action.INFO)
                        .setLabel("found existing sms having OTP");
                GodelTracker.getInstance().trackEvent(event);
                try {
                    handleOtpSms(otpSms);
                } catch (Exception e) {
                    DortarixLogger.debug(logTag, "Exception while handling onOtpReceive - ", e);
                }
            }
        }
    }

    /**
     * Ticks act only once remaining time falls to duration minus fallbackTime. For example,
     * duration 30000 with fallback 10000 gives a threshold of 20000, so the layout changes after
     * ten seconds. The timer is created but not started when fallbackTime is not below duration.
     */
    public void startAutoSubmitCountdown(int duration, final int fallbackTime, final Constants.CountdownTimerFragment timerType) {
        waitingTimer = new CountDownTimer(duration, 1000) {

            int threshold = duration - fallbackTime;
            
            @Override
            public void onFinish() {
            	
            	// The two timer types end differently: the 30-second wait dispatches a timer
            	// finish, while the 5-second countdown submits otpValue.
            	if (timerType == Constants.CountdownTimerFragment.WAITING_30_SECONDS) {
                    dispatchTimerFinish();
                }

                if (timerType == Constants.CountdownTimerFragment.WAITING_5_SECONDS) {
                    DortarixLogger.logKeyValue(logTag, "is_auto_submitted", "true");
                    submitOtp(otpValue);
                }
                
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= threshold && fallbackTime < duration) {

                	if (timerType == Constants.CountdownTimerFragment.WAITING_30_SECONDS) {
                		
                		// Each pair is animated only while the growing view is still hidden, so
                		// later ticks just refresh the label.
                		if (otpCounterView.getVisibility() == View.GONE) {
                			
                			browserFragment.prepareExpand(otpCounterView);
                			browserFragment.animateView(
                					OTPFragment.this.otpCounterView, 
                					animationDuration, 
                					OTPFragment.this.otpCounterView.getHeight(), 
                					waitingMessageView.getHeight(), 
                					Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                			browserFragment.animateView(
                					OTPFragment.this.waitingMessageView, 
                					animationDuration, 
                					OTPFragment.this.waitingMessageView.getHeight(), 
                					0, 
                					Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                		}
                		
                		if (enterManuallyView.getVisibility() == View.GONE) {
                			
                			browserFragment.prepareExpand(enterManuallyView);
                			browserFragment.animateView(
                					OTPFragment.this.enterManuallyView, 
                					animationDuration, 
                					OTPFragment.this.enterManuallyView.getHeight(), 
                					otpMessageView.getHeight(), 
                					Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                			browserFragment.animateView(
                					OTPFragment.this.otpMessageView, 
                					animationDuration, 
                					OTPFragment.this.otpMessageView.getHeight(), 
                					0, 
                					Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                		}
                		
	                    Spanned waitingMessage = buildSpanned("otp_waiting_to_detect","Waiting <b>%ss</b> to detect OTP",(millisUntilFinished / 1000));
	
	                    if (waitingMessage != null) {
	                        otpCounterView.setText(waitingMessage);
	                    }
                	}
                	
                	if (timerType == Constants.CountdownTimerFragment.WAITING_5_SECONDS) {
                		
                		// If auto-retry is turned off during the 5-second countdown, the tick
                		// cancels auto-submit instead of updating the label.
                		if (browserFragment.isAutoRetryEnabled()) {
	                        Spanned submitCounterMessage = buildSpanned(
	                                "otp_submitting_x_seconds", 
	                                "Submitting OTP in <b>%ss</b>", 
	                                (millisUntilFinished / 1000));
	
	                        if (submitCounterMessage != null) {
	                            submitCounterView.setText(submitCounterMessage);
	                        }
                		} else {
                			cancelAutoSubmit();
                		}
                	}
                }
            }
        };

        if (fallbackTime < duration) {
        	waitingTimer.start();
        }
    }
    
    /**
     * If the retry options are showing, puts the waiting layout back first, then builds and starts
     * otpTimer.
     */
    public void startOtpCountdown(int time) {

        if (rootView != null) {
            View waitingLayout = rootView.findViewById(R.id.otp_waiting_layout);
            View afterTimerLayout = rootView.findViewById(R.id.after_timer_layout);
            if (waitingLayout.getVisibility() == View.GONE && afterTimerLayout.getVisibility() == View.VISIBLE) {
                if (enterManuallyView.getVisibility() == View.VISIBLE) {
                    enterManuallyView.setVisibility(View.GONE);
                    // The message view takes the hidden link's height and the heading takes the
                    // counter's, reversing the expansion the earlier countdown animated.
                    otpMessageView.getLayoutParams().height = enterManuallyView.getHeight();
                }
                if (otpCounterView.getVisibility() == View.VISIBLE) {
                    otpCounterView.setVisibility(View.GONE);
                    waitingMessageView.getLayoutParams().height = otpCounterView.getHeight();
                }
                waitingLayout.setVisibility(View.VISIBLE);
                afterTimerLayout.setVisibility(View.GONE);
            }
        }

        otpTimer = new CountDownTimer(time, 1000) {

            // For example, time 60000 with otpCounterDelay 10000 gives a threshold of 50000, so
            // the counter appears after ten seconds and then shows whole seconds left.
            int threshold = time - otpCounterDelay;

            @Override
            public void onFinish() {
                DortarixLogger.debug(logTag, "OTP Timer Expired!");
                try {
                    dispatchTimerFinish();
                } catch (Exception e) {
                    DortarixLogger.debug(logTag, "Exception while finishing OTP Counter", e);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (millisUntilFinished <= threshold && otpCounterDelay < time) {

                        // Runs once per countdown, while the counter is hidden. prepareExpand
                        // comes before the heights are read; then the manual link grows into the
                        // sub-message's height and the counter into the heading's, while both of
                        // those shrink to zero.
                        if (otpCounterView.getVisibility() == View.GONE) {

                            browserFragment.prepareExpand(enterManuallyView);
                            browserFragment.prepareExpand(otpCounterView);
                            browserFragment.animateView(
                                    enterManuallyView, 
                                    animationDuration, 
                                    enterManuallyView.getHeight(), 
                                    otpMessageView.getHeight(), 
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(
                                    otpMessageView, 
                                    animationDuration, 
                                    otpMessageView.getHeight(), 
                                    0, 
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(
                                    waitingMessageView, 
                                    animationDuration, 
                                    waitingMessageView.getHeight(), 
                                    0, 
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                            browserFragment.animateView(
                                    otpCounterView, 
                                    animationDuration, 
                                    otpCounterView.getHeight(), 
                                    waitingMessageView.getHeight(), 
                                    Constants.AnimationType.ANIMATION_TYPE_HEIGHT);
                        }

                        Spanned timerMessage = buildSpanned(
                                "otp_waiting_to_detect", 
                                "Waiting <b>%ss</b> to detect OTP",
                                (millisUntilFinished / 1000));

                        if (timerMessage != null) {
                            otpCounterView.setText(timerMessage);
                        }
                    }
                } catch (Exception e) {
                    DortarixLogger.debug(logTag, "Exception in starting OTP Counter", e);
                }
            }
        };

        // When paused, the start waits for onResume. When not paused and time is not above
        // otpCounterDelay, for example 10000 against 10000, the timer is created but never
        // started.
        if (otpCounterDelay < time && !DortarixBrowserFragment.fragmentPaused) {
            otpTimer.start();
            resumeTimerPending = false;
        } else if (DortarixBrowserFragment.fragmentPaused) {
            resumeTimerPending = true;
        }
    }
}
