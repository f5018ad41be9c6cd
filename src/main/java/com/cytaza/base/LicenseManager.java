/*
 * Stand-in that refuses: no licence exists for this library and none may be made, so every
 * licence check fails and clustering stays off.
 */
package com.cytaza.base;

/**
 * Checks the licences of the products built on this library.
 */
public class LicenseManager {

    private LicenseManager() {
    }

    /**
     * Always throws: there is no licence.
     */
    public static void validateLicense(String product, String version) throws LicenseException {
        // Every call fails whatever product and version are given; the message names both.
        throw new LicenseException("No valid license for " + product + " " + version + ".");
    }

    /**
     * Returns the number of cluster members the licence allows: none.
     */
    public static int getNumClusterMembers() {
        // Always 0, so anything sized from this gets no cluster members.
        return 0;
    }
}
