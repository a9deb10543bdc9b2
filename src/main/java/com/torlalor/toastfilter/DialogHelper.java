package com.torlalor.toastfilter;

import android.content.Context;

public class DialogHelper {

    /**
     * Builds and shows a one-button alert from string resource ids.
     */
    public static void showAlert(Context context, int titleResId, int messageResId) {
        android.support.v7.app.l.a_2 builder = new android.support.v7.app.l.a_2(context);
        builder.b(titleResId);
        builder.a(messageResId);
        builder.a(R.string.ok, new NoOpDialogClickListener());
        builder.a().show();
    }

}
