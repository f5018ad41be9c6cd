/*
 * Handles a login form: it signs the user in through AuthFactory, or follows the cancel and
 * new-account buttons, and picks where to go next. Redirect targets come from submitted fields,
 * the referer header, the session or request attributes. getRedirects keeps only local URLs and
 * stores them in the session so they survive a failed attempt. execute and doCancel remove them
 * once used and expose the chosen URL as a request attribute.
 */
package com.cytaza.base.action;

import com.cytaza.base.AuthFactory;
import com.cytaza.base.UnauthorizedException;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Validateable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class LoginAction extends JiveActionSupport implements ServletRequestAware, ServletResponseAware, Validateable {
	public static final String LOGIN_SUCCESS_URL = "jive.login.successURL";
	public static final String LOGIN_CANCEL_URL = "jive.login.cancelURL";

	protected String username;
	protected String password;
	protected boolean autoLogin = false;
	protected String successURL;
	protected String cancelURL;
	protected boolean cancel;
	protected boolean login;
	protected boolean newaccount;

	private HttpServletRequest request;
	private HttpServletResponse response;

	public LoginAction() {

	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public String getSuccessURL() {
		return successURL;
	}

	public void setSuccessURL(String successURL) {
		// Surrounding whitespace is dropped before the URL is checked by isLocalURL.
		this.successURL = successURL.trim();
	}

	public String getCancelURL() {
		return cancelURL;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void setDoCancel(String cancel) {
		// Any non-null value, such as the label of a submitted cancel button, turns cancel on.
		if (cancel != null)
			this.cancel = true;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public String getNewaccount() {
		return String.valueOf(newaccount);
	}

	public void setNewaccount(String newaccount) {
		// The argument is ignored; any submitted newaccount parameter sets the flag.
		this.newaccount = true;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	protected void doValidation() {
		validate();
	}

	public void validate() {
		// Missing credentials are reported only for a real login attempt, not when the user
		// cancels or asks for a new account.
		if (!newaccount && !cancel)
			if (username == null || password == null) {

				if (username == null)
					addFieldError("username", "");
				if (password == null)
					addFieldError("password", "");
			}

	}

	public String doDefault() {
		getRedirects();
		return INPUT;
	}

	public String doWithRedirect() {
		if (request.getHeader("referer") != null) {
			// The referer becomes both the success and the cancel target; getRedirects later drops
			// it unless it is local.
			successURL = request.getHeader("referer");
			cancelURL = successURL;
		}
		return doDefault();
	}

	public String execute() throws Exception {
		// Cancel is checked first, so a form that submits both cancel and newaccount is treated as
		// a cancel.
		if (cancel)
			return doCancel();
		if (newaccount)
			return "newaccount";
		try {
			AuthFactory.loginUser(username, password, autoLogin, request, response);
		}
		catch (UnauthorizedException ue) {
			addActionError(getText("login.invalid_username_or_password"));
			return "error";
		}

		getRedirects();
		// The login itself has already succeeded here, but with no usable success target the
		// result is fatal, and the success URL stays in the session.
		if (successURL == null) {
			ActionContext.getContext().getSession().remove(LOGIN_CANCEL_URL);
			return "fatal";
		}
		ActionContext.getContext().getSession().remove(LOGIN_CANCEL_URL);
		ActionContext.getContext().getSession().remove(LOGIN_SUCCESS_URL);
		request.setAttribute(LOGIN_SUCCESS_URL, String.valueOf(successURL));
		return "success";
	}

	public String handleCancel() {
		// Unlike doCancel, this does not call getRedirects, so it uses only a cancelURL already
		// resolved earlier on this action instance.
		if (cancelURL == null) {
			ActionContext.getContext().getSession().remove(LOGIN_SUCCESS_URL);
			return "fatal";
		}
		ActionContext.getContext().getSession().remove(LOGIN_CANCEL_URL);
		ActionContext.getContext().getSession().remove(LOGIN_SUCCESS_URL);
		request.setAttribute(LOGIN_CANCEL_URL, cancelURL);
		return "cancel";
	}

	private void getRedirects() {
		// Precedence is the submitted field, then the session, then the request attribute.
		if (successURL == null) {
			if (ActionContext.getContext().getSession().get(LOGIN_SUCCESS_URL) != null)
				successURL = (String) ActionContext.getContext().getSession().get(LOGIN_SUCCESS_URL);
			else if (request.getAttribute(LOGIN_SUCCESS_URL) != null)
				successURL = (String) request.getAttribute(LOGIN_SUCCESS_URL);
		}
        if (cancelURL == null) {
			if (ActionContext.getContext().getSession().get(LOGIN_CANCEL_URL) != null)
				cancelURL = (String) ActionContext.getContext().getSession().get(LOGIN_CANCEL_URL);
			else if (request.getAttribute(LOGIN_CANCEL_URL) != null)
				cancelURL = (String) request.getAttribute(LOGIN_CANCEL_URL);
		}

		if (successURL != null && !isLocalURL(successURL))
			successURL = null;
		if (cancelURL != null && !isLocalURL(cancelURL))
			cancelURL = null;

		// Only the first stored target is kept: an existing session value is never overwritten
		// here.
		if (successURL != null && ActionContext.getContext().getSession().get(LOGIN_SUCCESS_URL) == null)
			ActionContext.getContext().getSession().put(LOGIN_SUCCESS_URL, successURL);
		if (cancelURL != null && ActionContext.getContext().getSession().get(LOGIN_CANCEL_URL) == null)
			ActionContext.getContext().getSession().put(LOGIN_CANCEL_URL, cancelURL);

	}

	private boolean isLocalURL(String url) {
		try {
			URI uri = new URI(url);
			// A relative URL is local only when it has no authority, so "/forum/index.jspa" passes
			// but "//other.host/x" does not.
			if (!uri.isAbsolute())
				return uri.getAuthority() == null;
			String scheme = uri.getScheme();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
				return false;
			return uri.getHost() != null && request != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		}
		catch (URISyntaxException e) {
			return false;
		}
	}

	public String doCancel() {
		getRedirects();
		if (cancelURL == null) {
			ActionContext.getContext().getSession().remove(LOGIN_SUCCESS_URL);
			return "fatal";
		}
		ActionContext.getContext().getSession().remove(LOGIN_CANCEL_URL);
		ActionContext.getContext().getSession().remove(LOGIN_SUCCESS_URL);
		request.setAttribute(LOGIN_CANCEL_URL, String.valueOf(cancelURL));
		return "cancel";
	}
}
