/*
 * Builds and shows an alert from string resource ids with a single OK button. That button's
 * listener does nothing, so tapping it only dismisses the dialog.
 */
package com.torlalor.toastfilter;

import android.content.Context;

public class DialogHelper {

    public static void showAlert(Context context, int titleResId, int messageResId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, new NoOpDialogClickListener());
        builder.create().show();
    }

}
