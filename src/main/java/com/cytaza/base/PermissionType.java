package com.cytaza.base;

/**
 * Whether a stored permission grants (additive) or takes away (negative).
 */
public class PermissionType {

    public static final PermissionType ADDITIVE = new PermissionType(0);
    public static final PermissionType NEGATIVE = new PermissionType(1);

    private final int id;

    /**
     * The constructor is private, so ADDITIVE and NEGATIVE are the only instances and == compares
     * them.
     */
    private PermissionType(int id) {
        this.id = id;
    }

    /**
     * Returns the value stored in the permissionType column.
     */
    public int getID() {
        return id;
    }
}
