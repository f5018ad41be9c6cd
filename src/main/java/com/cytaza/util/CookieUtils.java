package com.cytaza.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie helpers.
 */
public class CookieUtils {

    /**
     * 60 × 60 × 24 × 30 = 2,592,000 seconds, thirty days.
     */
    private static final int MAX_AGE = 60 * 60 * 24 * 30;

    private CookieUtils() {
    }

    /**
     * Returns the request's cookie with the given name, or null.
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // A request with no cookies gives a null array, not an empty one.
        if (cookies == null || name == null) {
            return null;
        }
        for (int i = 0; i < cookies.length; i++) {
            // The first match wins when the name appears more than once.
            if (name.equals(cookies[i].getName())) {
                return cookies[i];
            }
        }
        return null;
    }

    /**
     * Sets a cookie for the whole site that lasts thirty days.
     */
    public static void setCookie(HttpServletRequest request, HttpServletResponse response,
            String name, String value)
    {
        Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(MAX_AGE);
        // Path "/" sends the cookie with every request to the site.
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * Tells the browser to drop the cookie.
     */
    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response,
            String name)
    {
        Cookie cookie = new Cookie(name, "");
        // Max age 0 drops it; the path must match the one it was set with ("/") or the browser
        // keeps the original.
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
