// Billing stand-in for RevenueCat's Price: the price as shown to the user.
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;

    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
