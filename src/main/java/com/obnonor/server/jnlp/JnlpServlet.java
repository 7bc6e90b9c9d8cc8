/*
 * Forwards every GET and POST request to a JSP whose path is read once from configuration when the
 * servlet starts, so init must run before any request is handled.
 */
package com.obnonor.server.jnlp;

import com.obnonor.common.util.Configuration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JnlpServlet extends HttpServlet {
    private static final long serialVersionUID = -6653296892794649868L;
    /**
     * Empty until init runs; the trimmed configured value replaces it.
     */
    private String jspPath = "";

    public void init() throws ServletException {
        super.init();
        // load path of backend jsp from configuration file
        jspPath =
            Configuration.getStringFromConfig(
                    "/client-app/launch-configuration/jnlp/jnlp-jsp-path",
                    "client.xml", "/Obnonor/jsp/jws/jnlp.jsp").trim();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET is handled exactly like POST, so both methods reach the same forward.
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // dispatch to the configured jnlp jsp
        req.getRequestDispatcher(jspPath).forward(req, resp);
    }

}
