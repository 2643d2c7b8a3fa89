/*
 * Shows the explanation dialog for the permission request, with a single positive button that
 * reports back to the hosting activity through PermissionDailogListener. The activity is captured
 * as the listener in onAttach, so this dialog only works in a context that implements the
 * interface; any other context makes attaching throw ClassCastException.
 */
package com.drabetec.utility.ui.discovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.drabetec.utility.R;

public class PermissionDialogFragment extends DialogFragment {

    public interface PermissionDailogListener {
        void onPermissionDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Set in onAttach and used by the positive button.
     */
    PermissionDailogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (PermissionDailogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no negative button, so dismissing the dialog requests nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_permission_explanation)
                .setPositiveButton(R.string.dialog_permission_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onPermissionDialogPositiveClick(PermissionDialogFragment.this);
                            }
                        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
