package com.cytaza.base.stats;

import com.cytaza.util.CookieUtils;
import com.cytaza.util.StringUtils;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Class that defines the context of client web hit. You can use the class to grab the ServletRequest
 * and ServletResponse objects for user statistics purposes.
 */
public class WebContext {

    /**
     * Session key to save
     */
    public static final String VISITOR_SESSION_KEY = "jive.stats.vid";

    /**
     * Persistent cookie key to save
     */
    public static final String VISITOR_COOKIE_KEY = "jive.vid";
    
    private HttpServletRequest request;
    private HttpServletResponse response;
    
    /**
     * The lazily defined visitor ID.
     */
    private String visitorID;
    
    // number of random string characters
    private static int RANDOM_STRING_LENGTH = 16;
    
    /**
     * The casts throw ClassCastException unless the request and response are HTTP ones.
     */
    public WebContext(ServletRequest request, ServletResponse response) {
        this.request = (HttpServletRequest)request;
        this.response = (HttpServletResponse)response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
    
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Returns the ID of this visitor.
     *
     * @return the ID of this visitor.
     */
    public String getVisitorID() {
        // Resolution order is session attribute, then cookie, then a newly created ID. The result
        // is cached for the life of this object.
        if (visitorID == null) {
            HttpSession session = request.getSession();
        
            // Check the session
            String sessionValue = (String)session.getAttribute(VISITOR_SESSION_KEY);
            if (sessionValue != null && isValidVisitorID(sessionValue)) {
                visitorID = sessionValue;
            }
            // Otherwise, check if there is a cookie
            else {
                // A valid cookie ID is not copied back into the session, so each request in that
                // session reads the cookie again.
                Cookie cookie = CookieUtils.getCookie(request, VISITOR_COOKIE_KEY);
                if (cookie != null) {
                    String cookieValue = cookie.getValue();
                    if (isValidVisitorID(cookieValue)) {
                        visitorID = cookieValue;
                    }
                }
                
                // If id is still undefined, create new visitor ID
                if (visitorID == null) {
                    // Only a newly created ID is written to both the session and the cookie.
                    visitorID = createVisitorID(request);
                    // Save visitor ID in session and persistent cookie
                    session.setAttribute(VISITOR_SESSION_KEY, visitorID);
                    CookieUtils.setCookie(request, response, VISITOR_COOKIE_KEY, visitorID);
                }
            }
        }
        return visitorID;
    }
    
    public ReadStatSession getReadStatSession() {
        // Returns null when nothing is stored under this session key.
        return (ReadStatSession)request.getSession().getAttribute("jive.stats.ReadStatSession");
    }

    /**
     * Returns a new random visitor ID.
     *
     * @param request the servlet request
     * @return the new visitorID
     */
    public static String createVisitorID(HttpServletRequest request) {
        // Create a random string
        return StringUtils.randomString(RANDOM_STRING_LENGTH);
    }

    /**
     * Returns true if the supplied visitorID is a valid one.
     *
     * @param id a visitorID
     * @return true if the visitor ID is a valid format; false otherwise.
     */
    public static boolean isValidVisitorID(String id) {
        if (id == null) { return false; }
        if ("".equals(id)) { return false; }
        // A check on length only: any string whose trimmed length is 16 passes, whatever its
        // characters are.
        return id.trim().length() == RANDOM_STRING_LENGTH;
    }
}
