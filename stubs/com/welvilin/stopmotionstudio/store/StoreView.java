// Stand-in for the app store's purchase screen, which is not rebuilt here: a plain dialog naming the
// product; Buy asks the billing stand-in, which answers unpaid, so nothing unlocks.
package com.welvilin.stopmotionstudio.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class StoreView {

    public static void launch(Context context, final String productId) {
        new AlertDialog.Builder(context)
                .setTitle("Store")
                .setMessage(productId)
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BillingManager.getInstance().purchase(productId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
