// Stand-in for the Appodeal ad SDK, which no registry here serves: only what Api.java calls.
package com.appodeal.ads;

public class Appodeal {
    /**
     * Always returns the fixed "stub-1.0" here, unlike Appodeal, which reports its SDK version.
     */
    public static String getVersion() {
        return "stub-1.0";
    }
}
