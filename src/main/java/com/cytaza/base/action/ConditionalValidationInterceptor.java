package com.cytaza.base.action;

import com.cytaza.base.Log;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.validator.ActionValidatorManager;

/**
 * Conditionally runs action validation for the methods selected by the allow and
 * disallow parameters of the interceptor.
 */
public class ConditionalValidationInterceptor extends ConditionalInterceptor {

	public ConditionalValidationInterceptor() {
	}

	protected String performAction(ActionInvocation in) throws Exception {

		Action action = in.getAction();
		String context = in.getProxy().getActionName();

		if (Log.isDebugEnabled())
			Log.debug("Validating " + in.getProxy().getNamespace() + in.getProxy().getActionName() + ".");

		// Returns null so the conditional interceptor goes on to invoke the action.
		ActionValidatorManager.validate(action, context);

		return null;
	}
}
