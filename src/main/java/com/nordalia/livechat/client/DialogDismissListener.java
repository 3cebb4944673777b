/*
 * Dialog button listener that only dismisses the dialog whose button was pressed, used for plain
 * OK buttons.
 */
package com.nordalia.livechat.client;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
