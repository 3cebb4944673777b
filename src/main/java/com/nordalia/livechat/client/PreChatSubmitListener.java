/*
 * Click handler of the pre-chat form. It checks the e-mail address, then walks the labels in
 * viewList and reads each value from the EditText or Spinner stored in the label's tag. It stops
 * at the first empty required field, and otherwise files each value under its label's view id.
 * Name, e-mail, department id and fields go out as one "prechat" event on the service's
 * connection. After that, showPreChat is cleared and the activity refreshes.
 */
package com.nordalia.livechat.client;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Checks the pre-chat form, sends the visitor's details to the chat server and starts the chat. */
public final class PreChatSubmitListener implements View.OnClickListener {
    private final LiveChatActivity activity;
    private final TextView emailLabel;
    private final EditText fEmail, fName;
    private final ArrayList<View> viewList;
    private final ArrayList<LiveChatActivity.Department> dList;
    private final Spinner sDept;

    public PreChatSubmitListener(LiveChatActivity activity, TextView emailLabel, EditText fEmail,
                                 ArrayList<View> viewList, EditText fName, JSONArray depts,
                                 ArrayList<LiveChatActivity.Department> dList, Spinner sDept) {
        this.activity = activity;
        this.emailLabel = emailLabel;
        this.fEmail = fEmail;
        this.viewList = viewList;
        this.fName = fName;
        this.dList = dList;
        this.sDept = sDept;
    }

    @Override
    public final void onClick(View view) {
        String email = fEmail.getText().toString().trim();
        // An invalid address ends the submit with an alert titled by the e-mail label, and nothing
        // is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            activity.showAlert(emailLabel.getText().toString(), "Please enter a valid e-mail address.");
            return;
        }
        JSONObject details = new JSONObject(), fields = new JSONObject();
        try {
            // Each label holds its field in its tag, and "required" in its hint
            for (View v : viewList) {
                TextView label = (TextView) v;
                String value;
                if (label.getTag() instanceof EditText) {
                    value = ((EditText) label.getTag()).getText().toString().trim();
                } else {
                    Spinner spinner = (Spinner) label.getTag();
                    // Position 0 is the spinner's placeholder item, so choosing it counts as an
                    // empty value.
                    value = spinner.getSelectedItemPosition() == 0 ? "" : spinner.getSelectedItem().toString();
                }
                if (value.isEmpty() && "required".equals(String.valueOf(label.getHint()))) {
                    activity.showAlert(label.getText().toString(), "Please fill in this field.");
                    return;
                }
                fields.put(String.valueOf(label.getId()), value);
            }
            details.put("name", fName.getText().toString().trim());
            details.put("email", email);
            // With no departments, dept is 0. Otherwise the spinner position indexes dList
            // directly, so the list and the spinner's items must be in the same order.
            details.put("dept", dList.isEmpty() ? 0 : dList.get(sDept.getSelectedItemPosition()).id);
            details.put("fields", fields);
        } catch (JSONException ignored) {}
        LiveChatService service = activity.service;
        service.connection.emit("prechat", details.toString());
        service.showPreChat = false;
        activity.refreshState();
    }
}
