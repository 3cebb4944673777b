/*
 * Asks for the SMS permission that the OTP assistant needs. The never_ask_opted argument is read
 * once in onCreateView. That single flag chooses both the button label and the click action:
 * either this app's system settings page, or the browser fragment's OTP fragment. The view
 * registers with the browser fragment without an empty view.
 */
package in.dortarix.godel.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import in.dortarix.godel.R;

/**
 * Asks for the SMS permissions that the OTP assistant needs. With "never_ask_opted" the system
 * will not ask again, so the button opens the app's settings instead.
 */
public class RequestSMSFragment extends GodelFragment implements View.OnClickListener {
    private boolean neverAskOpted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_request_sms_fragment, container, false);
        // Missing arguments or a missing key count as false, so the default click shows the OTP
        // fragment.
        neverAskOpted = getArguments() != null && getArguments().getBoolean("never_ask_opted", false);
        Button button = (Button) view.findViewById(R.id.request_sms_button);
        button.setText(neverAskOpted ? R.string.openSettings : R.string.allowSms);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, false);
    }

    @Override
    public void onClick(View view) {
        if (neverAskOpted) {
            // A package: URI built from this app's package name opens its app-details page, where
            // the user can grant the permission by hand.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getHostActivity().getPackageName(), null)));
        } else {
            getBrowserFragment().showOtpFragment();
        }
    }
}
