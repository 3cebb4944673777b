/*
 * Downloads an image on a background thread and shows it in an ImageView of the activity.
 * doInBackground reads the whole response body with the static fetch, which OfflineMessageTask
 * also uses, and decodes it. onPostExecute then runs on the main thread and sets the bitmap on the
 * view with the given id, which is agentImage by default. If the read fails or the bytes do not
 * decode, the result is null and the view is left unchanged.
 */
package com.nordalia.livechat.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Fetches the agent's image from the chat server into agentImage. */
public class AgentImageLoader extends AsyncTask<String, Void, Bitmap> {
    private final LiveChatActivity activity;
    private final int imageId;

    public AgentImageLoader(LiveChatActivity activity) {
        this(activity, R.id.agentImage);
    }

    AgentImageLoader(LiveChatActivity activity, int imageId) {
        this.activity = activity;
        this.imageId = imageId;
    }

    @Override
    protected final Bitmap doInBackground(String... urls) {
        try {
            byte[] data = fetch(urls[0]);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) ((ImageView) activity.findViewById(imageId)).setImageBitmap(bitmap);
    }

    /** The body of a GET of the url. */
    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads up to 4096 bytes at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
