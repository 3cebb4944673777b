/*
 * Checks what DortarixBrowserFragment does with its payment arguments once a host activity shows
 * it: how the bank URL is loaded (GET, POST or with headers), when the blank page and waiting
 * fragment appear, how ACS form values are injected, how arguments are parsed into payment
 * details, and the cap on extra parameters. Each test gets a fresh server, and show() ends any
 * earlier host before starting a new one. The web view shadow records POSTs so their URL and body
 * can be read back.
 */
package in.dortarix.godel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import godelserver.GodelServer;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.WaitingFragment;
import in.dortarix.godel.util.KeyValueStore;
import in.dortarix.juspaysafe.BrowserParams;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** A host activity shows DortarixBrowserFragment with payment arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DortarixBrowserFragmentTest.PostRecordingWebView.class)
public class DortarixBrowserFragmentTest {
    /**
     * The asset page the tests expect whenever the bank URL is not loaded directly: with no url,
     * or with an ACS form to inject.
     */
    private static final String BLANK = "file:///android_asset/dortarix/acs_blank.html";
    private static final String BANK = "https://bank.example/acs";

    /** Robolectric's web view with the POST that it is given recorded. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both fields hold only the latest POST, so each later postUrl call overwrites them.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Each call returns a new Bundle, so a test can add keys without affecting others;
     * BrowserStart reuses it too.
     */
    static Bundle payment() {
        Bundle arguments = new Bundle();
        arguments.putString("clientId", "acme_android");
        arguments.putString("merchantId", "acme");
        arguments.putString("transactionId", "T1");
        arguments.putString("orderId", "O1");
        arguments.putString("amount", "500.00");
        return arguments;
    }

    private GodelServer server;

    /**
     * A fresh server per test, with the host properties pointed at it before any browser starts.
     */
    @Before
    public void serve() throws Exception {
        server = GodelServer.withProjectFiles();
        GodelTestHost.pointAt(server);
    }

    @After
    public void stop() {
        // The host is destroyed before the server stops, so the ending session still has a server
        // to reach.
        GodelTestHost.endSession();
        server.stop();
    }

    /** The host shows the browser with these arguments, after ending the session before. */
    static DortarixBrowserFragment show(Bundle arguments) {
        // Ending first lets one test show several payments in a row, each in its own session.
        GodelTestHost.endSession();
        return GodelTestHost.startBrowser(arguments);
    }

    @Test
    public void loadsTheBankUrlByGetByPostOrWithHeaders() throws Exception {
        Bundle get = payment();
        get.putString("url", BANK);
        // A url alone is expected to be loaded with a plain GET.
        assertEquals(BANK, shadowOf(show(get).getWebView()).getLastLoadedUrl());

        Bundle post = payment();
        post.putString("url", BANK);
        // Adding postData is expected to switch to a POST whose body is exactly the string's
        // bytes.
        post.putString("postData", "PaReq=abc&MD=1");
        PostRecordingWebView posted = Shadow.extract(show(post).getWebView());
        assertEquals(BANK, posted.postedUrl);
        assertArrayEquals("PaReq=abc&MD=1".getBytes(), posted.postedData);

        Bundle headers = payment();
        headers.putString("url", BANK);
        HashMap<String, String> customHeaders = new HashMap<>();
        customHeaders.put("X-Merchant", "acme");
        // The headers go in as a serializable HashMap and are expected as the additional HTTP
        // headers of the load.
        headers.putSerializable("customHeaders", customHeaders);
        ShadowWebView webView = shadowOf(show(headers).getWebView());
        assertEquals(BANK, webView.getLastLoadedUrl());
        assertEquals("acme", webView.getLastAdditionalHttpHeaders().get("X-Merchant"));

        BrowserParams params = new BrowserParams();
        params.setUrl(BANK + "?next");
        DortarixBrowserFragment browser = show(payment());
        // On a browser already running, new BrowserParams are expected to load their URL in place.
        browser.startPaymentWithArguments(params);
        assertEquals(BANK + "?next", shadowOf(browser.getWebView()).getLastLoadedUrl());

        // A JSONObject is expected to be sent form-encoded: {PaReq: abc, MD: 1} gives
        // "PaReq=abc&MD=1", and an empty object gives an empty body.
        browser.postUrl(BANK, new JSONObject().put("PaReq", "abc").put("MD", "1"));
        posted = Shadow.extract(browser.getWebView());
        assertArrayEquals("PaReq=abc&MD=1".getBytes(), posted.postedData);
        browser.postUrl(BANK, new JSONObject());
        assertArrayEquals(new byte[0], posted.postedData);
    }

    @Test
    public void acsFormArgumentsLoadTheBlankPageAndInjectTheForm() {
        Bundle arguments = payment();
        arguments.putString("url", BANK);
        arguments.putString("acs_url", "https://acs.example/pareq");
        arguments.putString("pareq", "PAREQ1");
        arguments.putString("term_url", "https://merchant.example/term");
        arguments.putString("md", "MD1");
        DortarixBrowserFragment browser = show(arguments);
        ShadowWebView webView = shadowOf(browser.getWebView());
        // With acs_url, pareq, term_url and md set, the blank page loads even though url is also
        // given, and the waiting fragment shows.
        assertEquals(BLANK, webView.getLastLoadedUrl());
        assertTrue(browser.getCurrentFragment() instanceof WaitingFragment);
        // The finished blank page is expected to trigger setupAcsForm with the four values
        // JSON-quoted, with their slashes escaped.
        webView.getWebViewClient().onPageFinished(browser.getWebView(), BLANK);
        assertEquals("setupAcsForm(\"https:\\/\\/acs.example\\/pareq\",\"PAREQ1\",\"https:\\/\\/merchant.example\\/term\",\"MD1\")",
                webView.getLastEvaluatedJavascript());

        Bundle next = payment();
        next.putString("url", BANK);
        // The form values must not carry over from the previous payment.
        assertEquals("a later payment forgets the form", BANK, shadowOf(show(next).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void noUrlLoadsTheBlankPageWithTheWaitingFragment() {
        DortarixBrowserFragment browser = show(payment());
        assertEquals(BLANK, shadowOf(browser.getWebView()).getLastLoadedUrl());
        assertTrue(browser.getCurrentFragment() instanceof WaitingFragment);
    }

    @Test
    public void parsesThePaymentArguments() throws Exception {
        Bundle arguments = payment();
        arguments.putString("url", BANK);
        arguments.putString("card_brand", "VISA");
        // An unknown card_type value is expected to be dropped rather than stored.
        arguments.putString("card_type", "NOT_A_TYPE");
        // A single domain string is expected to become a one-element array.
        arguments.putString("whiteListedDomainsForDialog", "merchant.example");
        DortarixBrowserFragment browser = show(arguments);
        JSONObject details = DortarixBrowserFragment.getPaymentDetails().toJSON();
        assertEquals("acme_android", details.getString("client_id"));
        assertEquals("500.00", details.getString("amount"));
        assertEquals("VISA", details.getString("card_brand"));
        assertFalse("an unknown card type is left unset", details.has("card_type"));
        assertArrayEquals(new String[]{"merchant.example"}, browser.getWhitelistedDialogDomains());
        // getParamsJson is expected to echo the raw arguments, including url.
        JSONObject params = new JSONObject(browser.getParamsJson());
        assertEquals("T1", params.getString("transactionId"));
        assertEquals(BANK, params.getString("url"));
    }

    @Test
    public void keepsNoMoreExtraParametersThanAllowed() throws Exception {
        Bundle arguments = payment();
        // Seven udf_ values, more than either limit checked below.
        for (int i = 1; i <= 7; i++) {
            arguments.putString("udf_" + i, "value" + i);
        }
        show(arguments);
        assertEquals("five by default", 5, extraParameterCount());

        // The stored limit is written into the app's key-value store before the next show and is
        // expected to cut the seven values to 2.
        new KeyValueStore(RuntimeEnvironment.getApplication()).putInt("numberOfExtraParametersAllowed", 2);
        show(arguments);
        assertEquals(2, extraParameterCount());
    }

    /**
     * Counts the keys of extra_params in the current payment details.
     */
    private static int extraParameterCount() throws Exception {
        return DortarixBrowserFragment.getPaymentDetails().toJSON().getJSONObject("extra_params").length();
    }
}
