package com.obnonor.server.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * CompressedFileServlet
 *
 * This servlet serves up a compressed file instead of its plaintext copy if:
 *
 *		1) the requester accepts gzip encoded responses
 *		2) A compressed version of the file is available
 * It also handles If-Modified-Since headers for the compressed version.
 * Otherwise the request is forwarded to the plain file.
 *
 * FILES
 * 
 * One or both of
 *
 *		filename.txt
 *		filename.txt.gz
 *
 * must always exist.
 *
 *
 * COMPRESSING THE FILE ON THE SERVER SIDE
 *
 * Use 
 *
 *				gzip -c filename.txt > filename.txt.gz
 * 
 * to compress the file
 *
 * The caching behavior shown is with the following statuses:
 *
 *        200 No caching
 *        304 Send nothing
 * </pre>
 */
public class CompressedFileServlet
	extends HttpServlet
	  implements Servlet 
{
    private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    private static final String IF_MODIFIED_SINCE_HEADER = "If-Modified-Since";
	private static final String LAST_MODIFIED_HEADER = "Last-Modified";
    private static final String ACCEPT_ENCODING_HEADER = "accept-encoding";
    private static final String GZIP_CONTENT_ENCODING = "gzip";
    private static final String GZIP_FILE_EXTENSION = ".gz";

    protected void doGet(
         HttpServletRequest request
      ,  HttpServletResponse response
    )
    throws ServletException, IOException
    {
		String requestedFile = request.getPathInfo();
		if ( requestedFile == null || requestedFile.length() == 0 || isProtectedPath ( requestedFile ) )
		{
			response.sendError ( javax.servlet.http.HttpServletResponse.SC_NOT_FOUND, requestedFile );
			return;
		}
		String acceptEncoding = request.getHeader ( ACCEPT_ENCODING_HEADER );
		// getDateHeader returns -1 when the client sent no If-Modified-Since header.
		long lastModifiedOnClient = request.getDateHeader ( IF_MODIFIED_SINCE_HEADER );

		boolean acceptsGzip = false;

        String mimeType = this.getServletContext().getMimeType(requestedFile);

        // Lower-cased substring match, so any token containing "gzip" counts, in any letter case.
        if ( acceptEncoding != null && acceptEncoding.toLowerCase().indexOf(GZIP_CONTENT_ENCODING) > -1 )
		{
            acceptsGzip = true;
        }
									   
        if ( mimeType != null )
		{
            response.setContentType(mimeType);
        }

        InputStream resourceStream = null;
		
        // For example "/docs/a.txt" becomes "/docs/a.txt.gz". The compressed copy must sit beside
        // the plain file.
        String zippedFile = new StringBuffer().append(requestedFile).append(GZIP_FILE_EXTENSION).toString();
        if ( acceptsGzip )
		{
            URL url = getServletContext().getResource ( zippedFile );
			
            if ( url != null )
			{
                URLConnection urlConnection = url.openConnection ();
                if (urlConnection != null)
				{
                    long lastModified = urlConnection.getLastModified();
					
                    // HTTP dates carry whole seconds, so both sides are truncated before
                    // comparing. For example, 1500 ms and 1999 ms both give 1.
                    if (lastModifiedOnClient != -1 && lastModified / 1000 == lastModifiedOnClient / 1000)
					{
						// Set 304 and return
                        response.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    }
                    resourceStream = urlConnection.getInputStream();

                    if ( resourceStream != null )
					{					 
                       // Content-Encoding is set only once a compressed stream is open, so the
                       // forward below never carries it.
                       response.setHeader ( CONTENT_ENCODING_HEADER, GZIP_CONTENT_ENCODING );									 

                        // URLConnection reports 0 when the time is unknown; the header is then
                        // left out.
                        if (lastModified != 0)
                        {
							 response.setDateHeader ( LAST_MODIFIED_HEADER, lastModified );
                        }
                    }
                }
            }
        }
        if (resourceStream == null) 
		{
           // The plain file is served when the client lacks gzip, no .gz copy exists, or it could
           // not be opened.
           request.getRequestDispatcher ( requestedFile ).forward ( request, response );
		}
		else
		{
			try
			{
        	int databyte = resourceStream.read();
        	while(databyte != -1) 
			{
				if ( databyte != -1 )
				{
            		response.getOutputStream().write(databyte);
				}
            	databyte = resourceStream.read();
        	}
			}
			finally
			{
        	resourceStream.close();
			}

			response.getOutputStream().flush();
			response.getOutputStream().close();
		}

	}

    protected void doPost(
          HttpServletRequest request
        , HttpServletResponse response
     )
     throws ServletException, IOException
     {
        doGet ( request, response );
     }

    /**
     * Returns true if the path leaves the web application root or points
     * into the WEB-INF or META-INF directories.
     */
    private static boolean isProtectedPath ( String path )
    {
        // Backslashes count as separators, so "\WEB-INF\x" is checked the same way as
        // "/WEB-INF/x".
        String[] segments = path.replace ( '\\', '/' ).split ( "/" );
        boolean first = true;
        for ( int i = 0; i < segments.length; i++ )
        {
            String segment = segments[i];
            // Path parameters are dropped, so "WEB-INF;x=1" still matches WEB-INF.
            int semicolon = segment.indexOf ( ';' );
            if ( semicolon > -1 )
            {
                segment = segment.substring ( 0, semicolon );
            }
            // Empty and "." segments are skipped and do not become the first segment, so
            // "//./WEB-INF" is still rejected.
            if ( segment.length() == 0 || segment.equals ( "." ) )
            {
                continue;
            }
            // Any ".." is rejected, even one that would stay inside the root, such as "a/../b".
            if ( segment.equals ( ".." ) )
            {
                return true;
            }
            // Only the first real segment is checked, so "/docs/WEB-INF/x" is allowed.
            if ( first && ( segment.equalsIgnoreCase ( "WEB-INF" ) || segment.equalsIgnoreCase ( "META-INF" ) ) )
            {
                return true;
            }
            first = false;
        }
        return false;
    }

}
