/*
 * Provides one shared dialog that asks whether to download new content and reports Yes or No to
 * its hosting activity. getInstance lazily creates a single static fragment, onCreateDialog binds
 * the listener by casting the current activity and builds the alert, and onDetach releases that
 * reference.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class UnhbUpdateDialogFragment extends DialogFragment {

    private static UnhbUpdateDialogFragment mInstance;

    private UpdateDialogListener mUpdateDialogListener;

    /**
     * Returns the same fragment on every call in the process, creating it on first use.
     */
    public static UnhbUpdateDialogFragment getInstance() {
        if (mInstance == null) {
            mInstance = new UnhbUpdateDialogFragment();
        }
        return mInstance;
    }

    interface UpdateDialogListener {
        void updatePositiveClicked();

        void updateNegativeClicked();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement UpdateDialogListener, or this cast throws
        // ClassCastException.
        mUpdateDialogListener = (UpdateDialogListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New content available.");
        builder.setMessage("Download now?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                mUpdateDialogListener.updatePositiveClicked();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                mUpdateDialogListener.updateNegativeClicked();
            }
        });

        AlertDialog dialog = builder.create();
        // Taps outside don't close the dialog, but Back still cancels it without calling either
        // listener method.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The shared instance outlives its activity, so it lets go of it here; onCreateDialog
        // sets the listener again when the dialog is next shown.
        mUpdateDialogListener = null;
    }

}
