/*
 * Handles a redirect request: the target URL and session id arrive as parameters whose names
 * contain "nexweb-param-", and all other parameters are re-encoded into the query string of the
 * redirect. The redirect happens only when the target is relative or on this host, a sid was given
 * and the request names a session. Otherwise nothing is written to the response. The tracking
 * cookie name comes from client.xml, with JSESSIONID as the default.
 */
package com.obnonor.server.session;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.util.UrlUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Redirection {
		    public static  void redirctionUrl(HttpServletRequest req,
	            HttpServletResponse res){

		       
		        String sessionTrackingCookieName = String.valueOf(Configuration.getStringFromConfig("/client-app/session-tracking-cookie-name",
		        "client.xml", "JSESSIONID"));

		        String userUrl = req.getParameter("nexweb-param-user-url");
		        
		       String sid = req.getParameter("nexweb-param-sid");
		        Enumeration allParameters = req.getParameterNames();
		        StringBuffer parameterUrl = new StringBuffer();
		        // Counts the parameters copied so far, so that "&" goes before every one but the
		        // first.
		        int count = 0;
		        if (allParameters != null) {
		            while (allParameters.hasMoreElements()) {
		                Object obj = allParameters.nextElement();
		                // Uses indexOf, so any name containing the prefix anywhere is dropped, not
		                // only names that start with it.
		                if (obj.toString().indexOf("nexweb-param-")>-1) continue;
		                count++;

		                // every value of the parameter, each encoded
		                String[] values = req.getParameterValues(obj.toString());
		                // Each value repeats the encoded name; for a=1 and b with values 2 and 3
		                // the query becomes "a=1&b=2&b=3".
		                String paraString = UrlUtils.encode(obj.toString()) + "=" + UrlUtils.encode(values[0]); 
		                for (int i = 1; i < values.length; i++) {
		                    paraString += "&" + UrlUtils.encode(obj.toString()) + "=" + UrlUtils.encode(values[i]);
		                }
		                if (count > 1) {

		                    parameterUrl.append("&" +paraString ); 
		                } else {

		                    parameterUrl.append( paraString); 
		                }
		            }
		        }
		        
		        if ((userUrl != null && userUrl.length() > 0 && isOnThisServer(req, userUrl)) && (sid != null&&sid.length()>0)
		                && req.getRequestedSessionId() != null) {
	            String sessionId = null;

	            // if session ID came from a cookie
	            if (req.isRequestedSessionIdFromCookie()) {
	                // a cookie is only added when no tracking cookie
	                // already carries the requested sid
	                Cookie[] cookies = req.getCookies();
	                // Takes the id from the sid parameter, not the container's requested session
	                // id.
	                sessionId = req.getParameter("nexweb-param-sid");
	                // only the id of a live session of this server is handed on
	                SessionManager sessionManager = (SessionManager) ServiceManager.getServiceByInterface(SessionManager.class);
	                // The id is dropped when no SessionManager service exists or it has no session
	                // with this id.
	                if (sessionManager == null || sessionManager.findById(sessionId) == null) {
	                    sessionId = null;
	                }
	                // If a tracking cookie with this exact value is already present, no new cookie
	                // is added.
	                for (int i = 0; i < cookies.length; i++) {
	                    Cookie cookie = cookies[i];
	                    if (cookie.getName().equals
	                            (sessionTrackingCookieName) && cookie.getValue().equals(sessionId)) {
	                        sessionId = null;
	                        break;
	                    }
	                }
	            } else { // we _did_ get the ID from the URL.
	                // A URL-borne id is passed on only when the container reports it valid.
	                sessionId = req.isRequestedSessionIdValid() ? req.getRequestedSessionId() : null;
	            }
	                                           
	            if (sessionId != null) {
	                Cookie c = new Cookie(sessionTrackingCookieName,
	                        sessionId);
	                String configuredContextPath = 
	                    Configuration.getStringFromConfig
	                    ("/client-app/launch-configuration/context-path-override",
	                            "client.xml", "").trim();
	                
	                // A non-blank context-path-override from client.xml takes precedence over the
	                // request's context path.
	                if (configuredContextPath.length() > 0)
	                    c.setPath(configuredContextPath);
	                else 
	                    c.setPath(req.getContextPath().length() > 0 ? req.getContextPath() : "/"); // the root context's path is "/"

	                res.addCookie(c);      
	            }
	            try {
		            // "?" is appended only when at least one parameter was kept.
		            if (parameterUrl.length()>0)
		            res.sendRedirect(userUrl + "?" + parameterUrl);
		            else
				res.sendRedirect(userUrl);
			} catch (IOException e) {
				// An IOException is printed and not rethrown, so the caller sees a normal return.
				e.printStackTrace();
			}
		        }
	    
	    } 

	    /**
	     * True for a relative URL, or one whose host is the server the request reached.
	     */
	    private static boolean isOnThisServer(HttpServletRequest req, String url) {
	        try {
	            URI uri = new URI(url);
	            if (uri.getHost() == null) {
	                // A URL with no host counts as local only if it also has no scheme and does
	                // not start with "//"; "/app/page" gives true.
	                return uri.getScheme() == null && !url.startsWith("//");
	            }
	            // Compared without case, so a URL naming host "Server-A" matches server name
	            // "server-a".
	            return uri.getHost().equalsIgnoreCase(req.getServerName());
	        } catch (URISyntaxException e) {
	            // A URL that does not parse is treated as off-server, which blocks the redirect.
	            return false;
	        }
	    }
}
