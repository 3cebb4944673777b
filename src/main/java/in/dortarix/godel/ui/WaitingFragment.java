/*
 * Shown while the bank page loads. It inflates a layout whose root is cast to TextView and sets
 * the message argument as its text when one is given. The view registers with the browser fragment
 * without an empty view.
 */
package in.dortarix.godel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dortarix.godel.R;

/**
 * Shown while the bank page loads; argument "message" is its text.
 */
public class WaitingFragment extends GodelFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.dortarix_waiting_fragment, container, false);
        // With no arguments or no message, the layout's own text stays.
        String message = getArguments() != null ? getArguments().getString("message") : null;
        if (message != null) {
            view.setText(message);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, false);
    }
}
