/* Stand-in for the Play billing helper's inventory: the subscription ids owned (see IabHelper). */
package com.mimenix.unzip.subapp.helper;

import java.util.Set;

public class Inventory {
    private final Set<String> owned;

    public Inventory(Set<String> owned) {
        this.owned = owned;
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
