package com.cytaza.base.action;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.NoParameters;
import com.opensymphony.xwork.interceptor.ParametersInterceptor;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Subclass of the XWork ParametersInterceptor that trims parameters before passing them
 * into the action parameters. 
 */
public class TrimmedParametersInterceptor extends ParametersInterceptor {

	public TrimmedParametersInterceptor() {

	}

    /**
     * Trims the parameters in the ActionContext's parameter map and then sets them if the
     * action does not implement NoParameters.
     *
     * @see com.opensymphony.xwork.ActionContext#getParameters
     */
    protected void before(ActionInvocation invocation) throws Exception {
        // Actions that implement NoParameters get neither the trimming nor the parameter setting.
        if (!(invocation.getAction() instanceof NoParameters)) {
            Map parameters = ActionContext.getContext().getParameters();

            // Values that are empty after trimming are replaced by null so that empty strings
            // aren't propagated to the action
            Map newParams = new HashMap();

            for (Iterator iter = parameters.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                Object value = parameters.get(key);
                if (value != null) {
                    boolean add = false;
                    if (value instanceof String) {
                        value = ((String) value).trim();
                        if (!"".equals(value))
                            add = true;
                    }
                    else if (value instanceof String[]) {
                        // Elements are trimmed in place in the original array. The array is kept
                        // if at least one element is non-empty. Example: [" a", " "] is kept as
                        // ["a", ""], and [" "] becomes null.
                        String[] values = (String[]) value;
                        for (int i = 0; i < values.length; i++) {
                            String s = values[i];
                            if (s != null) {
                            	values[i] = s.trim();
                                if (!"".equals(values[i]))
                                    add = true;
                            }
                        }
                        value = values;
                    }
                    else if (value instanceof File || value instanceof File[]) {
                        // uploaded files are always kept
		                add = true;
                    }

                    if (add)
                        newParams.put(key, value);
                    else
                        newParams.put(key, null);
                }
                else
                    newParams.put(key, null);
            }

            // The replacement map cannot be modified and must be installed before super.before so
            // that the trimmed values are the ones applied to the action.
            ActionContext.getContext().setParameters(Collections.unmodifiableMap(newParams));

            super.before(invocation);
        }
    }

}
