package in.dortarix.juspaysafe;

/**
 * The host app's hook into the payment browser: the callback that hears of a cancelled payment
 * when no back-button callback is set.
 */
public class DortarixSafeBrowser {
    public static BrowserCallback callBack;
}
