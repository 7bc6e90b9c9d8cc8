package com.obnonor.server.servlet.wrapper;

import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * An output stream that writes each part's headers once, followed by the
 * part's body, with a multipart/mixed style boundary surrounding each body.
 */
public abstract class MultipartServletOutputStreamWrapper extends ServletOutputStream {
    private static final String BOUNDARY_PREFIX               = "\r\n--";
    private static final String ENDING_BOUNDARY_SUFFIX       = "--";
    private static final byte[] CRLF                         = "\r\n".getBytes();
    
    private static final Log s_log = LogFactory.getLog("ObnonorServlet");
    private static Method s_isUiOrDatasetPresentMethod = null;
    /**
     * The registry class is looked up through ObnonorClassLoader by name, so this class loads even
     * when BasicDocumentRegistry is absent. The method found is cached; the lock keeps first
     * callers from racing. On a checked failure it logs and returns null, and because the field
     * stays null the lookup runs again on the next call.
     */
    private synchronized static Method getIsUiOrDatasetPresentMethod()
    {
         if (s_isUiOrDatasetPresentMethod == null)
         { 
            try 
            { 
                ObnonorClassLoader loader = ObnonorClassLoader.getInstance();
                Class registryClass = Class.forName("com.obnonor.server.xml.BasicDocumentRegistry",true,loader);
                s_isUiOrDatasetPresentMethod = registryClass.getDeclaredMethod("areServerDocumentsPresent",null);
            }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) 
            {
                s_log.exception(ResourceDictionary.getMessage("couldNotObtainRegistry",MultipartServletOutputStreamWrapper.class),e);
            }
         }
         return s_isUiOrDatasetPresentMethod;
    }
    private String            _boundary                      = null;
    private HashMap           _headers                       = new HashMap();
    private boolean           _headersWritten                = false;
    private boolean           _leadingBoundaryWritten        = false;
    private XmlAbsorptionOutputStreamSplitter _xmlAbsorptionStream = null;
    public MultipartServletOutputStreamWrapper(String boundary) {
        _boundary = boundary;
    }
    /**
     * Set a header that will be written at the top of the part's body
     * when writeHeadersIfNeeded is called.  Any previous values for the
     * header are replaced.
     * @param name
     * @param value
     * @throws WrapperException if the headers of the current part have already been written.
     */
    public void setHeaderForPart(String name, String value) throws WrapperException {
        if (_headersWritten)
            throw new WrapperException("partHeadersAlreadyCommitted");
        // Replaces any earlier values with a new one-element list.
        Vector v = new Vector(1);
        v.add(value);
        _headers.put(name, v);
    }
    /**
     * Add a header that will be written at the top of the part's body
     * when writeHeadersIfNeeded is called.  If there was no previous header with
     * the given name, this value is set.  If there is a previous header
     * with the same name, it will be preserved, and this value will be added.
     * @param name
     * @param value
     * @throws WrapperException if the headers of the current part have already been written.
     */
    public void addHeaderForPart(String name, String value) throws WrapperException {
        if (_headersWritten)
            throw new WrapperException("partHeadersAlreadyCommitted");
        // A name seen for the first time goes through setHeaderForPart, so the list is created in
        // one place.
        Vector v = (Vector)_headers.get(name);
        if (v == null)
            setHeaderForPart(name, value);
        else
            v.add(value);
    }
    /**
     * A boundary may only follow a part whose headers are written and whose body has fully left
     * the buffer; otherwise the boundary would land inside the body.
     */
    public void writeBoundary() throws IOException, WrapperException {
        byte[] boundaryBytes = new StringBuffer().append(BOUNDARY_PREFIX).append(_boundary).toString().getBytes();
        if (getLengthOfDataInBuffer() > 0)
            throw new WrapperException("cannotWriteBoundaryBeforePreviousBody");
        // just a little sanity checking
        if (!_headersWritten)
            throw new WrapperException("cannotWriteBoundaryBeforePreviousHeaders");
        getActualStream().write(boundaryBytes);
        getActualStream().flush();
        // The part ends once its boundary is out, so its absorption splitter is closed and
        // dropped. Each later part needs its own set-up call to be absorbed.
        if (_xmlAbsorptionStream != null) {
            _xmlAbsorptionStream.close();
            if (XmlAbsorptionOutputStreamSplitter.WAIT_FOR_SERVER_TO_COMPLETE_PROCESSING) {
                try {
                    _xmlAbsorptionStream.waitForAbsorbingInputStreamCompletion();
                }
                catch (InterruptedException intE) {
                    // An interrupt while waiting is only logged; the boundary still counts as
                    // written and the headers are still reset.
                    s_log.exception(intE);
                }
            }
            _xmlAbsorptionStream = null;   
        }
        // Reset headers and headerWritten flag
        _headersWritten = false;
        _headers.clear();
    }
    /**
     * Sets up absorption of the current part's XML content into the
     * document registry, if the content should be absorbed.
     */
    void setUpDomAbsorptionForCurrentPart(DocumentRegistry registry, String docPrefix,long timeout) throws IOException {
        if (shouldAbsorbContent(registry)) {
            if (s_log.isDebug())
                s_log.debug(ResourceDictionary.getMessage("absorbingContent",MultipartServletOutputStreamWrapper.class));
            _xmlAbsorptionStream = new XmlAbsorptionOutputStreamSplitter(registry, getActualStream(), docPrefix, timeout);
        } else {
            if (s_log.isDebug())
                s_log.debug(ResourceDictionary.getMessage("notAbsorbingContent",MultipartServletOutputStreamWrapper.class));
        }
    }
    void setUpXincludeDomAbsorptionForCurrentPart(DocumentRegistry registry, String docPrefix, String xincludeId,long timeout) throws IOException {
        if (shouldAbsorbContent(registry)) {
            _xmlAbsorptionStream = new XmlAbsorptionOutputStreamSplitter(registry, getActualStream(), docPrefix, xincludeId, timeout);
        }
    }
    void propogateExceptionToDomAbsorber(IOException e) {
        if (_xmlAbsorptionStream != null) {
            _xmlAbsorptionStream.propagateException(e);
        }
    }

    protected XmlAbsorptionOutputStreamSplitter getAbsorptionOutputStream() {
        return _xmlAbsorptionStream;
    }
    /**
     * Written at most once per stream, just before the first part's headers; each later part's
     * boundary comes from writeBoundary.
     */
    private void writeLeadingBoundaryIfNeeded() throws IOException {
        if (_leadingBoundaryWritten)
            return;
        _leadingBoundaryWritten = true;
        byte[] boundaryBytes = new StringBuffer().append(BOUNDARY_PREFIX).append(_boundary).toString().getBytes();
        getActualStream().write(boundaryBytes);
    }
    protected void writeEndingBoundary() throws IOException {
        // With boundary "abc" this writes "\r\n--abc--".
        byte[] endingBoundaryBytes = new StringBuffer().append(BOUNDARY_PREFIX).append(_boundary).append(ENDING_BOUNDARY_SUFFIX).toString().getBytes();
        getActualStream().write(endingBoundaryBytes);
        getActualStream().flush();
    }
    /**
     * Write the leading boundary if it hasn't been written yet, then the
     * headers, if they haven't already been written for this part.
     * @throws IOException
     */
    protected void writeHeadersIfNeeded() throws IOException {
        writeLeadingBoundaryIfNeeded();
        if (_headersWritten)
            return;
        // The first CRLF ends the boundary line, and the final CRLF leaves the blank line that
        // separates headers from body. With boundary "abc" and one header Content-Type: text/xml
        // this writes "\r\n--abc\r\nContent-Type: text/xml\r\n\r\n"; with no headers it writes
        // just the two CRLFs.
        getActualStream().write(CRLF);
        if (_headers.size() > 0) {
            // HashMap order decides the order of header names, not the order they were set; values
            // under one name keep the order they were added.
            for (Iterator keys = _headers.keySet().iterator(); keys.hasNext();) {
                String name = (String) keys.next();
                Vector values = (Vector) _headers.get(name);
                for (int i = 0; i < values.size(); i++) {
                    String value = (String) values.get(i);
                    StringBuffer buff = new StringBuffer(name);
                    buff.append(": ").append(value).append("\r\n");
                    getActualStream().write(buff.toString().getBytes());
                }
            }
        }
        getActualStream().write(CRLF);
        getActualStream().flush();
        _headersWritten = true;
    }
    protected void clearHeaders() {
        _headers.clear();
    }
    
    public abstract void reallyClose() throws IOException;
    
    protected abstract ServletOutputStream getActualStream();
    /**
     * writeBoundary requires this to return 0 before a boundary can be written.
     */
    protected abstract int getLengthOfDataInBuffer();
    abstract int getBufferSize();
    abstract void reset();
    abstract void resetBuffer();
    /**
     * Absorption defaults to on: when the registry method can't be found or invoked, the content
     * is absorbed rather than missed. An IllegalArgumentException from invoke, raised when
     * registry is not an instance of the looked-up class, is unchecked and is rethrown.
     */
    private boolean shouldAbsorbContent(DocumentRegistry registry) {
        Method isUiOrDatasetPresentMethod = getIsUiOrDatasetPresentMethod();
        boolean shouldAbsorbContent = false;
        //
        // A reason this method could be null is that the BasicDocumentRegistry
        // does not exist -- which, most of the time, is surely an indication
        // that there is an xml payload to capture (so proceed as normal).
        //
        if (isUiOrDatasetPresentMethod == null)
            shouldAbsorbContent = true;
        try {
            if (!shouldAbsorbContent) {
                if (((Boolean) isUiOrDatasetPresentMethod.invoke(registry, null)).booleanValue()) {
                    shouldAbsorbContent = true;
                }
            }
        }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) {
            //
            // Just in case there was a failure in trying to invoke the
            // method, report the exception and do the absorption anyway
            // so we don't miss anything
            //
            s_log.exception(ResourceDictionary.getMessage("notDeterminedAbsorbing",MultipartServletOutputStreamWrapper.class),e);
            shouldAbsorbContent = true;
        }
        return shouldAbsorbContent;
    }
}
