/*
 * Groups four enums that are used elsewhere as fixed choices. The class has no fields or methods
 * of its own.
 */
package in.dortarix.godel.core;

public class Constants {

    public enum CountdownTimerFragment {
        WAITING_5_SECONDS,
        WAITING_30_SECONDS
    }

    public enum AnimationType {
        ANIMATION_TYPE_HEIGHT,
        ANIMATION_TYPE_PADDING
    }

    public enum RetryOptionType {
        ENTER_MANUALLY,
        WAIT_MORE,
        REGENERATE_OTP
    }

    public enum CustomerIdPersistType {
        STORE,
        FORGET
    }
}
