/*
 * Logs the user out through AuthFactory, switches the action to the anonymous token, clears
 * pageUser and invalidates the HTTP session. Any exception is logged and yields fatal.
 */
package com.cytaza.base.action;

import com.cytaza.base.AuthFactory;
import com.cytaza.base.Log;
import com.opensymphony.webwork.ServletActionContext;

public abstract class LogoutAction extends JiveActionSupport  {

	public LogoutAction() {
	}

	public String execute() throws Exception {
		try {
			AuthFactory.logoutUser(ServletActionContext.getRequest(), ServletActionContext.getResponse());
			setAuthToken(AuthFactory.getAnonymousAuthToken());
			pageUser = null;
			ServletActionContext.getRequest().getSession().invalidate();
			return "success";
		}
		catch (Exception e) {
			Log.error(e);
		}

		return "fatal";
	}
}
