/*
 * Builds a non-cancelable dialog whose style and layout come from resource ids held in static
 * fields.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.Dialog;

import com.google.inject.Singleton;

@Singleton
public class ProgressDialogService {
    // resource ids, looked up by MainActivity before initService
    public static int TransparentProgressDialog;
    public static int progress_dialog;

    private Dialog mDialog;

    public void initService(Activity activity) {
        // Both static ids must be set before this call, since the dialog reads them here.
        mDialog = new Dialog(activity, TransparentProgressDialog);
        mDialog.setContentView(progress_dialog);
        // The back button cannot dismiss it.
        mDialog.setCancelable(false);
    }
}
