/*
 * Shows and hides an untitled, indeterminate progress dialog for background work.
 */
package com.fensalio.cordova;

import android.app.ProgressDialog;
import android.content.Context;

public class ViewUtils {

    public static ProgressDialog getTaskProgressDialog(Context context) {
        return ProgressDialog.show(context, null, null, true);
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        // A null or already hidden dialog is ignored, so this may be called more than once.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
