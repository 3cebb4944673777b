package in.dortarix.juspaysafe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the host app hears when the user cancels a payment in the browser.
 */
public abstract class BrowserCallback {
    @Deprecated
    public void ontransactionAborted() {}

    public abstract void onTransactionAborted(JSONObject transactionDetails) throws JSONException;
}
