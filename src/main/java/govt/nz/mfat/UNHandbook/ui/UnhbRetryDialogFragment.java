/*
 * Provides one shared retry dialog that reports Retry or Exit to its hosting activity. getInstance
 * lazily creates a single static fragment, onCreateDialog binds the listener by casting the
 * current activity and builds the alert, and onDetach releases that reference.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class UnhbRetryDialogFragment extends DialogFragment {

    private static UnhbRetryDialogFragment mInstance;

    private RetryDialogListener mRetryDialogListener;

    interface RetryDialogListener {
        void retryPositiveClicked();
        void retryNegativeClicked();
    }

    /**
     * Returns the same fragment on every call in the process, creating it on first use.
     */
    public static UnhbRetryDialogFragment getInstance() {
        if (mInstance == null) {
            mInstance = new UnhbRetryDialogFragment();
        }

        return mInstance;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement RetryDialogListener, or this cast throws
        // ClassCastException.
        mRetryDialogListener = (RetryDialogListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Could not download data.");
        builder.setMessage("Woud you like to retry?");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        mRetryDialogListener.retryPositiveClicked();
                    }
                });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        mRetryDialogListener.retryNegativeClicked();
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
        mRetryDialogListener = null;
    }

}
