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

    public void setMerchantId(String merchantId) {
        arguments.putString("merchantId", merchantId);
    }

    public void setClientId(String clientId) {
        arguments.putString("clientId", clientId);
    }

    public void setTransactionId(String transactionId) {
        arguments.putString("transactionId", transactionId);
    }

    public void setOrderId(String orderId) {
        arguments.putString("orderId", orderId);
    }

    public void setAmount(String amount) {
        arguments.putString("amount", amount);
    }

    public Bundle toBundle() {
        return new Bundle(arguments);
    }
}
