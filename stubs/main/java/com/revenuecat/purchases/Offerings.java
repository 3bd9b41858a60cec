// Billing stand-in for RevenueCat's Offerings: the current offering.
package com.revenuecat.purchases;

public class Offerings {
    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
