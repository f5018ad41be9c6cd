package com.cytaza.base.action;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

/**
 * Interceptor that checks if an action is of type JiveObjectLoader and, if true, it will execute
 * the loadObjects method to allow the action to preload objects. If the action needs to
 * prevent later interceptors and actions from running, the JiveObjectLoader action should
 * return "error" or another non "success" action to prevent processing of the next interceptor
 * and the body of the action.
 */
public class JiveObjectLoaderInterceptor implements Interceptor {

	public JiveObjectLoaderInterceptor() {
    }

    public void destroy() {
    }

    public void init() {
    }

    public String intercept(ActionInvocation in) throws Exception {

        Action action = in.getAction();

        // Check if action is of type JiveObjectLoader
        if (action instanceof JiveObjectLoader) {
            // Invoke the loadObjects method
            String result = ((JiveObjectLoader) action).loadObjects();

            // Any result other than "success", including null, stops the chain and is returned
            // without running later interceptors or the action.
            if (!"success".equals(result)) {
                return result;
            }
        }
        return in.invoke();
    }
}
