/*
 * Receives the web view's page events and passes page starts, page finishes and main-frame errors
 * to a delegate that can be swapped. It also turns the assistant's commands into JavaScript calls
 * on the page's GK object. Main-frame errors are also kept in static fields that every instance
 * shares, until clearState resets them. Each command method builds its script with callGk and runs
 * it through the fragment's evaluateScript on this client's web view. Until a delegate is set,
 * events reach only the WebViewClient base.
 */
package in.dortarix.godel.browser;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixWebView;

import org.json.JSONObject;

/**
 * The bank page's web view client. Page events go to the delegate (WebviewClientImpl while the
 * assistant is on, DummyWebviewClient when it is off); the assistant's actions reach the page as
 * calls on the ACS script's GK object.
 */
public class DortarixWebViewClient extends WebViewClient {
    /**
     * Holds the latest main-frame error. Being static, these outlive this client until clearState
     * sets them back to 0 and null.
     */
    public static int lastErrorCode;
    public static String lastErrorDescription;
    private final DortarixWebView webView;
    private final DortarixBrowserFragment fragment;
    /**
     * Stays null until setDelegate. Each handler checks it, so events that arrive earlier are not
     * forwarded.
     */
    private DummyWebviewClient delegate;

    public DortarixWebViewClient(DortarixWebView webView, DortarixBrowserFragment fragment) {
        this.webView = webView;
        this.fragment = fragment;
    }

    public static void clearState() {
        lastErrorCode = 0;
        lastErrorDescription = null;
    }

    public void setDelegate(DummyWebviewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (delegate != null) {
            delegate.onPageStarted(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (delegate != null) {
            delegate.onPageFinished(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of sub-resources such as images or scripts are ignored. Only a failure of the
        // main document is recorded and reported.
        if (request.isForMainFrame()) {
            lastErrorCode = error.getErrorCode();
            // String.valueOf turns a null description into the text "null" rather than null.
            lastErrorDescription = String.valueOf(error.getDescription());
            if (delegate != null) {
                delegate.onReceivedError(lastErrorCode, lastErrorDescription);
            }
        }
    }

    /**
     * Evaluates GK.name(args) in the page, each argument as a JSON value, e.g.
     * GK.submitOtp("123456");
     */
    public void callGk(String name, Object... args) {
        StringBuilder script = new StringBuilder("GK.").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Strings go through JSONObject.quote, so quotes and backslashes are escaped into a
            // valid JS string literal. Other arguments use String.valueOf, so null becomes null.
            // Example: setProperty("k", "a\"b") gives GK.setProperty("k","a\"b"); and
            // enterOtpManually gives GK.enterOtpManually();
            script.append(i > 0 ? "," : "").append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        // The script runs in the web view this client was built for, not in the view passed to the
        // event callbacks.
        fragment.evaluateScript(script.append(");").toString(), webView);
    }

    public void submitOtp(String otp) {
        callGk("submitOtp", otp);
    }

    public void enterOtpManually() {
        callGk("enterOtpManually");
    }

    public void regenerateOtp() {
        callGk("regenerateOtp");
    }

    public void onBackPressed(String merchantBackHandling) {
        callGk("onBackPressed", merchantBackHandling);
    }

    public void setAppState(String state) {
        callGk("setAppState", state);
    }

    public void setCurrentFragment(String fragmentName) {
        callGk("setCurrentFragment", fragmentName);
    }

    public void setProperty(String key, String value) {
        callGk("setProperty", key, value);
    }

    /**
     * Lets go of what the page in progress holds: the waiting dialog.
     */
    public void release() {
        // With no delegate there is nothing to release. DummyWebviewClient's release does nothing,
        // and WebviewClientImpl's release dismisses the waiting dialog.
        if (delegate != null) {
            delegate.release();
        }
    }
}
