package in.dortarix.godel.ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the payment browser's fragments.
 */
public class GodelFragment extends Fragment {

    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * The browser fragment that holds this assistant fragment.
     */
    protected DortarixBrowserFragment getBrowserFragment() {
        return (DortarixBrowserFragment) getParentFragment();
    }

    /**
     * Lets the browser fragment handle flings on the fragment's content and, for the fragments
     * that have one, touches on the empty view above it.
     */
    protected void attachToBrowser(View view, boolean hasEmptyView) {
        if (hasEmptyView) {
            getBrowserFragment().setupEmptyView(view);
        }
        getBrowserFragment().attachFragmentContentTouch(view);
    }
}
