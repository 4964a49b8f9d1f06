// Replacement for the DeltaDNA analytics SDK: thrown when a call needs the started SDK.
package com.deltadna.android.sdk.helpers;

public class NotStartedException extends Exception {
    public NotStartedException() {
        super("the DeltaDNA SDK has not been started");
    }
}
