package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog showing a single message with an OK button.
 */

public final class MessageDialog extends DialogFragment
{
    /**
     * The factory of MessageDialog instances.
     */
    public static final class DialogFactory
    {
        private DialogFactory()
        {
        }

        /**
         * Creates the new MessageDialog.
         * @return MessageDialog instance.
         */
        public final DialogFragment create()
        {
            return new MessageDialog();
        }
    }

    /**
     * The constructor is private, so this shared instance is the only factory.
     */
    public static final DialogFactory FACTORY = new DialogFactory();

    /**
     * This method is called when the positive button is clicked.
     * @param dialog A dialog which accepts user entry.
     * @param which An integer identifying the button clicked.
     */
    private static final void onPositiveClick(DialogInterface dialog, int which) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog retval = null;
        Activity act = getActivity();
        if (act != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            // The message is always the dm_verify_fail string; the dialog takes no arguments.
            builder.setMessage(getResources().getString(R.string.dm_verify_fail))
                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) ->onPositiveClick(dialog, which));
            retval = builder.create();
        }
        // Throws rather than returning null when the fragment has no activity.
        if (retval == null) {
            throw  new IllegalStateException("Activity cannot be null");
        }
        return retval;
    }
}
