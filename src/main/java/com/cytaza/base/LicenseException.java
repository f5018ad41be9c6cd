package com.cytaza.base;

/**
 * Thrown when no valid licence allows the requested feature.
 */
public class LicenseException extends Exception {

    public LicenseException() {
    }

    /**
     * LicenseManager puts the product and version into this message.
     */
    public LicenseException(String message) {
        super(message);
    }
}
