package com.cytaza.base;

import java.util.Date;

/**
 * Proxies a presence with a specific user.
 */
public class PresenceProxy implements Presence {
    private Presence presence;
    private AuthToken authToken;
    private Permissions permissions;

    public PresenceProxy(Presence presence, AuthToken authToken, Permissions permissions) {
        this.presence = presence;
        this.authToken = authToken;
        this.permissions = permissions;
    }

    /**
     * Returns the sessionID for the presence.
     *
     * @return The sessionID for the presence.
     */
    public String getID() {
        // Reads pass straight through without a permission check; only the setters are guarded.
        return presence.getID();
    }

    /**
     * Returns the user this Presence object belongs to
     */
    public User getUser() {
        return presence.getUser();
    }

    /**
     * Returns the IP address that this session originated from
     */
    public String getIPAddress() {
        return presence.getIPAddress();
    }

    /**
     * Returns the time when this session was first established
     */
    public Date getLoginTime() {
        return presence.getLoginTime();
    }

    /**
     * Returns the last time that this session was used
     */
    public Date getLastUpdateTime() {
        return presence.getLastUpdateTime();
    }

    /**
     * Sets the last time that this session was used.
     *
     * @param updateTime The last time that this session was used (a Date)
     */
    public void setLastUpdateTime(Date updateTime) throws UnauthorizedException {
        // Only the presence's own user, or a holder of the permission checked here, may change it;
        // anyone else gets UnauthorizedException. A presence with a null user can only be changed
        // through the permission.
        if ((presence.getUser() != null && presence.getUser().getID() == authToken.getUserID()) ||
                permissions.hasPermission(720575940379279360L)) {
            presence.setLastUpdateTime(updateTime);
        }
        else {
            throw new UnauthorizedException();
        }
    }

    /**
     * Sets the last time that this session was used.
     *
     * @param updateTime The last time that this session was used (a long)
     */
    public void setLastUpdateTime(long updateTime) throws UnauthorizedException {
        // Uses the same rule as the Date overload: owner match or the permission, otherwise
        // UnauthorizedException.
        if ((presence.getUser() != null && presence.getUser().getID() == authToken.getUserID()) ||
                permissions.hasPermission(720575940379279360L)) {
            presence.setLastUpdateTime(updateTime);
        }
        else {
            throw new UnauthorizedException();
        }
    }

    /**
     * Returns the status of the user.
     *
     * @return The status of the user.
     */
    public int getStatus() {
        return presence.getStatus();
    }

    /**
     * Sets the status of the user.
     *
     * @param status The status of the user.
     */
    public void setStatus(int status) throws UnauthorizedException {
        // Status changes use the same owner-or-permission rule as the update-time setters.
        if ((presence.getUser() != null && presence.getUser().getID() == authToken.getUserID()) ||
                permissions.hasPermission(720575940379279360L)) {
            presence.setStatus(status);
        }
        else {
            throw new UnauthorizedException();
        }
    }
}
