// Billing stand-in for RevenueCat's PurchaseParams: the package a purchase is asked for.
package com.revenuecat.purchases;

import android.app.Activity;

public class PurchaseParams {
    final Package pkg;

    PurchaseParams(Package pkg) {
        this.pkg = pkg;
    }

    public static class Builder {
        private final Package pkg;

        // The activity would host the store's purchase screen, which the stand-in does not show.
        public Builder(Activity activity, Package pkg) {
            this.pkg = pkg;
        }

        public PurchaseParams build() {
            return new PurchaseParams(pkg);
        }
    }
}
