package com.cytaza.base.action;

import com.cytaza.base.AuthToken;
import com.cytaza.base.User;
import com.opensymphony.xwork.ActionSupport;

/**
 * Base class of the library's actions: it holds the AuthToken of the caller and the user the
 * page shows.
 */
public abstract class JiveActionSupport extends ActionSupport {

    /**
     * Null until setAuthToken is called; pageUser is never set in this class.
     */
    protected AuthToken authToken;
    protected User pageUser;

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }
}
