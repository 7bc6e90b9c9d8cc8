package com.obnonor.server.servlet.wrapper;

import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * This class represents a multi-part request.  The *boundaries and headers* of each part
 * are read in and parsed by this class, and each time a new input stream is requested an
 * input stream bounded to the next part becomes available.
 *
 */
public class MultipartRequestReader {
    private static Log s_log = LogFactory.getLog("MultipartRequestReader");

    //this is where the data comes from
    private ServletInputStream _sourceInputStream = null;
    /**
     * This holds only the headers of the part read last, because it is cleared at the start of
     * every readNextBoundaryAndHeaders. Keys are case-sensitive as sent, and repeated headers keep
     * their values in arrival order.
     */
    private HashMap _headers = new HashMap();
    
    //boundary stuff
    private String _boundary = null;
    private String _endingBoundary = null;
    
    //error string. 
    private String _lastPartFailureMessage = "";
    
    /////// CONSTRUCTOR ////////////////////////////////////////////////////////

    /**
     * Constructs the reader, throws an exception if the boundary is 
     * unspecified, creates the boundary and the ending boundary.
     *
     * @param request the servlet request that contains the contentType 
     * header (with a boundary parameter) and the input stream the multipart
     * data is read from.
     *
     * @throws MalformedRequestException occurs if there isn't a valid boundary
     */
    public MultipartRequestReader(HttpServletRequest request) throws IOException, MalformedRequestException {
        _sourceInputStream = request.getInputStream();

        if (request.getContentType() == null) {
            //this is not a multi-part request...
            throw new MalformedRequestException("badRequestNoContentTypeHeader");
        }
        //parse the boundary from the request's content-type header
        String boundary =  getBoundaryFromContentType(request.getContentType());
        if (boundary == null) {
            throw new MalformedRequestException("badRequestNoBoundaryDefined");
        }

        //now that we have the boundary, we can construct our two delimiters
        _boundary = new StringBuffer().append("--").append(boundary).toString();
        // For example, boundary=abc gives "--abc" between parts and "--abc--" after the last part.
        _endingBoundary = new StringBuffer().append("--").append(boundary).append("--").toString();
    }

    /**
     * When getStreamForNextPart returns null, this can show why... otherwise "" is returned
     * 
     * @return the message.
     */
    public String getLastFailureMessage() {
        return _lastPartFailureMessage;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /** Reads the next boundary and the part's headers, and returns a stream bounded
     * by the part's Content-Length.
     * 
     * @return a BoundedServletInputStream for the Next part of the data, or null if
     * it can't be retrieved.
     */
    public BoundedServletInputStream getStreamForNextPart() {
        try {

            //create the bounded stream
            if (!readNextBoundaryAndHeaders()) {
                _lastPartFailureMessage = "Multi-part request header, next part can't be retrieved, " + 
                                                                  "the next boundary could not be read.\n\t Expected boundary: " + _boundary;
                return null; 
            }
            
            // The lookup uses the exact name because the HashMap keys are case-sensitive.
            Vector v = getHeaderValues("Content-Length");
            if (v == null) {
                _lastPartFailureMessage = "Multi-part request header, next part can't be retrieved, " + 
                                                                  "the part's Content-Length header was unavailable.";
                return null;  
            }
            
            // Only the first value counts when the header repeats. A value beyond int range also
            // ends in NumberFormatException.
            String contentLength = (String) v.firstElement();
            int cl = Integer.parseInt(contentLength);
            return new BoundedServletInputStream(_sourceInputStream, cl);

        } catch (NumberFormatException e) {
            s_log.exception(e);
            _lastPartFailureMessage = "Multi-part request header, next part can't be retrieved, " + 
                                                              "the part's Content-Length header is not a number: " + e.getMessage();
            return null;
        } catch (IOException e) {
            s_log.exception(e);
            _lastPartFailureMessage = "Multi-part request header, next part can't be retrieved: " + e;
            return null;
        }
    }

    ////////// HEADERS /////////////////////////////////////////////////////////

    public Iterator headerNameIterator() {
        return _headers.keySet().iterator();
    }

    /**
     * Returns the values of a header of the current part.
     *
     * @param name the header name
     *
     * @return the header values, or null if the header is not present
     */
    public Vector getHeaderValues(String name) {
        return (Vector)_headers.get(name);
    }




    ///////////////////////////////////////////////////////////////////////////
    private boolean readNextBoundaryAndHeaders() throws IOException {

        //put ourselves in a load state
        _headers.clear();

        byte[] buf = ByteBufferPool.checkout(16384);
        try {
            //move down to the next boundary and parse the header items
            int read = 0;
            // Lines before the boundary are skipped, and each line is trimmed so a trailing CRLF
            // or spaces don't prevent a match. If the data runs out here, read is left at -1, and
            // the header loop below passes it straight on to return false.
            while ((read = _sourceInputStream.readLine(buf, 0, buf.length)) != -1) {
                String temp = new String(buf, 0, read).trim();
                if (temp.equals(_boundary)) {
                    break; // we found THE BOUNDARY
                } else if (temp.equals(_endingBoundary)) {
                    return false;
                }
            }

            //read in the part's headers up to the blank line
            while ((read = _sourceInputStream.readLine(buf, 0, buf.length)) > 0) {
                String line = new String(buf, 0, read).trim();
                if (line.length() == 0) {
                    break;
                }
                parseHeader(line);
            }
            // -1 means the stream ended before the blank line, so there is no body to bound.
            if (read == -1) {
                //hit the ending of the stream-- this is not good because we haven't read
                //the value of the part
                return false;
            } else {
                //found headers for buffer
                return true;
            }
        } finally {
            ByteBufferPool.checkin(buf);
        }
    }

    private void parseHeader(String line) {
        StringTokenizer toker = new StringTokenizer(line, ":");
        // The name is everything before the first colon and is not trimmed. For example,
        // "Content-Length: 12" yields the name "Content-Length" and the value "12".
        String name = toker.nextToken();
        // the rest of the line after the first colon, colons and all; none: empty
        String value = toker.hasMoreTokens() ? toker.nextToken("").substring(1).trim() : "";
        Vector v = (Vector)_headers.get(name);
        if (v == null) {
            v = new Vector();
        }
        v.add(value);
        _headers.put(name, v);
    }
    
    private String getBoundaryFromContentType(String contentType) {
        // For example, 'multipart/mixed; boundary="xyz"; x=1' gives xyz. The value runs to the
        // next semicolon, is trimmed, and loses one pair of surrounding quotes.
        int boundaryEqualsIndex = contentType.indexOf("boundary=");
        if (boundaryEqualsIndex == -1) {
            return null;
        }
        int beginIndex = boundaryEqualsIndex + "boundary=".length();
        int endingIndex = contentType.indexOf(";", beginIndex);
        if (endingIndex == -1) {
            endingIndex = contentType.length();
        }
        String boundary = contentType.substring(beginIndex, endingIndex);
        boundary = boundary.trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        return boundary;
    }
}
