/*
 * Shows config-driven messages in a second web view laid over the top of the browser's root view.
 * showMessage creates that view on first use, adds it to the root and loads the uber HTML source
 * once. Each call then runs showMessage with the quoted text in the view's page. hide, pause and
 * destroy act only once the view exists. destroy detaches and clears it, so the next showMessage
 * builds a fresh one. Messages wraps the config's uber_messages object for lookups by fragment or
 * for the retry dialog.
 */
package in.dortarix.godel.ui.uber;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixWebView;

import org.json.JSONObject;

/**
 * The "uber" view: a second web view over the bank page, showing the uber page (the remote asset
 * uber_html_source) with a message for the fragment on screen or for the retry dialog. The
 * messages come from the config's "uber_messages", keyed by fragment class name or "retry_dialog".
 */
public class UberController {
    private final DortarixBrowserFragment browserFragment;
    private DortarixWebView webView;

    public UberController(DortarixBrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
    }

    public Messages getMessages() {
        try {
            // Any exception from the config read yields null, the same as a missing key, so
            // callers must handle null.
            JSONObject messages = ConfigService.getInstance().getJSONObject("uber_messages");
            return messages != null ? new Messages(messages) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showMessage(String message) {
        // Without a root view there is nothing to attach to, so the call is ignored.
        if (message == null || browserFragment.getRootView() == null) {
            return;
        }
        if (webView == null) {
            webView = new DortarixWebView(browserFragment.getHostActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            ((ViewGroup) browserFragment.getRootView()).addView(webView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            // If no source is set when the view is created, this view never loads a page, even if
            // one is set later, until destroy clears it.
            if (DortarixBrowserFragment.getUberHtmlSource() != null) {
                webView.loadUrl(DortarixBrowserFragment.getUberHtmlSource());
            }
        }
        webView.setVisibility(View.VISIBLE);
        // JSONObject.quote produces a string literal with quotes and escapes, so He said "hi"
        // becomes "He said \"hi\"" inside the call.
        browserFragment.evaluateScript("showMessage(" + JSONObject.quote(message) + ");", webView);
    }

    public void hide() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void destroy() {
        if (webView != null) {
            // The view is removed from its parent before destroy, so the root no longer holds a
            // destroyed view.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    public DortarixWebView getWebView() {
        return webView;
    }

    /**
     * The uber page's messages.
     */
    public static class Messages {
        private final JSONObject messages;

        Messages(JSONObject messages) {
            this.messages = messages;
        }

        public String forFragment(String fragmentClassName) {
            // Only the simple name after the last dot is the key, so
            // in.dortarix.godel.ui.OTPFragment looks up OTPFragment. A name without a dot is used
            // whole, since lastIndexOf returns -1. A missing key yields null.
            return messages.optString(fragmentClassName.substring(fragmentClassName.lastIndexOf('.') + 1), null);
        }

        public String forRetryDialog() {
            return messages.optString("retry_dialog", null);
        }
    }
}
