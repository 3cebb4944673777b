/*
 * Checks OtpUtil against the OTP rules of the shipped config, which setUp loads through
 * ConfigService before each test, and against the SmsInboxProvider registered for the sms
 * authority. A known bank limits matching to its own rules, while an unknown bank name still
 * yields the sender's bank. Timeouts come per bank, and processed SMS are remembered across
 * OtpUtil instances.
 */
package in.dortarix.godel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.OtpSms;
import in.dortarix.godel.util.OtpUtil;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smsinbox.SmsInboxProvider;

/** OtpUtil's rules on the shipped config's OTP rules: matching, the OTP timeout, processed SMS. */
@RunWith(RobolectricTestRunner.class)
public class OtpUtilTest {
    private static final String HDFC_SENDER = "VM-HDFCBK";
    private static final String HDFC_OTP = "OTP 482913 for INR 500.00 at ACME. Do not share it.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fixed instant, so inbox dates and lookups from now - 1 line up.
     */
    private final Date now = new Date(1700000000000L);

    @Before
    public void setUp() {
        ConfigService.getInstance().initConfig(app);
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
    }

    /**
     * Inserts one received SMS into the inbox with its date in milliseconds; OtpAssistantTest uses
     * it too, hence static and package-visible.
     */
    static void inbox(String sender, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", sender);
        values.put("body", body);
        values.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    @Test
    public void rulesMatchTheBanksSenderAndMessageAndTakeTheOtpGroup() {
        OtpUtil otpUtil = new OtpUtil(app);
        OtpSms otp = otpUtil.extractOtp(HDFC_SENDER, HDFC_OTP, now, "HDFC");
        assertEquals("482913", otp.getOtp());
        assertEquals("HDFC", otp.getBank());
        // The HDFC SMS gives nothing when ICICI is the bank, but an unknown bank name still yields
        // HDFC, and a debit alert with no OTP matches no rule.
        assertNull(otpUtil.extractOtp(HDFC_SENDER, HDFC_OTP, now, "ICICI"));
        assertEquals("HDFC", otpUtil.extractOtp(HDFC_SENDER, HDFC_OTP, now, "unknown_bank").getBank());
        assertNull(otpUtil.extractOtp(HDFC_SENDER, "INR 500.00 debited from a/c XX12 at ACME", now, "HDFC"));
        // OTPs of eight and four digits come out of other banks' rules, so the OTP's length is set
        // by the rule.
        assertEquals("12345678", otpUtil.extractOtp("AD-SBIINB", "Use OTP 12345678 to pay INR 500.00", now, "SBI").getOtp());
        assertEquals("9321", otpUtil.extractOtp("AX-DRTRIX", "Your OTP is 9321 for order 77", now, "DORTARIX").getOtp());
    }

    @Test
    public void theOtpTimeoutIsTheBanksOrAMinute() {
        OtpUtil otpUtil = new OtpUtil(app);
        // DORTARIX and a null bank both get 60000 ms, the minute of the test name.
        assertEquals(45000, otpUtil.getOtpTimeout("hdfc"));
        assertEquals(60000, otpUtil.getOtpTimeout("DORTARIX"));
        assertEquals(60000, otpUtil.getOtpTimeout(null));
    }

    @Test
    public void aProcessedSmsIsNotOfferedAgainUntilTenOthersFollowIt() {
        inbox(HDFC_SENDER, HDFC_OTP, now.getTime());
        OtpUtil otpUtil = new OtpUtil(app);
        OtpSms found = otpUtil.findOtpInInbox("HDFC", now.getTime() - 1);
        otpUtil.markSmsProcessed(found);
        assertNull(otpUtil.findOtpInInbox("HDFC", now.getTime() - 1));
        // A fresh OtpUtil skips it too, so the processed mark outlives the instance.
        assertNull(new OtpUtil(app).findOtpInInbox("HDFC", now.getTime() - 1));

        // Ten more processed ids push the found SMS out, so only the last ten are kept and it is
        // offered again.
        for (int i = 0; i < 10; i++) {
            OtpSms other = new OtpSms();
            other.setId("other" + i);
            new OtpUtil(app).markSmsProcessed(other);
        }
        assertEquals(found.getId(), new OtpUtil(app).findOtpInInbox("HDFC", now.getTime() - 1).getId());
    }

    @Test
    public void anSmsProcessedAsReceivedIsKnownInTheInboxByItsTextAndTime() {
        OtpUtil otpUtil = new OtpUtil(app);
        // Marked as it came in, from the upper-cased text with no inbox row. The inbox SMS with
        // the same sender, date and original case is then skipped, so the text is compared without
        // regard to case.
        otpUtil.markSmsProcessed(otpUtil.extractOtp(HDFC_SENDER, HDFC_OTP.toUpperCase(), now, "HDFC"));
        inbox(HDFC_SENDER, HDFC_OTP, now.getTime());
        assertNull(new OtpUtil(app).findOtpInInbox("HDFC", now.getTime() - 1));
    }
}
