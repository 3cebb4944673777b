package com.payu.socketverification.socket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

/**
 * What both socket handlers share: the progress dialog shown while the payment is verified
 */
public abstract class BaseSocketHandler {
    /** One dialog for both handlers: VerifyHandler shows it, SocketHandler dismisses it. */
    public static ProgressDialog progressDialog;

    private View progressDialogCustomView;

    /**
     * @param view the view the progress dialog shows, or null for the plain one
     */
    public void setProgressDialogCustomView(View view) {
        progressDialogCustomView = view;
    }

    /**
     * Shows the progress dialog on the activity
     *
     * @param activity Activity
     */
    public void showProgressDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (progressDialogCustomView != null) {
            progressDialog.setContentView(progressDialogCustomView);
        }
    }
}
