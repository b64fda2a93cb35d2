/*
 * Dialog fragment offering a premium purchase: its purchase button starts the flow through
 * PurchaseHelper unless preferences already record the product as bought. The helper is created
 * with the dialog, receives activity results forwarded from onActivityResult and is released in
 * onDestroy.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.storage.AppPreferences;

import billing.PurchaseHelper;

import com.obriria.coolercpu.R;

public class AlertDialogPremium extends DialogFragment {

    private PurchaseHelper purchaseHelper;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The content view is passed only so the inflated root gets layout parameters; with
        // attachToRoot false, nothing is added to the activity.
        ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_premium, viewGroup, false);

        final AppPreferences appPrefs = new AppPreferences(getActivity());

        purchaseHelper = new PurchaseHelper(getActivity());

        setCancelable(true);

        Button btnPurchase = (Button) dialogView.findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!appPrefs.isProductPurchase()) {
                    purchaseHelper.productPurchase();
                }
                // The dialog closes after either branch, including when the product was already
                // purchased.
                getDialog().dismiss();
            }
        });

        Button btnLater = (Button) dialogView.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        try {
            // show() both builds and displays the dialog; if it throws, the unshown dialog from
            // create() is returned instead.
            return builder.show();
        }catch (Throwable throwable) {
            return builder.create();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim go to the default handling.
        if (!purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if(purchaseHelper!=null){
                purchaseHelper.onDestroy();
            }
            super.onDestroy();
        }catch (Throwable throwable){
            super.onDestroy();
            if(purchaseHelper!=null){
                purchaseHelper.onDestroy();
            }
        }
    }
}
