/*
 * Carries an action name, a subject object and the browser fragment. run dispatches on the action
 * on whichever thread executes it. The subject's type depends on the action: a Context for
 * CONFIG_SUCCESS, an OTPFragment for the two OTP actions, and for DISABLE_GODEL a value appended
 * to the removal reason. A subject of the wrong type makes the cast throw ClassCastException.
 * Unknown actions are only logged with a warning.
 */
package in.dortarix.godel.util;

import android.content.Context;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DummyWebviewClient;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.OTPFragment;

import org.json.JSONObject;

/**
 * Work that the config thread, the OTP timers and the SMS paths hand to the UI thread, named by
 * its action; the subject is the Context, the feature or the OTP fragment that the action is about.
 */
public class DortarixRunnable implements Runnable {
    public static final String CONFIG_SUCCESS = "CONFIG_SUCCESS";
    public static final String CONFIG_FAILURE = "CONFIG_FAILURE";
    public static final String DISABLE_GODEL = "DISABLE_GODEL";
    public static final String ON_OTP_RECEIVED = "ON_OTP_RECEIVED";
    public static final String ON_TIMER_FINISH = "ON_TIMER_FINISH";
    private static final String TAG = DortarixRunnable.class.getName();
    private final String action;
    /**
     * Untyped, so each case casts or concatenates it as its action expects.
     */
    private final Object subject;
    private final DortarixBrowserFragment fragment;

    public DortarixRunnable(String action, Object subject, DortarixBrowserFragment fragment) {
        this.action = action;
        this.subject = subject;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DortarixLogger.debug(TAG, "Running " + action);
        // Switching on a String means a null action throws NullPointerException here.
        switch (action) {
            case CONFIG_SUCCESS:
                // The renewed config's switches and remote assets apply from here on.
                WebLabService.getInstance().setAttributes((Context) subject, ConfigService.getInstance());
                FragmentConfig.load();
                // With no remotes object the previous sources stay. A present object that lacks a
                // key sets that source to null, since optString falls back to null.
                JSONObject remotes = ConfigService.getInstance().getJSONObject("remotes");
                if (remotes != null) {
                    DortarixBrowserFragment.setAcsJsSource(remotes.optString("acs_js_source", null));
                    DortarixBrowserFragment.setUberJsSource(remotes.optString("uber_js_source", null));
                    DortarixBrowserFragment.setUberHtmlSource(remotes.optString("uber_html_source", null));
                }
                // The web lab flags are checked only while the fragment still has a host activity.
                if (fragment.getHostActivity() != null) {
                    fragment.checkWeblabFlags();
                }
                break;
            case CONFIG_FAILURE:
                // Only the failure is tracked. No state changes, so the config already in use
                // stays.
                GodelTracker.getInstance().trackMessage("config_renewal_failed", "keeping the config in use");
                break;
            case DISABLE_GODEL:
                // The reason is built from the subject, so a subject of OTP gives
                // FEATURE_DISABLED_OTP.
                fragment.removeFragmentWithReason("FEATURE_DISABLED_" + subject);
                if (fragment.getDortarixWebViewClient() != null) {
                    // The current client gets a DummyWebviewClient delegate, which is handed that
                    // same client. Nothing is set when there is no client.
                    fragment.getDortarixWebViewClient().setDelegate(
                            new DummyWebviewClient(fragment.getWebView(), fragment, fragment.getDortarixWebViewClient()));
                }
                break;
            case ON_OTP_RECEIVED:
                ((OTPFragment) subject).populateOtp();
                break;
            case ON_TIMER_FINISH:
                // The after-timer layout where the OTP fragment shows, the retry dialog where it is hidden.
                OTPFragment otpFragment = (OTPFragment) subject;
                // isVisible picks between the OTP fragment's wait-more layout and the browser
                // fragment's retry dialog.
                if (otpFragment.isVisible()) {
                    otpFragment.showWaitMoreLayout();
                } else {
                    fragment.showRetryOptionsDialog();
                }
                break;
            default:
                DortarixLogger.warn(TAG, "Unknown action " + action);
        }
    }
}
