/*
 * Drives the OTP assistant through a Robolectric host. Each test opens the bank page in the
 * browser fragment and takes the page's Gatekeeper JavaScript bridge from the WebView. It calls
 * that bridge as the page script would, and where needed feeds SMS either as received messages or
 * as rows in the SmsInboxProvider inbox. The main looper is stepped by hand with idle, so
 * countdowns and timeouts are checked at exact seconds. What reaches the page is read back as the
 * last script evaluated in the WebView.
 */
package in.dortarix.godel;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static in.dortarix.godel.GodelTestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import in.dortarix.godel.ui.AcsInterface;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.OTPFragment;
import in.dortarix.godel.ui.RequestSMSFragment;
import in.dortarix.godel.util.OtpUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import smsinbox.SmsInboxProvider;

/** The OTP assistant on a bank's OTP page, driven as the page and the phone drive it. */
@RunWith(RobolectricTestRunner.class)
public class OtpAssistantTest {
    private static final String HDFC = "VM-HDFCBK";
    private static final String OTP_SMS = "OTP 482913 for INR 500.00 at ACME. Do not share it.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Truncated to whole seconds, e.g. 1700000000123 becomes 1700000000000, and used as the date
     * of the received SMS.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    private DortarixBrowserFragment browser;
    private AcsInterface gatekeeper;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
    }

    @After
    public void tearDown() {
        GodelTestHost.endSession();
    }

    /** The browser on the bank's OTP page, which names its bank and the OTP settings. */
    private void openOtpPage(boolean autoSubmit, String... permissions) {
        // Only the permissions passed are granted; with none, as in the permission test, the SMS
        // permissions stay denied.
        shadowOf(app).grantPermissions(permissions);
        Bundle arguments = new Bundle();
        arguments.putString("url", "https://bank.test/otp");
        arguments.putString("clientId", "merchant_android");
        browser = GodelTestHost.startBrowser(arguments);
        // The page's JavaScript bridge named Gatekeeper; the tests call its methods directly, as
        // the page's script would.
        gatekeeper = (AcsInterface) shadowOf(browser.getWebView()).getJavascriptInterface("Gatekeeper");
        gatekeeper.setBank("HDFC");
        gatekeeper.configureOtp(autoSubmit, 200, 0);
    }

    private OTPFragment showOtpFragment() {
        gatekeeper.showOtpFragment();
        // Runs the main-looper tasks already due without moving the clock, so anything
        // showOtpFragment queued has run before the fragment is fetched.
        idle(Duration.ZERO);
        return browser.getOtpFragment();
    }

    private void idle(Duration duration) {
        // Moves the main looper's clock forward by duration and runs every task that falls due,
        // which is how the countdowns are stepped.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String text(OTPFragment otp, int id) {
        return ((TextView) otp.getView().findViewById(id)).getText().toString();
    }

    private boolean shown(OTPFragment otp, int id) {
        return otp.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String lastScript() {
        // What the app last sent into the page, e.g. GK.submitOtp("482913"); once an OTP is
        // submitted.
        return shadowOf(browser.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void anOtpSmsOfTheBankIsShownCountedDownAndSubmittedIntoThePage() {
        openOtpPage(true, READ_SMS, RECEIVE_SMS);
        OTPFragment otp = showOtpFragment();

        GodelTestHost.receiveSms(HDFC, OTP_SMS, now);
        assertEquals("482913", text(otp, R.id.otp_value));
        // The countdown may already have ticked, so either 5 s or 4 s are left; 3 s later 2 s or 1
        // s remain, and at 5 s in total the OTP has been submitted into the page.
        assertTrue(text(otp, R.id.submit_otp_counter).matches("Submitting OTP in [45]s"));
        idle(Duration.ofSeconds(3));
        assertTrue(text(otp, R.id.submit_otp_counter).matches("Submitting OTP in [12]s"));
        assertFalse(("GK.submitOtp(\"482913\");").equals(lastScript()));
        idle(Duration.ofSeconds(2));
        assertEquals("GK.submitOtp(\"482913\");", lastScript());
    }

    @Test
    public void withAutoSubmitOffApproveSubmitsTheOtpOfTheBankOnlyAndMarksItsSmsProcessed() {
        openOtpPage(false, READ_SMS, RECEIVE_SMS);
        OTPFragment otp = showOtpFragment();

        // The ICICI sender does not match the page's bank HDFC, and the HDFC debit alert holds no
        // OTP, so neither fills the fragment.
        GodelTestHost.receiveSms("VM-ICICIB", "517204 is your one time password for INR 500.00", now);
        GodelTestHost.receiveSms(HDFC, "INR 500.00 debited from a/c XX12 at ACME", now);
        assertEquals("", text(otp, R.id.otp_value));

        GodelTestHost.receiveSms(HDFC, OTP_SMS, now);
        assertEquals("482913", text(otp, R.id.otp_value));
        idle(Duration.ofSeconds(10));
        // With auto-submit off, 10 s pass with nothing submitted; only the approve click sends the
        // OTP.
        assertFalse(("GK.submitOtp(\"482913\");").equals(lastScript()));
        otp.getView().findViewById(R.id.otp_approve_button).performClick();
        assertEquals("GK.submitOtp(\"482913\");", lastScript());

        // The same SMS, now placed in the inbox and searched from just before its date, is not
        // found, because approving marked it processed; OtpUtilTest shows such an SMS is known by
        // its text and time.
        OtpUtilTest.inbox(HDFC, OTP_SMS, now);
        assertNull(new OtpUtil(app).findOtpInInbox("HDFC", now - 1));
    }

    @Test
    public void anOtpInTheInboxIsFoundAtTheStartAndByPollingAndAProcessedOneIsNotOfferedAgain() throws Exception {
        openOtpPage(false, READ_SMS, RECEIVE_SMS);
        long start = System.currentTimeMillis();
        // Two OTP SMS dated just after start. Whichever the first lookup returns is marked
        // processed, and the fragment showing 111111 holds only if that lookup returned the later
        // 222222.
        OtpUtilTest.inbox(HDFC, "OTP 111111 for INR 500.00 at ACME.", start + 1);
        OtpUtilTest.inbox(HDFC, "OTP 222222 for INR 500.00 at ACME.", start + 2);
        OtpUtil otpUtil = new OtpUtil(app);
        otpUtil.markSmsProcessed(otpUtil.findOtpInInbox("HDFC", start));

        OTPFragment otp = showOtpFragment();
        assertEquals("111111", text(otp, R.id.otp_value));

        long readFrom = browser.getOtpReadTime();
        // No receiveSms here, so 333333 can reach the fragment only by the assistant's inbox
        // polling, which also moves the OTP read time forward.
        OtpUtilTest.inbox(HDFC, "OTP 333333 for INR 500.00 at ACME.", System.currentTimeMillis());
        await(() -> "333333".equals(text(otp, R.id.otp_value)));
        assertTrue(browser.getOtpReadTime() > readFrom);
    }

    @Test
    public void withNoOtpInTimeTheFragmentAndTheRetryDialogOfferEnterManuallyWaitMoreAndRegenerate() {
        openOtpPage(true, READ_SMS, RECEIVE_SMS);
        gatekeeper.enableRegenerate();
        OTPFragment otp = showOtpFragment();

        // 45 s is HDFC's OTP timeout in the shipped config (see OtpUtilTest), after which the
        // choices appear; wait_30s hides them and they come back after another 30 s.
        idle(Duration.ofSeconds(45));
        assertTrue(shown(otp, R.id.after_timer_layout));
        otp.getView().findViewById(R.id.wait_30s).performClick();
        assertFalse(shown(otp, R.id.after_timer_layout));
        idle(Duration.ofSeconds(30));
        assertTrue(shown(otp, R.id.after_timer_layout));
        otp.getView().findViewById(R.id.Regenerate_otp).performClick();
        assertEquals("GK.regenerateOtp();", lastScript());
        assertFalse(shown(otp, R.id.after_timer_layout));

        // 11 s after regenerating, the enter-manually button shows; clicking it hands the page
        // GK.enterOtpManually() and hides the fragment.
        idle(Duration.ofSeconds(11));
        assertTrue(shown(otp, R.id.otp_enter_manually));
        otp.getView().findViewById(R.id.otp_enter_manually).performClick();
        idle(Duration.ZERO);
        assertEquals("GK.enterOtpManually();", lastScript());
        assertFalse(otp.isVisible());

        // 34 s later the retry dialog offers three items; the third, at index 2, regenerates.
        idle(Duration.ofSeconds(34));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(retry).getItems().length);
        shadowOf(retry).clickOnItem(2);
        assertEquals("GK.regenerateOtp();", lastScript());
    }

    @Test
    public void aLongPressStopsAutoSubmitAndAfterThreeStopsTheOtpWaitsForApprovalUntilTheFlagExpires() {
        // Three sessions, each stopping auto-submit by a long press; each time the OTP is still
        // waiting for approval 10 s later.
        for (int stops = 0; stops < 3; stops++) {
            openOtpPage(true, READ_SMS, RECEIVE_SMS);
            OTPFragment otp = showOtpFragment();
            GodelTestHost.receiveSms(HDFC, OTP_SMS, now);
            otp.getView().findViewById(R.id.stop_auto_submit_button).performLongClick();
            idle(Duration.ofSeconds(10));
            assertTrue(shown(otp, R.id.otp_approve_button));
            assertFalse(("GK.submitOtp(\"482913\");").equals(lastScript()));
            GodelTestHost.endSession();
        }
        // The fourth session starts with auto-submit off: the approve button shows at once and
        // there is no countdown.
        openOtpPage(true, READ_SMS, RECEIVE_SMS);
        OTPFragment otp = showOtpFragment();
        GodelTestHost.receiveSms(HDFC, OTP_SMS, now);
        assertTrue(shown(otp, R.id.otp_approve_button));
        assertFalse(shown(otp, R.id.submit_otp_counter));

        GodelTestHost.endSession();
        // Setting the flag's write time to 0 makes it count as expired, so the next session counts
        // down again; commit writes synchronously, before that session reads it.
        app.getSharedPreferences("dortarix_godel", 0).edit().putLong("otp_auto_submit_written_at", 0L).commit();
        openOtpPage(true, READ_SMS, RECEIVE_SMS);
        otp = showOtpFragment();
        GodelTestHost.receiveSms(HDFC, OTP_SMS, now);
        assertTrue(shown(otp, R.id.submit_otp_counter));
    }

    @Test
    public void missingSmsPermissionsAreRequestedAndNeverAskAgainShowsTheRequestSmsFragment() {
        // No permissions are granted, so showing the fragment asks for READ_SMS and RECEIVE_SMS,
        // in that order.
        openOtpPage(true);
        gatekeeper.showOtpFragment();
        ShadowActivity activity = shadowOf(browser.getActivity());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_SMS, RECEIVE_SMS}, request.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        // Both are denied. Robolectric reports no rationale to show unless told to, so this reads
        // as never-ask-again, and after a pause and resume the current fragment is
        // RequestSMSFragment.
        browser.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{denied, denied});
        GodelTestHost.pauseAndResume();
        assertTrue(browser.getCurrentFragment() instanceof RequestSMSFragment);
        browser.getCurrentFragment().getView().findViewById(R.id.request_sms_button).performClick();
        // Its button opens this app's details screen in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Once granted, after a resume, showing the OTP fragment works again.
        shadowOf(app).grantPermissions(READ_SMS, RECEIVE_SMS);
        GodelTestHost.pauseAndResume();
        gatekeeper.showOtpFragment();
        assertTrue(browser.getCurrentFragment() instanceof OTPFragment);
    }
}
