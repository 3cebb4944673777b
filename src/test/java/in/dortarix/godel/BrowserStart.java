/*
 * Runs the payment browser once against a local GodelServer and prints what it shows rather than
 * asserting it. The host's godel.properties is pointed at the server, and the host activity starts
 * with a payment carrying a bank URL and an on-screen display. Once the ACS script source is set,
 * it prints the config location, the remote script URL, the web view's last URL and the display
 * text. A second start without a URL prints what then loads and the assistant fragment's text.
 */
package in.dortarix.godel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import godelserver.GodelServer;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.OnScreenDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The payment browser's start: the stand-in server serves the config and the remote assets, the
 * host shows DortarixBrowserFragment with a payment, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserStart {
    @Test
    public void start() throws Exception {
        GodelServer server = GodelServer.withProjectFiles();
        GodelTestHost.pointAt(server);
        Bundle payment = DortarixBrowserFragmentTest.payment();
        payment.putString("url", "https://bank.example/3ds");
        payment.putSerializable("onScreenDisplay", new OnScreenDisplay("Pay Rs 500.00 to Acme", "Order O1, card ending 1111"));
        DortarixBrowserFragment browser = GodelTestHost.startBrowser(payment);
        // await idles the main looper every 20 ms for up to 10 s, so the prints below run only
        // after the config renewal from other threads has landed.
        GodelTestHost.await(() -> DortarixBrowserFragment.getAcsJsSource() != null);
        System.out.println("Config renewed from " + DortarixBrowserFragment.getConfigLocation());
        System.out.println("ACS script fetched from " + browser.getRemoteUrl("acs_js_source"));
        System.out.println("Web view loads: " + shadowOf(browser.getWebView()).getLastLoadedUrl());
        OnScreenDisplay.View osd = browser.getRootView().findViewById(R.id.dortarix_osd);
        System.out.println("On-screen display: " + ((TextView) osd.getChildAt(0)).getText());

        // The first host must finish before the next start, because startBrowser replaces the
        // single stored controller.
        GodelTestHost.endSession();
        browser = GodelTestHost.startBrowser(DortarixBrowserFragmentTest.payment());
        System.out.println("Without a URL the web view loads " + shadowOf(browser.getWebView()).getLastLoadedUrl()
                + " and the assistant shows: " + ((TextView) browser.getCurrentFragment().getView()).getText());
        GodelTestHost.endSession();
        // Both sessions have ended by now, so this count covers the analytics posts of both.
        System.out.println("Analytics batches posted to the stand-in server: " + server.posts().size());
        server.stop();
    }
}
