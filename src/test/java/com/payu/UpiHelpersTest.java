/*
 * Checks helpers shared by the UPI code. EncryptedPreferences stores keys and values encrypted
 * under the key store that AndroidKeyStoreStandIn installs. PayuUtils builds an analytics instance
 * and keeps it in a static, and its debug logging is gated by whether the PAYU tag is loggable.
 * The zig-zag decoders are checked at ordinary and edge values. Before each test, the setup
 * installs the key store and hands the application context to ContextProvider, because the
 * preferences and the analytics built on them use both.
 */
package com.payu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.Log;

import com.payu.payuanalytics.analytics.manager.ContextProvider;
import com.payu.payuanalytics.analytics.model.AnalyticsInstance;
import com.payu.payuanalytics.analytics.utils.EncryptedPreferences;
import com.payu.upisdk.util.PayuUtils;

import java.util.List;
import java.util.stream.Collectors;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpiHelpersTest {
    private Context context;

    @Before
    public void host() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        ContextProvider.setContext(context);
    }

    @Test
    public void encryptedPreferencesStoreEncryptedReadBackAndRemove() {
        EncryptedPreferences preferences = new EncryptedPreferences("upi_prefs");
        // The plain key and value go in through the object's sharedPreferences editor, yet the
        // file of the same name holds neither, so that field encrypts both before they are
        // written.
        preferences.sharedPreferences.edit().putString("vpa", "name@bank").commit();

        assertEquals("name@bank", preferences.getString("vpa"));
        // A second instance on the same file also reads the value, so nothing needed for
        // decryption lives only in the first object.
        assertEquals("name@bank", new EncryptedPreferences("upi_prefs").getString("vpa"));
        String stored = context.getSharedPreferences("upi_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("vpa") || stored.contains("name@bank"));

        preferences.remove("vpa");
        // A removed key reads back as the empty string, the same as a key never written.
        assertEquals("", preferences.getString("vpa"));
    }

    @Test
    public void missingKeyOrNoFileNameGivesEmptyText() {
        assertEquals("", new EncryptedPreferences("upi_prefs").getString("absent"));

        // Without a file name, no SharedPreferences is opened; remove then does nothing, and
        // getString still returns the empty string instead of failing.
        EncryptedPreferences unnamed = new EncryptedPreferences(null);
        assertNull(unnamed.sharedPreferences);
        unnamed.remove("vpa");
        assertEquals("", unnamed.getString("vpa"));
    }

    @Test
    public void getAnalyticsBuildsOnceAndKeepsLoggedEvents() {
        // Clearing the static makes the first getAnalytics call build the instance, and the second
        // call must return that same object.
        PayuUtils.analytics = null;
        AnalyticsInstance analytics = PayuUtils.getAnalytics();

        assertSame(analytics, PayuUtils.getAnalytics());
        // The config name is the package name with PAYU_ANALYTICS appended. The events are read
        // back from an EncryptedPreferences file of that name.
        assertEquals("com.payu.upisdkPAYU_ANALYTICS", analytics.config.name);
        analytics.log("{\"event\":\"opened\"}");
        analytics.log("{\"event\":\"paid\"}");
        // Logged events are joined in order, separated by a newline, under the key events.
        assertEquals("{\"event\":\"opened\"}\n{\"event\":\"paid\"}",
                new EncryptedPreferences("com.payu.upisdkPAYU_ANALYTICS").getString("events"));
    }

    @Test
    public void logsOnlyAtLevelsThePayuTagAllows() {
        // This message is dropped because the tag is not yet loggable. After DEBUG is set, the
        // debug message is written but the verbose one is not, since VERBOSE ranks below DEBUG.
        PayuUtils.logDebug("before");
        ShadowLog.setLoggable("PAYU", Log.DEBUG);
        PayuUtils.logDebug("debug");
        PayuUtils.logVerbose("verbose");

        List<String> written = ShadowLog.getLogsForTag("PAYU").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("debug"), written);
    }

    @Test
    public void zigZagDecodersIncludingEdgeValues() {
        // The expected values follow zig-zag decoding, (n >>> 1) ^ -(n & 1): 4 gives 2 ^ 0 = 2,
        // and 3 gives 1 ^ -1 = -2. -2 gives Long.MAX_VALUE because the unsigned shift clears the
        // sign bit, and -1 gives MAX_VALUE ^ -1 = Long.MIN_VALUE.
        assertEquals(2L, PayuUtils.decodeZigZagLong(4L));
        assertEquals(-2L, PayuUtils.decodeZigZagLong(3L));
        assertEquals(Long.MAX_VALUE, PayuUtils.decodeZigZagLong(-2L));
        assertEquals(Long.MIN_VALUE, PayuUtils.decodeZigZagLong(-1L));
        assertEquals(0, PayuUtils.decodeZigZagInt(0));
        assertEquals(-1, PayuUtils.decodeZigZagInt(1));
        assertEquals(Integer.MAX_VALUE, PayuUtils.decodeZigZagInt(-2));
        assertEquals(Integer.MIN_VALUE, PayuUtils.decodeZigZagInt(-1));
    }
}
