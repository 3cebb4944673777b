/*
 * Mirrors the customer id that the bank page reports and keeps the browser fragment told whether
 * the remember box is ticked. onCreateView applies the arguments, and onViewCreated then pushes
 * the initial box state. From then on every change reaches the browser fragment through
 * onCheckedChanged, whether the user made it or setChecked did. The button hands submission back
 * to the web view client.
 */
package in.dortarix.godel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import in.dortarix.godel.R;

/**
 * Net-banking login helper: shows the customer id typed into the bank page, offers to remember
 * it ("autoSelect" ticks the box) and submits the page with the "buttonText" button.
 */
public class NetbankingCustomerIdFragment extends GodelFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView inputText;
    private CheckBox rememberBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_customer_id_fragment, container, false);
        inputText = (TextView) view.findViewById(R.id.fragment_text);
        rememberBox = (CheckBox) view.findViewById(R.id.customer_id_checkbox);
        Button button = (Button) view.findViewById(R.id.customer_id_button);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // autoSelect defaults to true only when arguments exist. With no arguments the box
            // keeps the layout's state. The listener is attached afterwards, so this does not fire
            // onCheckedChanged.
            rememberBox.setChecked(arguments.getBoolean("autoSelect", true));
            // A missing buttonText leaves the layout's label in place.
            if (arguments.getString("buttonText") != null) {
                button.setText(arguments.getString("buttonText"));
            }
        }
        rememberBox.setOnCheckedChangeListener(this);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, true);
        // Reports the starting state once, after attachToBrowser, because the listener skipped the
        // value set from the arguments.
        getBrowserFragment().setCustomerIdCheckbox(rememberBox.isChecked());
    }

    /**
     * Calls made before the view exists are dropped, not stored.
     */
    public void setInputText(String text) {
        if (inputText != null) {
            inputText.setText(text);
        }
    }

    /**
     * Because the listener is already set, a change made here by the page also reaches the browser
     * fragment. CheckBox calls the listener only when the state actually changes.
     */
    public void setChecked(boolean checked) {
        if (rememberBox != null) {
            rememberBox.setChecked(checked);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        getBrowserFragment().setCustomerIdCheckbox(checked);
    }

    @Override
    public void onClick(View view) {
        // Submission is triggered by name through the web view client's callGk, not by this
        // fragment.
        getBrowserFragment().getDortarixWebViewClient().callGk("submitCustomerId");
    }
}
