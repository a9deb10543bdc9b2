/*
 * Dialog button listener that does nothing, so the dialog's default dismissal is the only effect
 * of a tap.
 */
package com.torlalor.toastfilter;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
