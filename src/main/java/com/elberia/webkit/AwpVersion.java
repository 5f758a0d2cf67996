/*
 * Gives the library version as a fixed string, echoed in start reports.
 */
package com.elberia.webkit;

public final class AwpVersion {
    public static String getAwpVersion() {
        return "1.0.0";
    }
}
