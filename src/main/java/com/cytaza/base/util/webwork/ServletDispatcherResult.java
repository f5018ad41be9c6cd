/*
 * A WebWork result that chooses how to dispatch based on the servlet container. Under JRun, or
 * when a Dynamo JSP 1.2 page processor class can be loaded, it runs the inherited result flow,
 * which includes the target page through doExecute. Every other container hands the invocation to
 * a WebWork ServletDispatcherResult proxy. Location and parse settings are copied to both this
 * object and the proxy, so either path sees the same configuration. The Dynamo check runs once,
 * when the class loads.
 */
package com.cytaza.base.util.webwork;

import com.opensymphony.module.sitemesh.util.Container;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.WebWorkResultSupport;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServletDispatcherResult extends WebWorkResultSupport {

    private static final Log log = LogFactory.getLog(ServletDispatcherResult.class);
    private static final boolean isDynamo = getIsDynamo();

    // WebWork's own ServletDispatcherResult, used for dispatching in most containers
    com.opensymphony.webwork.dispatcher.ServletDispatcherResult proxy = new com.opensymphony.webwork.dispatcher.ServletDispatcherResult();

    @Override
    public void execute(ActionInvocation invocation) throws Exception {
        int container = Container.get();
        // JRun or a found Dynamo page processor goes through super.execute, which ends in
        // doExecute and its include-based dispatch. Every other container goes to the proxy.
        if (container == Container.JRUN || isDynamo) {
            // JRun and Dynamo use the include-based dispatching of this class
            super.execute(invocation);
        }
        else {
            // any other container uses the proxy
            proxy.execute(invocation);
        }
    }

    public void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Forwarding to location " + finalLocation);
        }

        PageContext pageContext = ServletActionContext.getPageContext();

        // Inside a JSP the page context performs the include; otherwise the servlet request
        // dispatcher includes the location into the current response.
        if (pageContext != null) {
            pageContext.include(finalLocation);
        } else {
            HttpServletRequest request = ServletActionContext.getRequest();
            HttpServletResponse response = ServletActionContext.getResponse();
            RequestDispatcher dispatcher = request.getRequestDispatcher(finalLocation);

            // getRequestDispatcher returns null when the container cannot provide a dispatcher for
            // the path; the client then receives a 404 and nothing is included.
            if (null == dispatcher) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "result '" + finalLocation + "' not found");
                return;
            }

            dispatcher.include(request, response);
        }
    }

    /**
     * Setters forward to the proxy as well, because execute may take either path and the proxy
     * would otherwise have no location.
     */
    public void setLocation(String location) {
        super.setLocation(location);
        proxy.setLocation(location);
    }

    public void setParse(boolean parse) {
        super.setParse(parse);
        proxy.setParse(parse);
    }

    private static boolean getIsDynamo() {
         String className = "atg.servlet.pagecompile.jsp12.Jsp12PageProcessor";
         // Walks from the class loader of SiteMesh's Container class up through each parent; a
         // successful load on any of them means Dynamo, and passing the bootstrap loader (null
         // parent) yields false.
         for(ClassLoader current = Container.class.getClassLoader(); current != null; current = current.getParent()) {
            try {
                current.loadClass(className);
                return true;
            } catch(ClassNotFoundException e) {
                // try the parent class loader
            }
        }
        return false;
    }
}
