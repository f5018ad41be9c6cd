/*
 * Runs a subclass's performAction before or after the rest of the invocation, depending on type,
 * and only for the action methods selected by the comma-separated allow and disallow lists. XWork
 * sets allow, disallow and type as parameters, then calls init, which defaults type to before. On
 * each request, intercept reads the proxy's configured method name to decide whether performAction
 * runs.
 */
package com.cytaza.base.action;

import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Base interceptor that allows for conditional execution of an intercepting
 * class. Execution can be allowed for only particular methods or disallowed
 * for particular methods.
 */
public abstract class ConditionalInterceptor implements Interceptor {
	public static final String BEFORE = "before";
	public static final String AFTER = "after";

	private String allow;
	private String disallow;
	private String type;
	private List allowList = Collections.EMPTY_LIST;
	private List disallowList = Collections.EMPTY_LIST;

	public ConditionalInterceptor() {

	}

	public String getAllow() {
		return allow;
	}

	public void setAllow(String allow) {
		this.allow = allow;
		this.allowList = new ArrayList();
		// Tokens are split on commas and trimmed, so "save, delete" becomes [save, delete]; a null
		// value leaves the list empty.
		parseValues(this.allow, allowList);

	}

	public String getDisallow() {
		return disallow;
	}

	public void setDisallow(String disallow) {
		this.disallow = disallow;
		this.disallowList = new ArrayList();
		parseValues(this.disallow, disallowList);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void init() {
		// XWork sets the params before init, so a configured type is kept.
		if (this.type == null)
			this.type = BEFORE;
	}

	public void destroy() {
	}

	public String intercept(ActionInvocation in) throws Exception {
		String result = null;

		if (AFTER.equals(type))
			result = in.invoke();

		String method = in.getProxy().getConfig().getMethodName();

		if (allowList.size() == 0 && disallowList.size() == 0) {
			result = performAction(in);
		}

		// A method named in the allow list runs the action. Otherwise, when a disallow list
		// exists, any method not in it also runs it: with allow=save and disallow=delete, a call
		// to view still runs performAction.
		if (allowList.size() > 0 && allowList.contains(method)) {
			result = performAction(in);
		}
		else if (disallowList.size() > 0 && !disallowList.contains(method)) {
			result = performAction(in);
		}

		// In before mode, a non-null result from performAction is returned without invoking the
		// action.
		if (result == null && BEFORE.equals(type))
			result = in.invoke();

		return result;
	}

	protected abstract String performAction(ActionInvocation in) throws Exception;

	private void parseValues(String value, List list) {
		if (value != null) {
			StringTokenizer tokenizer = new StringTokenizer(value, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken().trim();
				list.add(tok);
			}
		}
	}
}
