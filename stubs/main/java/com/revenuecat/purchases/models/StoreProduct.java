// Billing stand-in for RevenueCat's StoreProduct: description and price of a product on sale.
package com.revenuecat.purchases.models;

public class StoreProduct {
    private final String description;
    private final Price price;

    public StoreProduct(String description, Price price) {
        this.description = description;
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }
}
