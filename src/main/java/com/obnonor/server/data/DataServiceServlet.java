/*
 * Loads the data service configuration from an XML resource in the web application at startup and
 * hands it, with the servlet config, to the internal data service manager looked up through
 * ServiceManager. Every later request is passed to that manager together with the session found
 * for it, and shutdown is delegated as well, so init must succeed before any request can be
 * served.
 */
package com.obnonor.server.data;

import com.obnonor.server.data.exceptions.DataServiceException;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.xml.Document;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataServiceServlet 
	extends HttpServlet
{
	private static final String CONFIG_FILE = "/WEB-INF/dataservice/obnonor-data.xml";
	

	DataServiceManagerInternal _dataServiceManager = null;
	
	public void init( ServletConfig config ) 
	throws ServletException
	{
        _dataServiceManager = (DataServiceManagerInternal)
        	ServiceManager.getServiceByInterface(DataServiceManagerInternal.class);
        
		Parser parser = ParserFactory.getParser();
		Document configDoc = null;

		InputStream is = config.getServletContext().getResourceAsStream(CONFIG_FILE);
        try
        {
			try
			{
            	configDoc = parser.parseXml(new InputStreamReader(is, "UTF-8"));
			}
			catch (ParserException e)
			{
				// Parse failures and a missing UTF-8 charset are both wrapped with the config
				// path, so the error names the file that could not be read.
				throw new DataServiceException(DataServiceException.MSG_ERROR_PARSING_CONFIG, CONFIG_FILE, e);
			}	
			catch (UnsupportedEncodingException encE)
			{
				throw new DataServiceException(DataServiceException.MSG_ERROR_PARSING_CONFIG, CONFIG_FILE, encE);
			}

			_dataServiceManager.init(configDoc, config);
        }
        catch( DataServiceException dsE )
        {
        	// Converting to ServletException makes the container treat the servlet as failed to
        	// start.
        	throw new ServletException(dsE);
        }
		// Runs only after the manager initialised without error, so a failed start never stores
		// the config.
		super.init(config);
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		// Overriding service() skips HttpServlet's per-method dispatch, so GET, POST and all other
		// methods reach the manager the same way.
		_dataServiceManager.service(req, resp, ServiceManager.getSessionManager().findByRequest(req));
	}

	public void destroy()
	{
		_dataServiceManager.destroy();
	}
}
