/* Stand-in for the Play billing helper's purchase of one subscription id (see IabHelper). */
package com.mimenix.unzip.subapp.helper;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
