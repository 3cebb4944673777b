package in.dortarix.godel;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * The host app's part: an activity that shows DortarixBrowserFragment with the payment arguments
 * of its intent, and hands the back press to it.
 */
public class BrowserHostActivity extends FragmentActivity {
    DortarixBrowserFragment browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browser = new DortarixBrowserFragment();
        browser.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
    }

    @Override
    public void onBackPressed() {
        browser.dortarixBackPressedHandler(true);
    }
}
