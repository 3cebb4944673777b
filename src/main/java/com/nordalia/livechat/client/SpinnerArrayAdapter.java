package com.nordalia.livechat.client;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The items of a pre-chat field's spinner, "(select one)" first. */
public final class SpinnerArrayAdapter extends ArrayAdapter<String> {

    public SpinnerArrayAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }
}
