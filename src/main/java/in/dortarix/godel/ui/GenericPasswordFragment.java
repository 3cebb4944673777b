/*
 * Mirrors a password that the bank page reports into a text view, showing one dot per character
 * until the toggle button is pressed. onCreateView finds the views and wires the button, and
 * onViewCreated registers the view, with its empty view, with the parent browser fragment. A
 * password that arrives before the view exists is kept in the field but is only drawn on the next
 * update or toggle.
 */
package in.dortarix.godel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dortarix.godel.R;

/**
 * Shows the password typed into the bank page, masked until "show" is pressed.
 */
public class GenericPasswordFragment extends GodelFragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs, so showPassword checks it before drawing.
     */
    private TextView passwordText;
    private TextView showPasswordButton;
    private String password = "";
    private boolean passwordShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_password_generic_fragment, container, false);
        passwordText = (TextView) view.findViewById(R.id.password_text);
        showPasswordButton = (TextView) view.findViewById(R.id.show_password_button);
        showPasswordButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, true);
    }

    public void onPasswordChanged(String input) {
        // Null becomes the empty string, so the masking replaceAll in showPassword never runs on
        // null.
        password = input != null ? input : "";
        showPassword();
    }

    private void showPassword() {
        if (passwordText != null) {
            // The regex "." matches each character except line terminators, so "abc" is drawn as
            // three dots.
            passwordText.setText(passwordShown ? password : password.replaceAll(".", "\u25CF"));
        }
    }

    @Override
    public void onClick(View view) {
        // Each click flips between masked and plain and relabels the button to offer the opposite
        // action.
        passwordShown = !passwordShown;
        showPasswordButton.setText(passwordShown ? R.string.hidePassword : R.string.showPassword);
        showPassword();
    }
}
