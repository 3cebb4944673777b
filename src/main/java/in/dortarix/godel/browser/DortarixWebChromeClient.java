/*
 * Copies each load-progress value the web view reports, from 0 to 100, onto the browser fragment's
 * progress bar.
 */
package in.dortarix.godel.browser;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * Shows the page's loading progress on the browser fragment's progress bar.
 */
public class DortarixWebChromeClient extends WebChromeClient {
    private final DortarixBrowserFragment fragment;

    public DortarixWebChromeClient(DortarixBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The bar is looked up again on every update, and the update is skipped while it is null.
        if (fragment.getProgressBar() != null) {
            fragment.getProgressBar().setProgress(newProgress);
        }
    }
}
