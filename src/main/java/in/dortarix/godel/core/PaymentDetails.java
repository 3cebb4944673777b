/*
 * Mutable holder of one payment's ids, card, customer, amount and extra parameters, filled through
 * setters. Only the merchant, client and transaction ids and the bank can be read back through
 * getters. Everything else leaves the object only through toJSON, which also leaves out the
 * customer id.
 */
package in.dortarix.godel.core;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment that the browser fragment runs, as its arguments give it.
 */
public class PaymentDetails {
    private String orderId;
    private String merchantId;
    private String clientId;
    private Card.CardBrand cardBrand;
    /**
     * Set only by hasMerchantSentCardBrand, never by setCardBrand.
     */
    private boolean merchantSentCardBrand;
    private Card.CardType cardType;
    private String customerEmail;
    private String customerPhoneNumber;
    private String customerId;
    private String cardToken;
    /**
     * Kept as the text given, with no parsing or checking as a number.
     */
    private String amount;
    private String displayNote;
    private String remarks;
    private String transactionId;
    private String bank;
    private Map<String, String> extraParams;

    public String getMerchantId() {
        return merchantId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBank() {
        return bank;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCardBrand(Card.CardBrand cardBrand) {
        this.cardBrand = cardBrand;
    }

    /**
     * Sets the flag to true for a non-null brand and to false for null. The brand itself is stored
     * only by setCardBrand.
     */
    public void hasMerchantSentCardBrand(Card.CardBrand cardBrand) {
        merchantSentCardBrand = cardBrand != null;
    }

    public void setCardType(Card.CardType cardType) {
        this.cardType = cardType;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDisplayNote(String displayNote) {
        this.displayNote = displayNote;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        // Keeps the caller's map itself, not a copy, so later changes to that map show up in
        // toJSON.
        this.extraParams = extraParams;
    }

    /**
     * What the tracker sends; the card token and the customer's contact details stay out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // put drops keys whose value is null, so unset fields are missing from the JSON rather
            // than null. merchant_sent_card_brand is always present as a boolean. The enums
            // serialise as their names, for example "VISA" or "DEBIT". The extra params are copied
            // into a nested JSONObject.
            json.put("order_id", orderId).put("merchant_id", merchantId).put("client_id", clientId)
                    .put("transaction_id", transactionId).put("amount", amount).put("bank", bank)
                    .put("card_brand", cardBrand).put("merchant_sent_card_brand", merchantSentCardBrand)
                    .put("card_type", cardType).put("display_note", displayNote).put("remarks", remarks)
                    .put("extra_params", extraParams == null ? null : new JSONObject(extraParams));
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        // Always returns an object, empty at worst, never null.
        return json;
    }
}
