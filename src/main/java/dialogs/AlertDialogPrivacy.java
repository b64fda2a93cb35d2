/*
 * Dialog fragment that shows the privacy text with a single OK button.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.obriria.coolercpu.R;

/**
 * Tells what the in-house ads send to the ad server.
 */
public class AlertDialogPrivacy extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the positive button means OK only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.privacy_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
