/*
 * Extends a visit with the referrer, user agent, IP and country it arrived with, all fixed at
 * construction. It also holds a byte count that starts at 0 and can be set later.
 */
package com.cytaza.base.stats;

import java.util.Date;

/**
 * A visit over HTTP, with where it came from and how many bytes it was sent.
 */
public class HTTPReadStatSession extends ReadStatSession {

    private final String referrer;
    private final String userAgent;
    private final String ip;
    private final String country;
    /**
     * Apart from the inherited session ID, this is the only field that can change; setBytesSent
     * replaces it rather than adding to it.
     */
    private long bytesSent = 0;

    public HTTPReadStatSession(String visitorID, Date creationDate, String referrer,
            String userAgent, String ip, String country)
    {
        super(visitorID, creationDate);
        this.referrer = referrer;
        this.userAgent = userAgent;
        this.ip = ip;
        this.country = country;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getIP() {
        return ip;
    }

    public String getCountry() {
        return country;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }
}
