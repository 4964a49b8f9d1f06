// Replacement for the DeltaDNA analytics SDK: facts about the device the events report.
package com.deltadna.android.sdk.helpers;

import java.util.Locale;

public class ClientInfo {
    public static String locale() {
        return Locale.getDefault().toString();
    }
}
