/*
 * Password helper for a net-banking page. It shows the page's text and mirrors the typed password,
 * with one dot per character until the toggle is pressed. onCreateView finds the three views and
 * wires the toggle, and onViewCreated registers the view, with its empty view, with the browser
 * fragment. The page's script drives setInputText, onPasswordChanged and highlightShowPassword.
 * Each of these does nothing visible while the views are still null.
 */
package in.dortarix.godel.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dortarix.godel.R;

/**
 * Password helper on a net-banking page: the page's text, and the password typed into the page,
 * masked until "show" is pressed. After a backspace the page may have "show" highlighted.
 */
public class PasswordHelperFragment extends GodelFragment implements View.OnClickListener {
    private TextView inputText;
    private TextView passwordText;
    private TextView showPasswordButton;
    private String password = "";
    private boolean passwordShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_password_helper_fragment, container, false);
        inputText = (TextView) view.findViewById(R.id.fragment_text);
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

    /**
     * Text sent before the view exists is dropped.
     */
    public void setInputText(String text) {
        if (inputText != null) {
            inputText.setText(text);
        }
    }

    /**
     * Only recolours the toggle. Nothing here restores the original colours, and toggling does not
     * undo the highlight.
     */
    public void highlightShowPassword() {
        if (showPasswordButton != null) {
            showPasswordButton.setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07));
            showPasswordButton.setTextColor(Color.BLACK);
        }
    }

    /**
     * A null input becomes the empty string so that the masking never runs on null. The value is
     * kept even if the view is not yet there.
     */
    public void onPasswordChanged(String input) {
        password = input != null ? input : "";
        showPassword();
    }

    private void showPassword() {
        if (passwordText != null) {
            // "." matches each character except line terminators, so "abc1" is drawn as four dots.
            passwordText.setText(passwordShown ? password : password.replaceAll(".", "\u25CF"));
        }
    }

    @Override
    public void onClick(View view) {
        // Flips the mode, relabels the button to offer the opposite action and redraws the current
        // password.
        passwordShown = !passwordShown;
        showPasswordButton.setText(passwordShown ? R.string.hidePassword : R.string.showPassword);
        showPassword();
    }
}
