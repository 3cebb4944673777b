package in.dortarix.godel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;

import godelserver.GodelServer;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host app's part in the payment browser's tests: its godel.properties, pointing the config,
 * the remote assets and the analytics at the stand-in server, and an activity showing the browser.
 */
public final class GodelTestHost {
    private GodelTestHost() {}

    /** Adds a package holding assets/godel.properties to the app's assets, as a host app ships it. */
    public static void pointAt(GodelServer server) throws Exception {
        File apk = File.createTempFile("godel-host", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            zip.putNextEntry(new ZipEntry("assets/godel.properties"));
            zip.write(("config_source=" + server.url("/godel/config.json") + "\nanalytics_endpoint=" + server.url("/godel/analytics")
                    + "\nremote_assets_domain=" + server.address() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    }

    private static ActivityController<BrowserHostActivity> host;

    public static DortarixBrowserFragment startBrowser(Bundle arguments) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserHostActivity.class).putExtras(arguments);
        host = Robolectric.buildActivity(BrowserHostActivity.class, intent).setup();
        return host.get().browser;
    }

    /** The user leaves the payment: the host activity finishes and the browser's session ends. */
    public static void endSession() {
        if (host != null) {
            host.get().finish();
            host.pause().stop().destroy();
            host = null;
        }
    }

    /** The host activity goes to the background and comes back (a permission dialog, the settings). */
    public static void pauseAndResume() {
        host.pause().resume();
    }

    /** An SMS as the radio delivers it: SMS_RECEIVED with one 3GPP SMS-DELIVER PDU (GSM 7-bit). */
    public static void receiveSms(String sender, String body, long time) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address
        pdu.writeBytes(pack7(sender));
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit default alphabet
        java.util.Calendar at = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        at.setTimeInMillis(time);
        int[] fields = {at.get(java.util.Calendar.YEAR) % 100, at.get(java.util.Calendar.MONTH) + 1, at.get(java.util.Calendar.DAY_OF_MONTH),
                at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE), at.get(java.util.Calendar.SECOND), 0};
        for (int field : fields) {
            pdu.write((field % 10) << 4 | field / 10); // semi-octets, swapped
        }
        pdu.write(body.length());
        pdu.writeBytes(pack7(body));
        android.content.Intent intent = new android.content.Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] pack7(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int septet = text.charAt(i) & 0x7F;
            int bit = i * 7;
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }

    /** Runs the main looper until the condition holds, for the work of other threads to land. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
