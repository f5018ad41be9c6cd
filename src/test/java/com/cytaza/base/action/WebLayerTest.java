/*
 * Starts Jetty on a free loopback port with the Jive context listener, WebWork's dispatcher for
 * *.action and ViewServlet as the page that results lead to, then drives it over HTTP. Each
 * browser is a java.net.http client with its own cookie store, so each one has its own session.
 * ViewServlet prints one name=value line per item, and the tests check those lines: page is the
 * result the request reached, userID comes from the session's auth token, and the two success URL
 * lines come from the session and the request. Users are inserted once before all tests.
 */
package com.cytaza.base.action;

import com.cytaza.base.JiveContextListener;
import com.cytaza.base.TestDb;
import com.opensymphony.webwork.dispatcher.ServletDispatcher;
import com.opensymphony.webwork.util.TokenHelper;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The web layer in WebWork's dispatcher, in a servlet container on 127.0.0.1.
 */
public class WebLayerTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port; the port actually used is read back
        // from the connector below.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Sessions are enabled because login keeps its auth token and success URL in the session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addEventListener(new JiveContextListener());
        context.addServlet(ServletDispatcher.class, "*.action");
        context.addServlet(ViewServlet.class, "/view");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
        // Walt, user 80, logs in with password "secret" in the tests below.
        TestDb.addUser(80, "walt", "Walt", "secret");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static HttpClient newBrowser() {
        // The cookie manager keeps the session cookie, so later requests from the same browser
        // share one session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static String get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String post(HttpClient browser, String path, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void aUserLogsInAndOut() throws Exception {
        HttpClient browser = newBrowser();
        // The login form stores a local successURL in the session, as the sessionSuccessURL line
        // shows.
        String form = get(browser, "login.action?successURL=/home");
        assertTrue(form, form.contains("page=input"));
        assertTrue(form.contains("sessionSuccessURL=/home"));

        // After a good login the session holds an auth token for user 80, and the success URL is
        // moved to a request attribute.
        String page = post(browser, "dologin.action", "username=walt&password=secret");
        assertTrue(page, page.contains("page=success"));
        assertTrue(page.contains("userID=80"));
        assertTrue(page.contains("requestSuccessURL=/home"));

        // Logout removes the auth token, so a later page shows userID=null.
        page = get(browser, "logout.action");
        assertTrue(page, page.contains("page=success"));
        page = get(browser, "echoDefault.action");
        assertTrue(page.contains("userID=null"));
    }

    @Test
    public void wrongOrMissingCredentialsAreRefused() throws Exception {
        HttpClient browser = newBrowser();
        get(browser, "login.action?successURL=http://elsewhere.example.com/");
        // A wrong password gives the error page with that message, and the non-local successURL
        // set just before was not kept in the session.
        String page = post(browser, "dologin.action", "username=walt&password=wrong");
        assertTrue(page, page.contains("page=error"));
        assertTrue(page.contains("Invalid username or password."));
        assertTrue(page.contains("sessionSuccessURL=null"));

        // A password of one space counts as missing and sends the user back to the input page.
        page = post(browser, "dologin.action", "username=walt&password=%20");
        assertTrue(page, page.contains("page=input"));
        assertTrue(page.contains("password"));

        // Any newaccount parameter leads to the newaccount result.
        page = post(browser, "dologin.action", "newaccount=false");
        assertTrue(page, page.contains("page=newaccount"));
        // Cancel with no page to return to ends in fatal; after the request that carries a
        // Referer, the same cancel gives the cancel result.
        page = post(browser, "dologin.action", "doCancel=Cancel");
        assertTrue(page, page.contains("page=fatal"));
        // The page the user came from is where a cancel goes back to.
        browser.send(HttpRequest.newBuilder(URI.create(base + "loginFrom.action"))
                .header("Referer", base + "home").build(), HttpResponse.BodyHandlers.ofString());
        page = post(browser, "dologin.action", "doCancel=Cancel");
        assertTrue(page, page.contains("page=cancel"));

        // Logged in, but with no local page to go to.
        page = post(browser, "dologin.action", "username=walt&password=secret");
        // Login succeeds and the session has user 80, but with no local success URL the result is
        // fatal.
        assertTrue(page, page.contains("page=fatal"));
        assertTrue(page.contains("userID=80"));
    }

    @Test
    public void parametersAreTrimmedAndValidatedOnlyWhereAllowed() throws Exception {
        HttpClient browser = newBrowser();
        // Parameters are trimmed: " bob " arrives as "bob".
        assertTrue(get(browser, "echo.action?name=%20bob%20").contains("name=[bob]"));
        // A name of only spaces trims to empty and fails the required check on echo.action.
        String page = get(browser, "echo.action?name=%20%20");
        assertTrue(page, page.contains("page=input"));
        assertTrue(page.contains("A name is required."));
        // echoDefault.action runs doDefault, where the same blank name is not validated.
        assertTrue(get(browser, "echoDefault.action?name=%20").contains("page=success"));
        // A configured "after" runs the action before validating it.
        assertTrue(get(browser, "after.action").contains("page=success"));
    }

    @Test
    public void anObjectLoaderCanStopTheRequest() throws Exception {
        // The counter is read first because other tests in the class also run execute.
        int before = EchoAction.executions;
        // load=error makes loadObjects return "error", so the request stops before execute and the
        // counter stays the same.
        String page = get(newBrowser(), "echo.action?name=x&load=error");
        assertTrue(page, page.contains("page=error"));
        assertEquals(before, EchoAction.executions);
    }

    @Test
    public void tokensGuardAllButTheDefaultMethod() throws Exception {
        HttpClient browser = newBrowser();
        // A post with no token is refused with the invalid result.
        assertTrue(post(browser, "tokenEcho.action", "name=a").contains("page=invalid"));
        // The form page hands out a token.
        String form = get(browser, "tokenEchoDefault.action");
        assertTrue(form, form.contains("page=success"));
        // The token is the text between "token=" and the next newline of the page; 6 is the length
        // of "token=".
        String token = form.substring(form.indexOf("token=") + 6, form.indexOf("\n", form.indexOf("token=")));

        int before = EchoAction.executions;
        // webwork.token.name gives the name of the parameter that carries the token.
        String tokenParams = "name=a&webwork.token.name=webwork.token&webwork.token=" + token;
        assertTrue(post(browser, "tokenEcho.action", tokenParams).contains("page=success"));
        // Posting the same token again is refused, so the counter goes up by exactly one.
        post(browser, "tokenEcho.action", tokenParams);
        assertEquals(before + 1, EchoAction.executions);
    }

    /**
     * The views: what a page would show of the action and the session.
     */
    public static class ViewServlet extends HttpServlet {
        /**
         * Builds the plain text page that the tests read line by line.
         */
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws IOException
        {
            // The dispatcher leaves the action's value stack in this request attribute, which
            // gives the name and the errors.
            OgnlValueStack stack = (OgnlValueStack)request.getAttribute("webwork.valueStack");
            StringBuffer page = new StringBuffer();
            page.append("page=").append(request.getParameter("page")).append('\n');
            page.append("name=[").append(stack.findValue("name")).append("]\n");
            page.append("errors=").append(stack.findValue("fieldErrors")).append('\n');
            page.append("actionErrors=").append(stack.findValue("actionErrors")).append('\n');
            // The auth token is read from the session under "jive.authToken"; with no token the
            // line prints null.
            Object token = request.getSession().getAttribute("jive.authToken");
            page.append("userID=").append(token == null ? null
                    : String.valueOf(((com.cytaza.base.AuthToken)token).getUserID())).append('\n');
            page.append("sessionSuccessURL=")
                    .append(request.getSession().getAttribute(LoginAction.LOGIN_SUCCESS_URL)).append('\n');
            page.append("requestSuccessURL=")
                    .append(request.getAttribute(LoginAction.LOGIN_SUCCESS_URL)).append('\n');
            // setToken creates a new token and keeps it in the session, and printing it lets the
            // token test post it back.
            page.append("token=").append(TokenHelper.setToken(request)).append('\n');
            response.getWriter().write(page.toString());
        }
    }
}
