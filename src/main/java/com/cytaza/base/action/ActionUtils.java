/*
 * Returns the current action: the object on top of the XWork value stack if it is an Action,
 * otherwise the invocation's action.
 */
package com.cytaza.base.action;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;

/**
 * Action utility methods.
 */
public class ActionUtils {

	private ActionUtils() {
	}

	public static Action getAction() {
		if (ActionContext.getContext().getValueStack().peek() instanceof Action)
			return (Action) ActionContext.getContext().getValueStack().peek();
		else
			return ActionContext.getContext().getActionInvocation().getAction();
	}
}
