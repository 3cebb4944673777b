package in.dortarix.godel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dortarix.godel.R;

/**
 * The small bar left while the assistant is hidden; a tap or an upward fling shows it again.
 */
public class MaximizeFragment extends GodelFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dortarix_maximize_fragment, container, false);
        view.findViewById(R.id.maximize_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachToBrowser(view, false);
    }

    @Override
    public void onClick(View view) {
        getBrowserFragment().showAssistantFragment();
    }
}
