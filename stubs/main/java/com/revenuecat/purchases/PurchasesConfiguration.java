// Billing stand-in for RevenueCat's PurchasesConfiguration: holds what Purchases.configure is given.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    final Context context;

    PurchasesConfiguration(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        // The API key only matters to RevenueCat's server, which the stand-in does not reach.
        public Builder(Context context, String apiKey) {
            this.context = context;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context);
        }
    }
}
