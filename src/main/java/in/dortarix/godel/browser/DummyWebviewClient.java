/*
 * Base page-event handler. It shows the fragment's progress bar when a page starts, hides it when
 * the page finishes, and passes load errors to the fragment's notifyReceivedError.
 * WebviewClientImpl extends it and reaches these steps through super.
 */
package in.dortarix.godel.browser;

import android.view.View;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixWebView;

/**
 * Page events while the assistant is off: the progress bar, and load errors handed to the host's
 * callback.
 */
public class DummyWebviewClient {
    /**
     * Protected so the subclass can use the view, the fragment and the owning client directly.
     */
    protected final DortarixWebView webView;
    protected final DortarixBrowserFragment fragment;
    protected final DortarixWebViewClient client;

    public DummyWebviewClient(DortarixWebView webView, DortarixBrowserFragment fragment, DortarixWebViewClient client) {
        this.webView = webView;
        this.fragment = fragment;
        this.client = client;
    }

    public void onPageStarted(String url) {
        if (fragment.getProgressBar() != null) {
            fragment.getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    public void onPageFinished(String url) {
        if (fragment.getProgressBar() != null) {
            fragment.getProgressBar().setVisibility(View.GONE);
        }
    }

    /**
     * Every error that reaches this method is forwarded, with no check of the code.
     */
    public void onReceivedError(int errorCode, String description) {
        fragment.notifyReceivedError(errorCode, description);
    }

    /**
     * Holds nothing, so it lets go of nothing. The subclass overrides it.
     */
    public void release() {}
}
