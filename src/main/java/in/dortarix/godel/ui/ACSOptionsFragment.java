/*
 * Shows two buttons for choosing how the page authenticates. A tap records the choice on the
 * browser fragment, calls GK.selectAcsOption in the page with "otp" or "pass", and switches to the
 * waiting fragment. The page can disable either button, through the arguments when the fragment is
 * created or later through disableOtp and disablePassword.
 */
package in.dortarix.godel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import in.dortarix.godel.R;

/**
 * Lets the user choose how the bank page authenticates: OTP or password.
 */
public class ACSOptionsFragment extends GodelFragment implements View.OnClickListener {
    private Button otpButton;
    private Button passwordButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_acs_options_fragment, container, false);
        otpButton = (Button) view.findViewById(R.id.acs_otp_button);
        passwordButton = (Button) view.findViewById(R.id.acs_password_button);
        Bundle arguments = getArguments();
        // With no arguments, or without the key, each button starts enabled.
        otpButton.setEnabled(arguments == null || arguments.getBoolean("otp_enabled", true));
        passwordButton.setEnabled(arguments == null || arguments.getBoolean("passwd_enabled", true));
        otpButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, false);
    }

    /**
     * Before onCreateView the button is null and the call does nothing; the choice is not
     * remembered for a later view.
     */
    public void disableOtp() {
        if (otpButton != null) {
            otpButton.setEnabled(false);
        }
    }

    public void disablePassword() {
        if (passwordButton != null) {
            passwordButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Any view other than the OTP button counts as the password choice, since only the two
        // buttons have this listener.
        String acsType = view.getId() == R.id.acs_otp_button ? "otp" : "pass";
        DortarixBrowserFragment browserFragment = getBrowserFragment();
        browserFragment.setAcsType(acsType);
        // The fragment learns the type before the page is told, and the waiting fragment replaces
        // these options only afterwards.
        browserFragment.getDortarixWebViewClient().callGk("selectAcsOption", acsType);
        browserFragment.showWaitingFragment();
    }
}
