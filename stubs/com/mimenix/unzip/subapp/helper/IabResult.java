/* Stand-in for the Play billing helper's result of a call (see IabHelper). */
package com.mimenix.unzip.subapp.helper;

public class IabResult {
    private final boolean failure;

    public IabResult(boolean failure) {
        this.failure = failure;
    }

    public boolean isFailure() {
        return failure;
    }
}
