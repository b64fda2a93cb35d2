/*
 * Stand-in for the store's in-app billing, which cannot be had here. The store always answers
 * unpaid: no purchase is found or completed, so the purchase flag in AppPreferences is never set
 * by it.
 */
package billing;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.obriria.coolercpu.R;

public class PurchaseHelper {

    private Activity activity;

    /**
     * The real helper asks the store for the user's purchases here; this store has none to restore.
     */
    public PurchaseHelper(Activity activity) {
        this.activity = activity;
    }

    public void productPurchase() {
        // The store answers unpaid.
        Toast.makeText(activity, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * No purchase flow is started, so no result belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {
        activity = null;
    }
}
