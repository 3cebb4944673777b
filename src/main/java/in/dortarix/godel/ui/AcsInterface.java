/*
 * Exposes methods to the page's JavaScript, which the web view calls on a background thread of its
 * own. Each void method wraps its fragment call in a runnable for runOnUiThread and returns at
 * once. readCustomerId and getParamsJson call the fragment directly on that background thread,
 * because the page waits for their results. The lambdas capture the arguments, so the runnable
 * uses the values the page passed.
 */
package in.dortarix.godel.ui;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The bank page's way to the browser fragment: registered on the web view as "Gatekeeper", it
 * hands the page script's calls on to the fragment, on the UI thread.
 */
public class AcsInterface {
    private final DortarixBrowserFragment browserFragment;

    public AcsInterface(DortarixBrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
    }

    /**
     * With no host activity the runnable is dropped, and the page's call has no effect.
     */
    private void onUiThread(Runnable runnable) {
        Activity activity = browserFragment.getHostActivity();
        if (activity != null) {
            // Called from the JavaScript thread, runOnUiThread posts the runnable, so the page's
            // calls run in the order they were made, each after the bridge call has returned.
            activity.runOnUiThread(runnable);
        }
    }

    @JavascriptInterface
    public void onPageMatched() {
        onUiThread(browserFragment::onPageMatched);
    }

    @JavascriptInterface
    public void setBank(String bank) {
        onUiThread(() -> browserFragment.setBank(bank));
    }

    @JavascriptInterface
    public void setAcsTarget(String acsTarget) {
        onUiThread(() -> browserFragment.setAcsTarget(acsTarget));
    }

    @JavascriptInterface
    public void showAcsOptionsFromJson(String json) {
        onUiThread(() -> browserFragment.showAcsOptionsFromJson(json));
    }

    @JavascriptInterface
    public void disableOtpOption() {
        onUiThread(browserFragment::disableOtpOption);
    }

    @JavascriptInterface
    public void disablePasswordOption() {
        onUiThread(browserFragment::disablePasswordOption);
    }

    @JavascriptInterface
    public void showOtpFragment() {
        onUiThread(browserFragment::showOtpFragment);
    }

    /**
     * The bridge converts the page's numbers to int before they reach this method.
     */
    @JavascriptInterface
    public void configureOtp(boolean autoSubmit, int pollingInterval, int pollingStartTime) {
        onUiThread(() -> browserFragment.configureOtp(autoSubmit, pollingInterval, pollingStartTime));
    }

    @JavascriptInterface
    public void enableRegenerate() {
        onUiThread(browserFragment::enableRegenerate);
    }

    @JavascriptInterface
    public void disableRegenerate() {
        onUiThread(browserFragment::disableRegenerate);
    }

    @JavascriptInterface
    public void showCustomerIdFragment(String buttonText) {
        onUiThread(() -> browserFragment.showCustomerIdFragment(buttonText));
    }

    @JavascriptInterface
    public void showPasswordHelperFragment() {
        onUiThread(browserFragment::showPasswordHelperFragment);
    }

    @JavascriptInterface
    public void hidePasswordHelper() {
        onUiThread(browserFragment::hidePasswordHelper);
    }

    @JavascriptInterface
    public void showGenericPasswordFragment() {
        onUiThread(browserFragment::showGenericPasswordFragment);
    }

    @JavascriptInterface
    public void showNetbankingDefaultFragment() {
        onUiThread(browserFragment::showNetbankingDefaultFragment);
    }

    @JavascriptInterface
    public void showWaitingFragment() {
        onUiThread(browserFragment::showWaitingFragment);
    }

    @JavascriptInterface
    public void setFragmentText(String text) {
        onUiThread(() -> browserFragment.setFragmentText(text));
    }

    @JavascriptInterface
    public void onPasswordInputChanged(String input) {
        onUiThread(() -> browserFragment.onPasswordInputChanged(input));
    }

    @JavascriptInterface
    public void saveCustomerId(String customerId) {
        onUiThread(() -> browserFragment.saveCustomerId(customerId));
    }

    /**
     * Runs on the bridge thread and returns whatever the fragment gives, null included, as the
     * JavaScript result.
     */
    @JavascriptInterface
    public String readCustomerId(String key) {
        return browserFragment.readCustomerId(key);
    }

    @JavascriptInterface
    public void setCustomerIdChecked(boolean checked) {
        onUiThread(() -> browserFragment.setCustomerIdChecked(checked));
    }

    @JavascriptInterface
    public String getParamsJson() {
        // Also runs on the bridge thread, not the UI thread, so the fragment's method is called
        // from a background thread.
        return browserFragment.getParamsJson();
    }

    @JavascriptInterface
    public void showHelpDialog(String title, String body) {
        onUiThread(() -> browserFragment.showHelpDialog(title, body));
    }

    @JavascriptInterface
    public void sendSms(String message, String destination) {
        // Passes the page's message and destination through unchanged; no check is made here.
        onUiThread(() -> browserFragment.sendSms(message, destination));
    }

    @JavascriptInterface
    public void openSmsApp(String message, String destination) {
        onUiThread(() -> browserFragment.openSmsApp(message, destination));
    }

    @JavascriptInterface
    public void shareContent(String content) {
        // Like the other void methods, this returns to the page before the share runs on the UI
        // thread.
        onUiThread(() -> browserFragment.shareContent(content));
    }
}
