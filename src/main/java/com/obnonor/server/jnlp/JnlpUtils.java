/*
 * Builds the text fragments a Java Web Start descriptor needs, and their GetDown-style "key =
 * value" counterparts, from one servlet request and an applet parameter source. Each instance
 * wraps one request/response pair. The constructor supplies a default parameter source and sets
 * status 200 before any fragment is built. getServer resolves the server address from the hostName
 * parameter, then the configured host name, then the request URL; getBaseUrl, getParams and the
 * preload-jar methods build on it. setHttpsProtocol affects only getServer calls made after it.
 */
package com.obnonor.server.jnlp;

import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.server.clientmgmt.AppletParameterInterface;
import com.obnonor.server.clientmgmt.AppletParameters;
import com.obnonor.util.Base64;
import com.obnonor.util.UrlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utilities for JNLP
 */
public class JnlpUtils {

    private HttpServletRequest req;
    private HttpServletResponse res;
    /**
     * Stays true until setHttpsProtocol runs; while true, getServer keeps the scheme found in the
     * request URL.
     */
    private boolean httpProtocalDefault = true;

    /**
     * Values for httpProtocol; its initial 0 matches neither, so getServer then starts from
     * req.getScheme().
     */
    private static final int HTTP_PROTOCOL_HTTP = 1;
    private static final int HTTP_PROTOCOL_HTTPS = 2;
    public static final String JNLP_PATH = "jnlpPath";

    private AppletParameterInterface appletParameters =
        null;

    private static final String CLASSLOAD_SERVLET = "ClientClassLoader/";
    /**
     * Jar names that both preload-jar methods skip; List.contains compares with String.equals, so
     * matching is exact and case-sensitive.
     */
    private static final List excludeJars;
    static {
        excludeJars =
            Arrays.asList(new String[] { "detect.jar",
                    "detect.cab", "ObnonorClient.jar", "ObnonorClient.cab",
                    "nfc.jar", "nfc.cab",
                    "detect-UITesting.jar", "ObnonorClient-UITesting.jar",
                    "ObnonorClient-UITesting.cab",
                    "ObnonorClient-Common-Resources.jar",
                    "ObnonorClient-OnDemand.jar", "detect-UITesting.cab"});
    }

    private int httpProtocol = 0;

    /**
     * set if use https protocal
     * @param useHttps
     */
    public void setHttpsProtocol(boolean useHttps) {
        // Forces getServer to rebuild its fallback address with the chosen scheme instead of the
        // one in the request URL.
        if (useHttps) {
            httpProtocol = JnlpUtils.HTTP_PROTOCOL_HTTPS;
        } else {
            httpProtocol = JnlpUtils.HTTP_PROTOCOL_HTTP;
        }
        httpProtocalDefault = false;
    }

    /**
     * constructor
     * 
     * @param req
     * @param res
     * @param appletParameters
     */
    public JnlpUtils(HttpServletRequest req, HttpServletResponse res,
            AppletParameterInterface appletParameters) {
        this.req = req;
        this.res = res;
        this.appletParameters = appletParameters;
        init();
    }

    private void init() {
        // A null source is replaced by a freshly initialized AppletParameters, so later methods
        // call appletParameters without null checks.
        if (appletParameters == null) {
            appletParameters = new AppletParameters();
            appletParameters.init();
        }
        // checkHostName may later replace this status with 503 if the response is not yet
        // committed.
        res.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * constructor
     * 
     * @param req
     * @param res
     */
    public JnlpUtils(HttpServletRequest req, HttpServletResponse res) {
        this(req, res, null);
    }

    /**
     * get cookie
     * 
     * @return cookie segment of tag argument
     */
    public String getCookie() {
        // The raw Cookie header is used, not the parsed cookies: it is URL-encoded, turned into
        // UTF-8 bytes, Base64-encoded and prefixed with OBNONOR_ENCODE=, so the whole header
        // travels as one argument value.
        String cookie = req.getHeader("Cookie");
        req.getCookies();
        String cookieString = "";
        // A missing or empty header yields "", so no -cookie argument is emitted.
        if (cookie != null && cookie.length() != 0) {
            try {
                cookie =
                    "OBNONOR_ENCODE=" + new String(Base64.encode(UrlUtils.encode(cookie)
                            .getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // If this is reached, cookie still holds the unencoded header, and that header is
                // emitted.
                e.printStackTrace();
            }
            // Two argument elements: the -cookie flag, then its encoded value.
            cookieString =
                " <argument>-cookie</argument><argument>" + cookie
                        + "</argument> ";
            return cookieString;
        } else {
            return "";
        }
    }
    /**
     * get cookie
     * 
     * @return cookie segment of tag argument
     */
    public String getCookieForGetDown() {
        String cookie = req.getHeader("Cookie");
        // Parsed cookies are only printed to standard output, by name and path; the emitted value
        // still comes from the raw header.
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                System.out.println("cookie " + (i + 1) + " name="
                        + cookies[i].getName() + " path="
                        + cookies[i].getPath());
            }
        }
        String cookieString = "";
        if (cookie != null && cookie.length() != 0) {
            try {
                cookie =
                    "OBNONOR_ENCODE=" + new String(Base64.encode(UrlUtils.encode(cookie)
                            .getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Same encoding as getCookie, written as two CRLF-terminated apparg lines, flag first.
            cookieString =
                "apparg = -cookie " + "\r\napparg = " + cookie + "\r\n";
            return cookieString;
        } else {
            return "";
        }
    }
    /**
     * get base url
     * 
     * @return base url
     */
    public String getBaseUrl() {
        String baseUrl =
            getServer()
                    + appletParameters.getServerNotionOfContextPath(req) + "/";
        return baseUrl;
    }

    /**
     * get the relative app context
     * 
     * @return
     */
    public String getAppContext() {
        return appletParameters.getServerNotionOfContextPath(req);
    }

    /**
     * checkHostName :to check if it is correct tag value.
     * 
     * @param hostName the host name
     * @return
     */
    private boolean isValid(String hostName) {
        boolean valid = false;
        String domainName =
            hostName.substring(hostName.indexOf("://") + "://".length());
        if (domainName.indexOf("/") <= -1) {
            valid = true;
        }
        return valid;
    }

    private String checkHostName(String hostName) {
        // Null or empty returns null without touching the response.
        if (hostName == null || hostName.length() <= 0) {
            return null;
        }
        // An invalid value sends a 503 error and returns null, and the caller moves on to its next
        // source.
        if (isValid(hostName)) {
            return hostName;
        } else {
            try {
                // once: every later call of getServer() comes here again
                if (!res.isCommitted()) {
                res.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                res.sendError(
                        HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        "invalid host name value, the host name like these: localhost,http:localhost,https:localhost,http:localhost:8080");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * get the server url.
     * 
     * @return server url
     */
    public String getServer() {
        // check host name
        String hostName = req.getParameter("hostName");
        // the parameter may only name this server, as the request reached it
        if (checkHostName(hostName) != null
                && hostName.matches("(https?:(//)?)?" + Pattern.quote(req.getServerName()) + "(:[0-9]+)?")) {
            return hostName;
        }
        // Second source: the host name configured for the context path, validated the same way but
        // not compared with the request's server name.
        hostName = appletParameters.getHostNameOfContextPath();
        if (checkHostName(hostName) != null) {
            return hostName;
        }

        // Last resort: rebuild scheme, host and port from the URL the request arrived on.
        String url = req.getRequestURL().toString();
        String protocol = req.getScheme();
        if (httpProtocol == JnlpUtils.HTTP_PROTOCOL_HTTP) {
            protocol = "http";
        } else if (httpProtocol == JnlpUtils.HTTP_PROTOCOL_HTTPS) {
            protocol = "https";
        }

        String domain = "";
        int index = url.indexOf("://");
        String urlProtocol = url.substring(0, index + 3);
        if (index != -1) {
            domain = url.substring(index + 3);
            index = domain.indexOf("/");
            if (index != -1) {
                domain = domain.substring(0, index);
            }
        }

        String baseUrl = urlProtocol + domain;

        if (!httpProtocalDefault) {
            baseUrl = protocol + "://" + domain;
        }

        return baseUrl;
    }
    /**
     * get platform Version
     * 
     * @return the platform version
     */
    public String getPlatformVersion() {
        String VERSION_MAJOR =
            PropertiesLoader
                    .getProperty("Obnonor.version.major");
        String VERSION_MINOR =
            PropertiesLoader
                    .getProperty("Obnonor.version.minor");
        String VERSION_MAINTENANCE =
            PropertiesLoader
                    .getProperty("Obnonor.version.maintenance");

        String BUILD_NUMBER =
            PropertiesLoader
                    .getProperty("Obnonor.build.number");

        String currentVersion =
            VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_MAINTENANCE + "."
                    + BUILD_NUMBER;

        return currentVersion;
    }

    /**
     * Retrens the formatted Obnonor build version
     * 
     * @return Obnonor version string
     */
    public String getObnonorVersion() {

        String VERSION_MAJOR =
            PropertiesLoader
                    .getProperty("Obnonor.version.major");
        String VERSION_MINOR =
            PropertiesLoader
                    .getProperty("Obnonor.version.minor");
        String VERSION_MAINTENANCE =
            PropertiesLoader
                    .getProperty("Obnonor.version.maintenance");
        String BUILD_NUMBER =
            PropertiesLoader
                    .getProperty("Obnonor.build.number");

        String BUILD_DATE =
            PropertiesLoader
                    .getProperty("Obnonor.build.date");

        // Example with the same numbers: "Obnonor Platform v2.1.0(build 45 " + date + ")", with no
        // space before the parenthesis.
        String OBNONOR_VERSION =
            "Obnonor Platform v" + VERSION_MAJOR + "." + VERSION_MINOR
                    + "." + VERSION_MAINTENANCE + "(build " + BUILD_NUMBER + " "
                    + BUILD_DATE + ")";

        return OBNONOR_VERSION;
    }

    /**
     * get the main class
     * 
     * @return the full main class
     */
    public String getMainClass() {
        return "com.obnonor.client.standalone.StandaloneClient";
    }

    /**
     * get the obnonor standalone client jar
     * 
     * @return the jar
     */
    public String getObnonorStandaloneClientJar() {
        return "ObnonorStandaloneClient.jar";
    }

    /**
     * @return the jar
     */
    public String getObnonorImagesJar() {
        return "ObnonorImages.jar";
    }

    /**
     * retrive the preload jars
     * 
     * @return the preload jars
     */
    public String getPreLoadJars() {

        // /////////////////////////////////////////////////////////
        // get preload jars from client configuration
        // /////////////////////////////////////////////////////////

        // maincode:....ObnonorClient.cab,detect.cab,ObnonorBrowserAPI.cab

        String jarsFromConfiguration =
            appletParameters.getJarsForAppletDef(req);
        // The source returns a comma-separated list. Each name not in excludeJars becomes a jar
        // element whose href is the base URL, then ClientClassLoader/, then the name.
        // "a.jar,detect.cab" yields one element for a.jar. StringTokenizer drops empty tokens but
        // does not trim them, so " detect.cab" with a leading space is not excluded. getBaseUrl is
        // recomputed for each jar.
        StringBuffer jars = new StringBuffer();
        // get each jar and append " <jar href=\""+getBaseUrl()+jar+"\"/> "
        if (jarsFromConfiguration != null
                && jarsFromConfiguration.length() > 0) {
            StringTokenizer tokenizer =
                new StringTokenizer(jarsFromConfiguration, ",");
            while (tokenizer.hasMoreTokens()) {
                String jar = tokenizer.nextToken();
                if (!excludeJars.contains(jar)) {
                    jars.append(" <jar href=\"");
                    jars.append(getBaseUrl());
                    jars.append(CLASSLOAD_SERVLET + jar);
                    jars.append("\"/> ");
                }
            }
        } else {
            // An empty or missing list gives a single space, not an empty string.
            jars.append(" ");
        }
        return jars.toString();
    }
    /**
     * retrive the preload jars
     * for getdown
     * @return the preload jars
     */
    public String getPreLoadJarsForGetDown() {

        // /////////////////////////////////////////////////////////
        // get preload jars from client configuration
        // /////////////////////////////////////////////////////////

        // maincode:....ObnonorClient.cab,detect.cab,ObnonorBrowserAPI.cab

        String jarsFromConfiguration =
            appletParameters.getJarsForAppletDef(req);
        // Same filtering as getPreLoadJars, but each entry is a relative "code =
        // ClientClassLoader/name" line ending in CRLF, with no base URL.
        StringBuffer jars = new StringBuffer();
        // get each jar and append "code = ClientClassLoader/"+jar
        if (jarsFromConfiguration != null
                && jarsFromConfiguration.length() > 0) {
            StringTokenizer tokenizer =
                new StringTokenizer(jarsFromConfiguration, ",");
            while (tokenizer.hasMoreTokens()) {
                String jar = tokenizer.nextToken();
                if (!excludeJars.contains(jar)) {
                    jars.append("code = ");
                    jars.append(CLASSLOAD_SERVLET + jar);
                    jars.append("\r\n");
                }
            }
        } else {
            jars.append(" ");
        }
        return jars.toString();
    }
    /**
     * retrive the parameters
     * 
     * @return the parameters
     */
    public String getParams() {
        // Server and app-context argument pairs come first, then the source's own parameters for
        // this request, appended as returned.
        StringBuffer params = new StringBuffer();

        params
                .append("<argument>-server</argument><argument>" + getServer()
                        + "</argument>")
                .append(
                        "<argument>-appcontext</argument><argument>"
                                + getAppContext() + "</argument>");

        return params.append(appletParameters.getAppletParameters(req))
                .toString();
    }
    /**
     * retrive the parameters
     * for get down
     * @return the parameters
     */
    public String getParamsForGetDown() {
        // The four fixed lines are always present, so the joined text is long enough for the
        // trailing CRLF to be cut.
        List list = new ArrayList(50);
        list.add("apparg = -server");
        list.add("apparg =" + getServer());
        list.add("apparg = -appcontext");
        list.add("apparg =" + getAppContext());
        list.addAll(appletParameters.getAppletParametersForGetDown(req));
        // Each line gets a CRLF, and the last one is removed by the substring below.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {            
            sb.append(list.get(i));
            sb.append("\r\n");
         }
        // remove last "\r\n"
        return  sb.substring(0,sb.length()-2);
       
    }

} // end of class
