package com.nordalia.livechat.client;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The departments the visitor can chat with, shown by name. */
public final class DepartmentAdapter extends ArrayAdapter<LiveChatActivity.Department> {
    public DepartmentAdapter(Context context, LiveChatActivity activity, List<LiveChatActivity.Department> items,
                             List<LiveChatActivity.Department> departments) {
        super(context, android.R.layout.simple_spinner_item, items);
    }
}
