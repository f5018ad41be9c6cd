package com.cytaza.base;

import java.util.Date;

/**
 * The presence of a user in the system during a session.
 */
public interface Presence {

    public String getID();

    public User getUser();

    public String getIPAddress();

    public Date getLoginTime();

    public Date getLastUpdateTime();

    /**
     * Both update-time setters and setStatus may refuse the caller with UnauthorizedException.
     */
    public void setLastUpdateTime(Date updateTime) throws UnauthorizedException;

    public void setLastUpdateTime(long updateTime) throws UnauthorizedException;

    public int getStatus();

    public void setStatus(int status) throws UnauthorizedException;
}
