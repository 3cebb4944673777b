package in.dortarix.godel.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import in.dortarix.godel.R;
import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * The progress dialog shown while a bank page loads. It is not shown when the merchant turned it
 * off, nor on a domain that the config blacklists, unless the merchant whitelisted that domain.
 */
public class DortarixWaitingDialogManager {
    private static DortarixWaitingDialogManager instance;
    private final DortarixBrowserFragment browserFragment;
    private ProgressDialog dialog;

    private DortarixWaitingDialogManager(DortarixBrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
    }

    public static synchronized DortarixWaitingDialogManager getInstance(DortarixBrowserFragment browserFragment) {
        if (instance == null || instance.browserFragment != browserFragment) {
            instance = new DortarixWaitingDialogManager(browserFragment);
        }
        return instance;
    }

    public void show(String url) {
        Activity activity = browserFragment.getHostActivity();
        if (activity == null || activity.isFinishing() || !browserFragment.isProgressDialogEnabled()
                || browserFragment.isBlacklistedDialogDomain(url) && !browserFragment.isWhitelistedDialogDomain(url)) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.connectingToBank));
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void reset() {
        dismiss();
        instance = null;
    }
}
