/*
 * Holds only two enums, card brand and card type, which PaymentDetails stores.
 */
package in.dortarix.godel.core;

public class Card {

    public enum CardBrand {
        VISA,
        MASTERCARD,
        MAESTRO,
        AMEX,
        RUPAY,
        DINERS
    }

    public enum CardType {
        CREDIT,
        DEBIT
    }
}
