/*
 * Sends an offline message as a GET of the given url on a background thread and parses the
 * response body as a JSON array. On the main thread it then dismisses the activity's progress
 * dialog and shows an alert: element 0 says whether the message was sent, and element 1 is the
 * text.
 */
package com.nordalia.livechat.client;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/** Sends the offline form to the site's offline_mail address, then shows the answer [sent, text]. */
public final class OfflineMessageTask extends AsyncTask<String, Void, JSONArray> {
    private final LiveChatService service;

    public OfflineMessageTask(LiveChatService service) {
        this.service = service;
    }

    @Override
    protected final JSONArray doInBackground(String... urls) {
        try {
            return new JSONArray(new String(AgentImageLoader.fetch(urls[0]), "UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(JSONArray answer) {
        LiveChatActivity activity = service.activity;
        // With no activity attached, the answer is dropped and nothing is shown.
        if (activity == null) return;
        activity.progressDialog.dismiss();
        if (answer == null) {
            activity.showAlert("Offline message", "The message could not be sent, please try again.");
        } else {
            activity.showAlert(answer.optBoolean(0) ? "Message sent" : "Message not sent", answer.optString(1));
        }
    }
}
