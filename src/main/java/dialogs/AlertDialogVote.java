/*
 * Builds the vote dialog from a custom layout. One button opens this app's store page and
 * remembers the vote; the other just closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.storage.AppPreferences;

import com.obriria.coolercpu.R;

import utils.AppActions;

/**
 * Dialog asking for a vote in the store. Voting saves the vote, so StartActivity stops showing it.
 */
public class AlertDialogVote extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        // Inflating against the content view with attachToRoot false takes layout parameters from
        // that parent without adding the view to it; the dialog hosts the view instead.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_vote, viewGroup, false);

        setCancelable(true);

        Button btnVote = dialogView.findViewById(R.id.btnVote);
        btnVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.goToMarket(getActivity(), getActivity().getPackageName());
                // The vote is saved once the store is opened, whether or not the user rates. The
                // dialog is then closed by hand, since the custom buttons do not dismiss it.
                new AppPreferences(getActivity()).saveVote(true);
                getDialog().dismiss();
            }
        });

        Button btnLater = dialogView.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }
}
