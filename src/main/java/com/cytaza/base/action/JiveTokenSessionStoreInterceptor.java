package com.cytaza.base.action;

import com.opensymphony.webwork.interceptor.TokenSessionStoreInterceptor;
import com.opensymphony.xwork.ActionInvocation;

/**
 * Applies token session handling to every action method except the default one.
 */
public class JiveTokenSessionStoreInterceptor extends TokenSessionStoreInterceptor {

    public String intercept(ActionInvocation invocation) throws Exception {

        // Only the "default" method skips token checking; every other method goes through the
        // token session store.
        if (! "default".equals( invocation.getProxy().getConfig().getMethodName() )) {
            return super.intercept(invocation);
        }
        return invocation.invoke();
    }
}
