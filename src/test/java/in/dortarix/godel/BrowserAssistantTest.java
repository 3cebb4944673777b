/*
 * Drives the payment browser under Robolectric against a local GodelServer. The bank page, through
 * the Gatekeeper JavaScript interface, picks which assistant fragment is shown and what it says.
 * Back presses collapse the on-screen display, pass to the page, or confirm a cancel that reports
 * the payment statuses, and losing the network brings up a reload dialog. Swipes, dialogs, SMS,
 * sharing and the waiting dialog work around the page. Each test starts a session with start, or
 * with startWith when one config value must differ; afterwards GodelTestHost ends the session and
 * the server stops. Results are read from the WebView shadow's last evaluated script, the shown
 * views and the callbacks collected in cancelled and errors.
 */
package in.dortarix.godel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import godelserver.GodelServer;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.ACSOptionsFragment;
import in.dortarix.godel.ui.AcsInterface;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.GenericPasswordFragment;
import in.dortarix.godel.ui.MaximizeFragment;
import in.dortarix.godel.ui.NetbankingDefaultFragment;
import in.dortarix.godel.ui.OTPFragment;
import in.dortarix.godel.ui.OnScreenDisplay;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.godel.util.OnSwipeTouchListener;
import in.dortarix.godel.util.SessionInfo;
import in.dortarix.juspaysafe.DortarixSafeBrowser;
import in.dortarix.juspaysafe.BrowserCallback;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The page-driven assistant, back and cancel, network loss and the screens around the page. */
@RunWith(RobolectricTestRunner.class)
public class BrowserAssistantTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copies of the details passed to transactionCancelled, in call order, so cancelled.get(1) is
     * the second cancel.
     */
    private final List<JSONObject> cancelled = new ArrayList<>();
    /**
     * Each load error as its code and description joined by a space, for example "-2
     * net::ERR_INTERNET_DISCONNECTED".
     */
    private final List<String> errors = new ArrayList<>();
    private GodelServer server;

    @Before
    public void serve() throws Exception {
        // The server starts first and GodelTestHost is pointed at it, so every session in the test
        // fetches from it.
        server = GodelServer.withProjectFiles();
        GodelTestHost.pointAt(server);
    }

    @After
    public void stop() {
        GodelTestHost.endSession();
        server.stop();
    }

    /**
     * Takes the shared payment bundle and sets the page URL and the text of the on-screen display.
     * It also sets shop.example as the one domain whitelisted for the waiting dialog, which the
     * blacklist test relies on.
     */
    private DortarixBrowserFragment start(String url) {
        Bundle payment = DortarixBrowserFragmentTest.payment();
        payment.putString("url", url);
        payment.putSerializable("onScreenDisplay", new OnScreenDisplay("Pay Rs 500.00 to Acme", "Order O1"));
        payment.putString("whiteListedDomainsForDialog", "shop.example");
        return GodelTestHost.startBrowser(payment);
    }

    /** A session whose config, renewed from the stand-in server, has one value changed. */
    private DortarixBrowserFragment startWith(String object, String key, Object value, BooleanSupplier renewed) throws Exception {
        // The config asset is read from the source tree and the value at object.key is replaced.
        // The result is written to a temporary file and routed as /godel/config.json. For example,
        // startWith("weblab", "reloadDialog", false, ...) serves the bundled config with
        // weblab.reloadDialog set to false. The renewed check is awaited because the served config
        // takes effect only once the running session has renewed it.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/dortarix/config.json"))));
        config.getJSONObject(object).put(key, value);
        File served = File.createTempFile("config", ".json");
        Files.write(served.toPath(), config.toString().getBytes());
        server.route("/godel/config.json", served);
        DortarixBrowserFragment browser = start("https://bank.example/acs");
        GodelTestHost.await(renewed);
        return browser;
    }

    private static AcsInterface gatekeeper(DortarixBrowserFragment browser) {
        // Tests call this object directly in place of the page's script.
        return (AcsInterface) shadowOf(browser.getWebView()).getJavascriptInterface("Gatekeeper");
    }

    private static View shown(DortarixBrowserFragment browser, int id) {
        return browser.getCurrentFragment().getView().findViewById(id);
    }

    private static String lastScript(DortarixBrowserFragment browser) {
        return shadowOf(browser.getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * Idling the main looper runs whatever the positive button posted, such as the cancel callback
     * or finishing the activity.
     */
    private static void clickYes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hearCallbacks(DortarixBrowserFragment browser) {
        // The details are copied through their text, so the test keeps what was passed at that
        // moment.
        browser.setupDortarixBackButtonCallbackInterface(new DortarixBrowserFragment.DortarixBackButtonCallback() {
            @Override
            public void transactionCancelled(JSONObject details) throws JSONException {
                cancelled.add(new JSONObject(details.toString()));
            }

            @Override
            public void onReceivedError(int errorCode, String description) {
                errors.add(errorCode + " " + description);
            }
        });
    }

    @Test
    public void thePageDrivesTheAssistantAndTheCustomerIdIsKeptEncrypted() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The key store and a secure lock screen are set up before the session, so saving the
        // customer id below runs with both in place.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        DortarixBrowserFragment browser = start("https://bank.example/login");
        // The page is reported as finished before any interface call, as after a real load.
        shadowOf(browser.getWebView()).getWebViewClient().onPageFinished(browser.getWebView(), "https://bank.example/login");
        AcsInterface page = gatekeeper(browser);

        // With otp_enabled false, the OTP button is disabled. Pressing the password button sends
        // GK.selectAcsOption("pass") to the page and shows a loading text in place of the options.
        page.showAcsOptionsFromJson("{\"otp_enabled\":false}");
        assertTrue(browser.getCurrentFragment() instanceof ACSOptionsFragment);
        assertFalse(shown(browser, R.id.acs_otp_button).isEnabled());
        shown(browser, R.id.acs_password_button).performClick();
        assertEquals("GK.selectAcsOption(\"pass\");", lastScript(browser));
        assertEquals("Loading the password page…", ((TextView) shown(browser, R.id.fragment_content)).getText().toString());

        // The bank name is upper-cased into the store key, so hdfc saves its customer id under
        // HDFC_customerId. The stored text is neither empty nor the plain id, yet readCustomerId
        // returns CUST42.
        page.setBank("hdfc");
        page.showCustomerIdFragment("Log in");
        assertEquals("Log in", ((TextView) shown(browser, R.id.customer_id_button)).getText().toString());
        page.setFragmentText("CUST42");
        assertEquals("CUST42", ((TextView) shown(browser, R.id.fragment_text)).getText().toString());
        page.setCustomerIdChecked(false);
        assertFalse(browser.isCustomerIdCheckboxChecked());
        page.setCustomerIdChecked(true);
        page.saveCustomerId("CUST42");
        String stored = new KeyValueStore(app).getString("HDFC_customerId", "");
        assertFalse(stored.isEmpty() || stored.contains("CUST42"));
        assertEquals("CUST42", page.readCustomerId("HDFC_customerId"));

        page.showPasswordHelperFragment();
        // Only the latest input counts: after abc and then ab, the field shows two U+25CF dots,
        // one per character, until the show button reveals ab.
        page.onPasswordInputChanged("abc");
        page.onPasswordInputChanged("ab");
        TextView password = (TextView) shown(browser, R.id.password_text);
        assertEquals("\u25CF\u25CF", password.getText().toString());
        shown(browser, R.id.show_password_button).performClick();
        assertEquals("ab", password.getText().toString());
        // Each show call replaces the current fragment, and setFragmentText writes into whichever
        // fragment is current.
        page.showGenericPasswordFragment();
        assertTrue(browser.getCurrentFragment() instanceof GenericPasswordFragment);
        page.showNetbankingDefaultFragment();
        page.setFragmentText("Secure login");
        assertTrue(browser.getCurrentFragment() instanceof NetbankingDefaultFragment);
        assertEquals("Secure login", ((TextView) shown(browser, R.id.fragment_content)).getText().toString());
    }

    /**
     * Both flags are read: otp_enabled true enables the OTP button, and password_enabled false
     * disables the password button.
     */
    @Test
    public void theAcsOptionsTakeBothFlagsOfThePage() {
        DortarixBrowserFragment browser = start("https://bank.example/login");
        shadowOf(browser.getWebView()).getWebViewClient().onPageFinished(browser.getWebView(), "https://bank.example/login");
        gatekeeper(browser).showAcsOptionsFromJson("{\"otp_enabled\":true,\"password_enabled\":false}");
        assertTrue(shown(browser, R.id.acs_otp_button).isEnabled());
        assertFalse(shown(browser, R.id.acs_password_button).isEnabled());
    }

    @Test
    public void movementLoggingStopsWithTheBrowser() throws Exception {
        // ACCESS_FINE_LOCATION is declared as requested and granted in the package info and is
        // also granted at run time, so the session may ask for location updates.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The first session only renews the config with log_movement_detection on. It is then
        // ended and a second session started, which reads the flag and registers location
        // listeners; ending that session removes them again.
        startWith("weblab", "log_movement_detection", true, () -> WebLabService.getInstance().isEnabled("log_movement_detection"));
        GodelTestHost.endSession();
        start("https://bank.example/acs");
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        assertFalse(location.getLocationUpdateListeners().isEmpty());
        GodelTestHost.endSession();
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Back first collapses an expanded on-screen display without any dialog, and the next back
     * shows the cancel confirmation.
     */
    @Test
    public void backCollapsesTheDisplayHandsOnToThePageOrCancels() throws Exception {
        DortarixBrowserFragment browser = start("https://bank.example/acs");
        hearCallbacks(browser);
        OnScreenDisplay.View osd = browser.getRootView().findViewById(R.id.dortarix_osd);
        osd.performClick();
        assertTrue(osd.isExpanded());
        browser.getActivity().onBackPressed();
        assertFalse("back collapses the display first", osd.isExpanded());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With bank SUCCESS and pg FAILURE, the cancel reports an inferred FAILURE, the missing
        // aggregator status as UNKNOWN, and the page URL among the dropout reasons.
        SessionInfo.getInstance().setPaymentStatus("{\"bank_payment_status\":\"SUCCESS\",\"pg_payment_status\":\"FAILURE\"}");
        browser.getActivity().onBackPressed();
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        JSONObject details = cancelled.get(0);
        assertEquals("FAILURE", details.getString("inferred_payment_status"));
        assertEquals("UNKNOWN", details.getJSONObject("payment_statuses").getString("aggregator_payment_status"));
        assertEquals("https://bank.example/acs", details.getJSONObject("dropout_reasons").getString("url"));

        // The new session starts without the earlier statuses, so the abort below reports UNKNOWN.
        GodelTestHost.endSession();
        browser = start("https://bank.example/acs");
        List<JSONObject> aborted = new ArrayList<>();
        // callBack is a static field, so it is cleared at the end to keep it from reaching other
        // tests.
        DortarixSafeBrowser.callBack = new BrowserCallback() {
            @Override
            public void onTransactionAborted(JSONObject transactionDetails) {
                aborted.add(transactionDetails);
            }
        };
        // While an assistant fragment is shown, back is handed to the page as
        // GK.onBackPressed("true") instead of prompting. Once the fragment is removed, back shows
        // the confirmation, and yes finishes the activity and calls onTransactionAborted.
        browser.showWaitingFragment();
        browser.getActivity().onBackPressed();
        assertEquals("with a fragment shown the page takes the back press", "GK.onBackPressed(\"true\");", lastScript(browser));
        browser.removeAssistantFragment();
        browser.getActivity().onBackPressed();
        clickYes(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(browser.getActivity().isFinishing());
        assertEquals("UNKNOWN", aborted.get(0).getString("inferred_payment_status"));
        DortarixSafeBrowser.callBack = null;
    }

    /**
     * Only the case with all three statuses SUCCESS infers SUCCESS; a lone pg PENDING infers
     * UNKNOWN.
     */
    @Test
    public void theInferredPaymentStatusNeedsAllThreeForSuccess() throws Exception {
        DortarixBrowserFragment browser = start("https://bank.example/acs");
        hearCallbacks(browser);
        SessionInfo.getInstance().setPaymentStatus(
                "{\"bank_payment_status\":\"SUCCESS\",\"pg_payment_status\":\"SUCCESS\",\"aggregator_payment_status\":\"SUCCESS\"}");
        browser.cancelTransaction("test");
        SessionInfo.getInstance().setPaymentStatus("{\"pg_payment_status\":\"PENDING\"}");
        browser.cancelTransaction("test");
        assertEquals("SUCCESS", cancelled.get(0).getString("inferred_payment_status"));
        assertEquals("UNKNOWN", cancelled.get(1).getString("inferred_payment_status"));
    }

    /**
     * The connectivity broadcast tells the browser's receiver about the new network state, and
     * idling the looper lets the receiver run before the caller checks the dialog.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losingTheNetworkShowsTheReloadDialogUntilItComesBack() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        DortarixBrowserFragment browser = start("https://bank.example/acs");
        // A null network means there is no active network, so the reload dialog shows; its button
        // reloads the page with window.location.reload(true) and closes the dialog.
        setNetwork(null);
        Dialog reload = ShadowDialog.getLatestDialog();
        assertTrue(reload.isShowing());
        reload.findViewById(R.id.reload_image_button).performClick();
        assertEquals("window.location.reload(true);", lastScript(browser));
        assertFalse(reload.isShowing());

        setNetwork(null);
        reload = ShadowDialog.getLatestDialog();
        assertTrue(reload.isShowing());
        // When the network returns on its own, the dialog closes and the page is asked for
        // GK.smartReload() instead of a full reload.
        setNetwork(network);
        assertFalse(reload.isShowing());
        assertEquals("GK.smartReload();", lastScript(browser));

        GodelTestHost.endSession();
        // With the reloadDialog weblab flag off, a load error while offline is passed to the
        // callback's onReceivedError with the WebView's code and description.
        browser = startWith("weblab", "reloadDialog", false, () -> !WebLabService.getInstance().isEnabled("reloadDialog"));
        hearCallbacks(browser);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A dynamic proxy answers getUrl with the page URL and every other call with true, so
        // queries such as isForMainFrame answer true.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://bank.example/acs") : true);
        shadowOf(browser.getWebView()).getWebViewClient().onReceivedError(browser.getWebView(), request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        });
        assertEquals("-2 net::ERR_INTERNET_DISCONNECTED", errors.get(0));
    }

    /**
     * Sends down, move and up events within 20 ms at x 50, with the move halfway. For example,
     * fling(view, 100, 400) moves 300 pixels down through y 250, a quick vertical gesture.
     */
    private static void fling(View view, float fromY, float toY) {
        long at = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScreensAroundThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        DortarixBrowserFragment browser = start("https://bank.example/acs");
        AcsInterface page = gatekeeper(browser);
        OnScreenDisplay.View osd = browser.getRootView().findViewById(R.id.dortarix_osd);
        assertEquals(View.VISIBLE, osd.getVisibility());

        // A downward fling hides the current fragment and leaves a MaximizeFragment in the user
        // input area; an upward fling on that fragment shows the hidden one again.
        browser.showWaitingFragment();
        fling(shown(browser, R.id.fragment_content), 100, 400);
        assertTrue(browser.getCurrentFragment().isHidden());
        MaximizeFragment maximize = (MaximizeFragment) browser.getChildFragmentManager().findFragmentById(R.id.dortarix_browser_user_input_area);
        fling(maximize.getView().findViewById(R.id.fragment_content), 400, 100);
        assertFalse(browser.getCurrentFragment().isHidden());

        OnSwipeTouchListener swipes = (OnSwipeTouchListener) shadowOf(browser.getWebView()).getOnTouchListener();
        // Five left swipes in a row open the issue report dialog. Submitting it shows a success
        // toast, and the text is posted to the server.
        for (int i = 0; i < 5; i++) {
            swipes.onSwipeLeft();
        }
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) report.findViewById(R.id.report_issue_edittext)).setText("page froze");
        clickYes(report);
        assertEquals("Issue reported successfully!", ShadowToast.getTextOfLatestToast());

        page.showHelpDialog("Help", "Your bank sends the OTP by SMS");
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("Help", ((TextView) help.findViewById(R.id.help_text_title)).getText().toString());
        // A null title and text close the help dialog that is showing.
        page.showHelpDialog(null, null);
        assertFalse(help.isShowing());

        // sendSms sends through SmsManager itself, while openSmsApp and shareContent start
        // activities carrying the number or the text.
        page.sendSms("PAY 500", "56767");
        assertEquals("56767", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        page.openSmsApp("PAY 500", "56767");
        Intent sms = shadowOf(browser.getActivity()).getNextStartedActivity();
        assertEquals("56767", sms.getStringExtra("address"));
        page.shareContent("Paid Rs 500.00");
        Intent share = shadowOf(browser.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Paid Rs 500.00", share.getStringExtra(Intent.EXTRA_TEXT));

        // The OTP fragment and the retry options show their messages through showMessage on the
        // uberController WebView, not on the bank page.
        page.showOtpFragment();
        assertTrue(browser.getCurrentFragment() instanceof OTPFragment);
        assertEquals("showMessage(\"Waiting for your bank's OTP\");", shadowOf(browser.uberController.getWebView()).getLastEvaluatedJavascript());
        browser.showRetryOptionsDialog();
        assertEquals("showMessage(\"The OTP did not come in time\");", shadowOf(browser.uberController.getWebView()).getLastEvaluatedJavascript());

        GodelTestHost.endSession();
        // The report post may reach the server only after the session ends, so the test waits for
        // it.
        GodelTestHost.await(() -> server.posts().stream().anyMatch(post -> post.contains("page froze")));
    }

    /**
     * Only swipes within two seconds count. After 2.1 seconds the first swipe falls out, so four
     * more make four and no dialog, and the fifth makes five and opens it.
     */
    @Test
    public void fiveLeftSwipesCountOnlyWithinTwoSeconds() {
        DortarixBrowserFragment browser = start("https://bank.example/acs");
        OnSwipeTouchListener swipes = (OnSwipeTouchListener) shadowOf(browser.getWebView()).getOnTouchListener();
        swipes.onSwipeLeft();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        for (int i = 0; i < 4; i++) {
            swipes.onSwipeLeft();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        swipes.onSwipeLeft();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theWaitingDialogSkipsBlacklistedDomainsUnlessWhitelisted() throws Exception {
        // The served blacklist holds shop.example and blocked.example, and the wait is for that
        // two-entry list to be in use.
        DortarixBrowserFragment browser = startWith("waiting_dialog_config", "blacklist_dialog_domains",
                new JSONArray().put("shop.example").put("blocked.example"),
                () -> ConfigService.getInstance().getConfigForWaitingDialog().optJSONArray("blacklist_dialog_domains").length() == 2);
        // bank.example is not listed, so the dialog shows. blocked.example is listed and not
        // whitelisted, so it does not. shop.example is listed but whitelisted by start, so it
        // shows.
        String[] pages = {"https://bank.example/acs", "https://blocked.example/pay", "https://shop.example/return"};
        boolean[] dialog = {true, false, true};
        for (int i = 0; i < pages.length; i++) {
            // Resetting clears the recorded dialogs, so the latest one can only be a dialog shown
            // for this page.
            ShadowDialog.reset();
            shadowOf(browser.getWebView()).getWebViewClient().onPageStarted(browser.getWebView(), pages[i], null);
            Dialog latest = ShadowDialog.getLatestDialog();
            assertEquals(pages[i], dialog[i], latest != null && latest.isShowing());
            // Each page is finished before the next one starts, as in a real load.
            shadowOf(browser.getWebView()).getWebViewClient().onPageFinished(browser.getWebView(), pages[i]);
        }
    }
}
