package com.cytaza.base;

/**
 * A set of permission bits.
 */
public class Permissions {

    private final long permissions;

    public Permissions(long permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns true if any of the given bits is set.
     */
    public boolean hasPermission(long permission) {
        // Any overlap counts: stored 0b101 asked with 0b110 gives true; asking with 0 always gives
        // false.
        return (permissions & permission) != 0;
    }
}
