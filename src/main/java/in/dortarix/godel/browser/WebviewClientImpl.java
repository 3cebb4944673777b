/*
 * Adds the assistant's work to the plain handler. Every event first runs the superclass's
 * progress-bar step. On a page start it also records the URL and shows the waiting dialog. On a
 * finish it dismisses the dialog, checks the page-count lose condition and injects the ACS script.
 * While the device is offline, errors bring up a reload dialog instead of being reported to the
 * host.
 */
package in.dortarix.godel.browser;

import in.dortarix.godel.core.AssetService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixWebView;
import in.dortarix.godel.ui.dialog.DortarixWaitingDialogManager;

/**
 * Page events while the assistant is on: the waiting dialog while a page loads, the pages
 * visited, the ACS script put into each page, and the ACS form into the blank page.
 */
public class WebviewClientImpl extends DummyWebviewClient {
    static final String BLANK_PAGE = "file:///android_asset/dortarix/acs_blank.html";

    public WebviewClientImpl(DortarixWebView webView, DortarixBrowserFragment fragment, DortarixWebViewClient client) {
        super(webView, fragment, client);
    }

    @Override
    public void onPageStarted(String url) {
        super.onPageStarted(url);
        fragment.setCurrentUrlAcs(url);
        // The dialog is shown for each page start, including redirects, and is dismissed again
        // only on a finish or on release.
        DortarixWaitingDialogManager.getInstance(fragment).show(url);
    }

    @Override
    public void onPageFinished(String url) {
        super.onPageFinished(url);
        DortarixWaitingDialogManager.getInstance(fragment).dismiss();
        fragment.checkLoseConfig("num_pages", fragment.getPastUrlCount());
        // The script text comes from AssetService's session copy. It is null when the asset was
        // never downloaded into the cache.
        String acsScript = AssetService.getInstance().get(fragment.getHostActivity(), DortarixBrowserFragment.getAcsJsSource());
        fragment.evaluateScript(acsScript, webView);
        // Only the bundled blank page gets the ACS form, and only after the ACS script has been
        // evaluated in it.
        if (BLANK_PAGE.equals(url)) {
            fragment.injectAcsForm();
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description) {
        // Offline, the error is not passed on to the host. The network listener is switched on and
        // a reload is offered. Online, the base class forwards the error.
        if (!fragment.isNetworkAvailable()) {
            fragment.setNetworkListenerEnabled(true);
            fragment.showReloadDialog();
        } else {
            super.onReceivedError(errorCode, description);
        }
    }

    @Override
    public void release() {
        DortarixWaitingDialogManager.getInstance(fragment).dismiss();
    }
}
