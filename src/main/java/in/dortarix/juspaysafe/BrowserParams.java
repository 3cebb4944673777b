/*
 * Collects the url, post data and custom headers in one bundle, under the keys url, postData and
 * customHeaders.
 */
package in.dortarix.juspaysafe;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A payment for DortarixBrowserFragment.startPaymentWithArguments, in the form of the fragment's
 * arguments.
 */
public class BrowserParams {
    private final Bundle arguments = new Bundle();

    public void setUrl(String url) {
        arguments.putString("url", url);
    }

    public void setPostData(String postData) {
        arguments.putString("postData", postData);
    }

    public void setCustomHeaders(HashMap<String, String> customHeaders) {
        arguments.putSerializable("customHeaders", customHeaders);
    }

    public Bundle toBundle() {
        // A new Bundle with the same entries, so later setters do not change a bundle already
        // handed out.
        return new Bundle(arguments);
    }
}
