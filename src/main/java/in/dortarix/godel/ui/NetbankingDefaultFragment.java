/*
 * Shows text that the bank page's script supplies through setInputText, in the default net-banking
 * layout. onViewCreated registers the view, with its empty view, with the browser fragment for
 * touch handling.
 */
package in.dortarix.godel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dortarix.godel.R;

/**
 * Net-banking helper on a bank page with no more specific helper; the page sets its text.
 */
public class NetbankingDefaultFragment extends GodelFragment {
    private TextView inputText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_netbanking_default_fragment, container, false);
        inputText = (TextView) view.findViewById(R.id.fragment_content);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, true);
    }

    /**
     * Text sent before onCreateView is lost, because the field is still null and nothing keeps the
     * value.
     */
    public void setInputText(String text) {
        if (inputText != null) {
            inputText.setText(text);
        }
    }
}
