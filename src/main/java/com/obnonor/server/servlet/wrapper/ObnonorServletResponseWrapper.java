/*
 * Wraps an HTTP response so that the body goes out as one multipart stream, with a boundary made
 * fresh for each response. Headers, content type and content length set by downstream code are not
 * sent as HTTP headers: they become headers of the current part in the
 * MultipartServletOutputStreamWrapper. Status codes and messages are recorded locally and also
 * passed to the wrapped response. DOM absorption setup and exception forwarding are handed to the
 * stream wrapper, and the session and push flags are plain state for callers to set and read.
 */
package com.obnonor.server.servlet.wrapper;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.servlet.util.DefaultHttpMessages;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.DocumentRegistry;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ObnonorServletResponseWrapper extends HttpServletResponseWrapper
                                           implements EncodingConstants {
    private static final String BOUNDARY_PREFIX = "++++++++++++++++";
    /**
     * The pattern comes from configuration, with a multipart/mixed default, and its {0} is filled
     * with the boundary in the constructor.
     */
    private static final MessageFormat CONTENT_TYPE_HEADER = new MessageFormat(Configuration.getString("/server/response-content-type-format", "multipart/mixed; boundary={0}; charset=UTF-8"));
    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT"); 
    /**
     * One shared static formatter, so every use below is synchronized on it because
     * SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat RFC822_SECTION_5_1 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
    private static Log s_logger = LogFactory.getLog("ObnonorServletResponseWrapper");
    static {
        // A failure here is only logged, and the formatter keeps the JVM's default zone.
        try {
            RFC822_SECTION_5_1.setTimeZone(GMT_ZONE);
        }
        catch (Throwable t) {
            s_logger.exception(t);
        }
    }
    private ServletResponse                  _underlyingResponse = null;
    private MultipartServletOutputStreamWrapper _outputStreamWrapper = null;
    private PrintWriter                      _outputStreamWriter = null;
    private String                           _boundary = null;
    private int                              _statusCode = HttpServletResponse.SC_OK;
    private String                           _statusMessage = "OK";
    private boolean                          _isThisResponseAPushConnection = false;
    private boolean                          _isSessionTimedOut = false;
    private boolean                          _isSessionRejected = false;
    private boolean                          _isClientSideInvalidation = false;
    public ObnonorServletResponseWrapper(HttpServletResponse response, HttpServletRequest request) {
        super(response);
        // The boundary is sixteen plus signs followed by a generated id, which keeps it unlikely
        // to occur inside a part body.
        _boundary = new StringBuffer().append(BOUNDARY_PREFIX).append(UidProvider.createId()).toString();
        _underlyingResponse = response;
        String contentType = CONTENT_TYPE_HEADER.format(new String[] { _boundary });
        // A client that declares it can't interpret a multipart/mixed stream
        // gets a text/plain reply instead.
        String acceptForMultiparts = request.getHeader("X-Accept-Multipart");
        // Only the exact header value "false" switches to text/plain, and the boundary is still
        // used in the body.
        if ("false".equals(acceptForMultiparts)) {
            contentType = "text/plain; charset=UTF-8";
        }
        // This goes to the underlying response directly, because this class's own setContentType
        // only sets a header on the current part.
        _underlyingResponse.setContentType(contentType);
        try {
            // On IOException the error is only logged, and both stream fields stay null.
            _outputStreamWrapper = MultipartServletOutputStreamWrapperFactory.getWrapper(response.getOutputStream(), _boundary);
            // all our output is utf-8-encoded
            OutputStreamWriter osWriter = new OutputStreamWriter(_outputStreamWrapper, "UTF-8");
            // Output written through this writer is encoded as UTF-8 and passes through the
            // multipart wrapper, so it gets the same boundaries and part headers.
            _outputStreamWriter = new PrintWriter(osWriter);
        } catch (IOException e) {
            s_logger.exception(e);
        }
    }
    
    public void flushBuffer() throws IOException {
        // The writer is flushed first so that characters still held in its encoder reach the
        // stream wrapper before that wrapper is flushed.
        _outputStreamWriter.flush();
        _outputStreamWrapper.flush();
    }
    public int getBufferSize() {
        return _outputStreamWrapper.getBufferSize();
    }
    public ServletOutputStream getOutputStream() {
        return _outputStreamWrapper;
    }
    public PrintWriter getWriter() {
        return _outputStreamWriter;
    }
    public void reset() {
        // Only the stream wrapper is reset, and the underlying response is not touched.
        _outputStreamWrapper.reset();
    }
    public void resetBuffer() {
        _outputStreamWrapper.resetBuffer();
    }
    public void addDateHeader(String name, long value) {
        synchronized (RFC822_SECTION_5_1) {
            addHeader(name, RFC822_SECTION_5_1.format(new Date(value)));
        }
    }
    /**
     * Adds a value to the current part's header and keeps any earlier values. If that part's
     * headers are already written, the WrapperException is logged and the value is dropped.
     */
    public void addHeader(String name, String value) {
        try {
            _outputStreamWrapper.addHeaderForPart(name, value);
        } catch (WrapperException e) {
            s_logger.exception(e);
        }
    }
    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }
    public void setDateHeader(String name, long value) {
        synchronized (RFC822_SECTION_5_1) {
            setHeader(name, RFC822_SECTION_5_1.format(new Date(value)));
        }
    }
    /**
     * Replaces all earlier values of this part header, with the same logging on a
     * WrapperException.
     */
    public void setHeader(String name, String value) {
        try {
            _outputStreamWrapper.setHeaderForPart(name, value);
        } catch (WrapperException e) {
            s_logger.exception(e);
        }
    }
    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }
    public ServletResponse getResponse() {
        return _underlyingResponse;
    }
    public void setContentLength(int value) {
        // Sets the length of the current part as a part header, not the Content-Length of the
        // whole HTTP response.
        setHeader("Content-Length", String.valueOf(value));
    }
    public void setContentLengthLong(long value) {
        setHeader("Content-Length", String.valueOf(value));
    }
    public void setContentType(String value) {
        setHeader("Content-Type", value);
    }
    /**
     * Super is not called, so setStatus and sendError still reach the response given to the
     * constructor. Only getResponse sees the new one.
     */
    public void setResponse(ServletResponse response) {
        _underlyingResponse = response;
    }
    public void setStatus(int statusCode, String message) {
        // Stored so that getStatusCode and getStatusMessage can report the status, because the
        // wrapped response does not expose it here.
        _statusCode = statusCode;
        _statusMessage = message;
        super.setStatus(statusCode, message);
    }
    public void setStatus(int statusCode) {
        _statusCode = statusCode;
        // The message is looked up from the code rather than given by the caller.
        _statusMessage = DefaultHttpMessages.getMessage(statusCode);
        super.setStatus(statusCode);
    }
    public void sendError(int statusCode) throws IOException {
        _statusCode = statusCode;
        _statusMessage = DefaultHttpMessages.getMessage(statusCode);
        super.sendError(statusCode);
    }
    public void sendError(int statusCode, String message) throws IOException {
        _statusCode = statusCode;
        _statusMessage = message;
        super.sendError(statusCode, message);
    }
    public void setUpDomAbsorption(DocumentRegistry registry, String docPrefix, long timeout) throws IOException {
        // Absorption is attached to the current part only. The stream wrapper ends it at its next
        // writeBoundary.
        _outputStreamWrapper.setUpDomAbsorptionForCurrentPart(registry, docPrefix, timeout);
    }
    public void setUpXincludeDomAbsorption(DocumentRegistry registry, String docPrefix, String xincludeId, long timeout) throws IOException {
        _outputStreamWrapper.setUpXincludeDomAbsorptionForCurrentPart(registry, docPrefix, xincludeId, timeout);
    }
    public void propogateExceptionToDomAbsorber(IOException e) {
        _outputStreamWrapper.propogateExceptionToDomAbsorber(e);
    }
    public int getStatusCode() {
        return _statusCode;
    }
    public String getStatusMessage() {
        return _statusMessage;
    }
    /**
     * None of these flags is read elsewhere in this class; they are kept for callers.
     */
    public void setIsThisResponseAPushConnection(boolean isPush) {
        _isThisResponseAPushConnection = isPush;
    }
    public boolean isThisResponseAPushConnection() {
        return _isThisResponseAPushConnection;
    }
    public void setIsSessionTimedOut(boolean isTimeout) {
        _isSessionTimedOut = isTimeout;
    }
    public boolean isSessionTimedOut() {
        return _isSessionTimedOut;
    }
    public void setIsSessionRejected(boolean isRejected) {
        _isSessionRejected = isRejected;
    }
    public boolean isSessionRejected() {
        return _isSessionRejected;
    }
    public void setIsClientSideInvalidation(boolean val) {
        _isClientSideInvalidation = val;
    }
    public boolean isClientSideInvalidation() {
        return _isClientSideInvalidation;
    }
}
