// Stand-in for the app store's billing service, which is not rebuilt here: every product answers
// unpaid. Only a test's own call to setPurchased marks one bought; that posts NotificationItemPurchased.
package com.welvilin.stopmotionstudio.store;

import android.content.Context;

import com.welvilin.stopmotionstudio.files.NotificationCenter;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {

    private static BillingManager instance;
    private final Set<String> purchased = new HashSet<>();
    private Context context;

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /** A purchase asked for in the store: unpaid, always; nothing changes. */
    public boolean purchase(String productId) {
        return false;
    }

    /** For tests only. */
    public void setPurchased(String productId) {
        purchased.add(productId);
        NotificationCenter.post(context, "NotificationItemPurchased");
    }
}
