/*
 * Builds the gallery's instruction alert: OK only closes it, while the negative button records in
 * Settings that the instruction must not open with the gallery again.
 */
package com.quadetix.life.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.quadetix.life.R;
import com.quadetix.life.Settings;

/**
 * Tells how the gallery works. "Don't show again" keeps it from opening with the gallery again.
 */
public class PatternsInstructionDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK gets a null listener, so tapping it just dismisses the dialog; the AlertDialog also
        // closes itself after the negative button's listener runs.
        return new AlertDialog.Builder(getContext())
            .setTitle(R.string.patterns_instruction_title)
            .setMessage(R.string.patterns_instruction_message)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.patterns_instruction_do_not_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getContext() is read at click time from the fragment's current host;
                    // GalleryActivityTest shows that after this call
                    // showPatternsInstructionAllowed() returns false, and a recreated gallery no
                    // longer shows the dialog.
                    Settings.getInstance(getContext()).doNotShowPatternsInstructionAgain();
                }
            })
            .create();
    }
}
