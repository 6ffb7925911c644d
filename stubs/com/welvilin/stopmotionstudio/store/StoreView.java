// Stand-in for the app store's purchase screen, which is not rebuilt here: it says that the product
// cannot be bought in this build and changes nothing.
package com.welvilin.stopmotionstudio.store;

import android.app.AlertDialog;
import android.content.Context;

public class StoreView {

    public static void launch(Context context, String productId) {
        new AlertDialog.Builder(context)
                .setTitle("Store")
                .setMessage(productId + " cannot be bought in this build.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
