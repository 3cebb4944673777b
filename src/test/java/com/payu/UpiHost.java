package com.payu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.payu.payuanalytics.analytics.manager.ContextProvider;
import com.payu.payuanalytics.analytics.utils.EncryptedPreferences;

import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;

import org.robolectric.RuntimeEnvironment;

/** The host's part for the UPI classes under Robolectric, and waiting for the socket's thread. */
final class UpiHost {
    private UpiHost() {
    }

    static void start() {
        AndroidKeyStoreStandIn.install();
        ContextProvider.setContext(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (at most ten seconds). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The analytics events that the socket verification logged. */
    static String socketEvents() {
        return new EncryptedPreferences("com.payu.payuanalyticsPAYU_ANALYTICS").getString("events");
    }
}
