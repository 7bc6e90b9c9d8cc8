/*
 * Serves a run.obnonor download: the request goes to a fixed JSP through a wrapped response, then
 * the output read back from the wrapper is written to the real response as an attachment.
 */
package com.obnonor.server.jnlp.replacement;

import com.obnonor.server.jnlp.JnlpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RunObnonorServlet extends JnlpServlet {

    private static final long serialVersionUID = -7146432661399803326L;

    /**
     * Initializes the servlet.
     */
    public void init() throws ServletException {

    }

    /**
     * Process GET - method
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);

    }

    /**
     * Process POST-method
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // Forwarding into the wrapper instead of resp lets the JSP output be collected before any
        // headers are set on the real response.
        WrapperResponse wrapperResponse = new WrapperResponse(resp);

        // dispatch
        req
                .getRequestDispatcher("/Obnonor/jsp/getdown/runObnonor.jsp")
                .forward(req, wrapperResponse);

        String html = wrapperResponse.getContent();

        // headers must be set before the writer is obtained and output is written
        resp.setContentType("application/obnonor;charset=UTF-8");
        // attachment asks the browser to save the body under this file name.
        resp.setHeader("Content-Disposition", "attachment;filename=run.obnonor");

        resp.getWriter().print(html);

    }

} // end of class
