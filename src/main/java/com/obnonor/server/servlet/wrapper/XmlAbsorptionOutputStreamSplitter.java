package com.obnonor.server.servlet.wrapper;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.protocol.util.ThreadRegistry;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xinclude.XIncludeReader;
import com.obnonor.xml.ApplicationNamespaceHelper;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.EmptyDocumentException;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * This class is responsible for directing and controlling the interaction
 * between the output written by the servlet and the associated XML DOM
 * that makes up the run-time representation of that same stream.
 * <p>
 * The server response output stream is wrapped with an instance of this
 * class.  This allows the output to be pushed out to the client while
 * being simultaneously copied to a location where a server-side DOM copy
 * is built from it.
 * <p>
 * This class uses a multi-threaded approach in which two threads are required
 * for each page which is fed into this object.  The first of these
 * threads is the thread writing the output and the second
 * is the thread used to parse the document in near-real-time so that we may
 * store a DOM version of the output.
 */
public class XmlAbsorptionOutputStreamSplitter 
extends ServletOutputStream implements EncodingConstants
{
	/**
	 * Name of the thread pool class.
	 */
	private static final String THREAD_POOL_CLASS = "com.obnonor.server.resourcepool.threads.ThreadPool";
	
	/**
	 * Name of the syntax shortcut parser listener class.
	 */
	private static final String SYNTAX_SHORTCUT_PARSER_LISTENER_CLASS = "com.obnonor.xml.SyntaxShortcutParserListener";
	
	/**
	 * Name of the method which should be executed on the thread pool to have a 
	 * task performed.
	 */
	private static final String SUBMIT_METHOD = "submit";

    /**
	 * A message used as a log message if the XmlAbsorptionOutputStreamSplitter
	 * class cannot be initialized.
	 */
	private static final String MSG_CLASS_INIT_FAILURE =
		com.obnonor.util.ResourceDictionary.getMessage("classInit",
				XmlAbsorptionOutputStreamSplitter.class); //$NON-NLS-1$

    /**
     * Log message which gets generated if an xinclude element is not found.
     */
    private static final String MSG_XINCLUDE_ELEMENT_NOT_FOUND = "xincludeElementNotFound";
	
	/**
	 * Client stream to which all data is redirected.
	 */
	private ServletOutputStream _clientStream = null;
	
	/**
	 * Server stream which goes to the parsing thread.
	 */
	private PipedOutputStream _serverStream = null;

    /**
     * The input stream which acts as the source of data for the parser.
     * Data written to its counterpart, _serverStream, is read from here.
     */
    private AbsorbingInputStream _parserInputStream = null;
	
	/**
	 * Indicates whether or not the server stream has been disconnected, 
	 * usually due to an error on the server side.
	 */
	private volatile boolean _isServerParseThreadDead = false;

    /**
     * The task which does our parsing and absorption.
     */
    private ServerAbsorber _serverAbsorber = null;

    /**
     * The logging object for this class.
     */
    private static Log s_log = LogFactory.getLog("ServerXmlAbsorber");

    /**
     * The performance meter object for this class.
     */
    private static PerformanceMeter s_perfMeter = PerformanceMeterFactory.getPerformanceMeter("ServerXmlAbsorber");
    
    /**
     * The threadPool submit method reflected so that we can use it.
     */
    private static Method s_threadPoolSubmit = null;

    /**
     * The syntax shortcut listener class gotten via reflection.
     */
    private static Class s_syntaxShortcutListenerClass = null;
    
    /**
     * Indicates that we should wait for the server-side process to complete
     * processing.
     */
    public static final boolean WAIT_FOR_SERVER_TO_COMPLETE_PROCESSING =
            Configuration.getBoolean("/server/output-stream-wrapper/@waitForServerToCompleteProcessing", "obnonor.xml", false);
    
    /* Load the thread pool and syntax shortcut listener classes through the Obnonor class loader */
    static {
    	// Any failure here is only logged, and the fields not yet assigned stay null. The
    	// constructor checks s_threadPoolSubmit and refuses to build a splitter without it.
    	try{
	        Class threadPoolClass = Class.forName(THREAD_POOL_CLASS, true, ObnonorClassLoader.getInstance());
	        // The method is later invoked with a null target, so it has to be a static
	        // submit(Runnable) on the pool class.
	        s_threadPoolSubmit = threadPoolClass.getDeclaredMethod(SUBMIT_METHOD, new Class[]{Runnable.class});
	        s_syntaxShortcutListenerClass = Class.forName(SYNTAX_SHORTCUT_PARSER_LISTENER_CLASS, true, ObnonorClassLoader.getInstance());
    	}catch(Throwable t){    		
    		s_log.exception(MSG_CLASS_INIT_FAILURE,t);
    	}
	}
    
    
    
	/**
	 * Constructor.
	 * 
	 * @param registry the document registry with which we will register the newly created DOM tree.
	 * @param stream the client output stream.
     * @param idPrefix the id prefix that you would like it to use, or null
     *        if you would like it to just pick one.
	 */
	public XmlAbsorptionOutputStreamSplitter(DocumentRegistry registry, ServletOutputStream stream, String idPrefix, long timeout) throws IOException
	{
		this(registry, stream, idPrefix, null, timeout);
	}
	
    /**
     * Blocks the calling thread until the server-side processing is complete.
     */
    public void waitForAbsorbingInputStreamCompletion() throws InterruptedException
    {
    	// The absorber is null only if construction stopped before it was created.
    	if (_serverAbsorber != null)
        {
            _serverAbsorber.waitForCompletion();
        }
    }

	/**
	 * Constructor.
	 * 
	 * @param registry the document registry with which we will register the newly created DOM tree.
	 * @param stream the client output stream.
     * @param idPrefix the id prefix that you would like it to use, or null
     *        if you would like it to just pick one.
     * @param xincludeId the ID of the xinclude element.  If this value is
     *        passed in, the parsed DOM tree is applied in place of the
     *        xinclude element found in the shared documents of the registry.
	 */
	public XmlAbsorptionOutputStreamSplitter(DocumentRegistry registry, ServletOutputStream stream, String idPrefix, String xincludeId, long timeout) throws IOException
	{
		// A failed static initialisation surfaces here as an IOException rather than a null
		// pointer later on.
		if (s_threadPoolSubmit == null)
        {
            throw new IOException(MSG_CLASS_INIT_FAILURE);
        }
        
		_clientStream = stream;
		_serverStream = new PipedOutputStream();
		// The pipe is connected here, before the absorber exists, so the pool thread reads from an
		// already connected stream.
		_parserInputStream = new AbsorbingInputStream(_serverStream, timeout);
        Vector parserListeners = new Vector(1);
        
        try
        {
	        // we register with the thread pool for execution so that we may
            // continue in another thread.
	        if (xincludeId == null)
            {
                // The syntax shortcut listener is used only for whole documents. Xinclude content
                // is parsed with no listeners.
                parserListeners.addElement(s_syntaxShortcutListenerClass.newInstance());
            }
            _serverAbsorber = new ServerAbsorber(this, registry, _parserInputStream, idPrefix, parserListeners, xincludeId);
            // The absorber now runs on a pool thread and reads from the pipe what this stream
            // writes. Reflective failures are rethrown with a flag telling whether an xinclude was
            // requested.
            s_threadPoolSubmit.invoke(null, new Object[]{_serverAbsorber});
        }
        catch (InstantiationException e)
        {
            throw new ServerAbsorptionException("syntaxShortcutListenerInstantiationFailed", String.valueOf(xincludeId != null), e);
        }
        catch (InvocationTargetException e)
        {
            throw new ServerAbsorptionException("threadPoolSubmitFail", String.valueOf(xincludeId != null), e);
        }
        catch (IllegalAccessException e)
        {
            throw new ServerAbsorptionException("threadPoolSubmitFail", String.valueOf(xincludeId != null), e);
        }
	}
	
	/**
	 * Writes to the client stream and to the server stream, as long as the server stream has not been
	 * disconnected.
	 * 
	 * @param b the byte to be written to the stream.
	 * @throws IOException an error occurred while writing.
	 */
	public void write(int b) throws IOException
	{
		// The client is written first, so it gets every byte even if the pipe write below throws.
		_clientStream.write(b);
		// The flag is volatile because the parse thread sets it. Once it is set, data goes only to
		// the client.
		if (!_isServerParseThreadDead)
		{
			_serverStream.write(b);
		}
	}
	
	/**
	 * Writes a specified set of bytes to the client stream and to the server stream, as long as the server stream
	 * has not been disconnected.
	 * 
	 * @param b an array of bytes to be written from.
     * @param offset the offset at which the writing should start.
     * @param length the length of data to be written.
	 * @throws IOException an error occurred while writing.
	 */
	public void write(byte[] b, int offset, int length) throws IOException
	{
		_clientStream.write(b, offset, length);
		if (!_isServerParseThreadDead)
		{
			_serverStream.write(b, offset, length);
		}
	}

	/**
	 * Closes the server stream, as long as it has not been disconnected.
	 * The client stream is left open.
     * 
	 * @throws IOException an error occurred while closing.
	 */
	public void close() throws IOException
	{
		// This is called both by the writing thread and from the absorber's finally block. The
		// client stream is never closed here.
		if (!_isServerParseThreadDead)
		{
			_serverStream.close();
		}
	}
	
	/**
	 * Flushes the client stream and the server stream, as long as the server stream has not been disconnected.
     * 
	 * @throws IOException an error occurred while flushing.
	 */
	public void flush() throws IOException
	{
		_clientStream.flush();
		if (!_isServerParseThreadDead)
		{
			_serverStream.flush();
		}
	}

    /**
     * Forces the provided exception to be thrown from the input stream, and
     * tries to close it in the process.
     */
    public void propagateException(IOException t)
    {
        // Once the parse thread has finished, there is nothing left to interrupt.
        if (_isServerParseThreadDead)
        {
            return;
        }

        _parserInputStream.propagateException(t);
    }
	
	/**
	 * An extended input stream class that allows us to handle stopping
     * the processing a little better.  In particular, it allows another
     * thread to force this pipe to stop reading, so that it can terminate
     * the operation relatively quickly.
	 */
	private static final class AbsorbingInputStream extends PipedInputStream 
	{
        /**
         * Exception to be thrown from reads once processing has been
         * stopped.
         */
	    private IOException _exception = null;

		/**
         * Constructor.
         */
        public AbsorbingInputStream(PipedOutputStream pos, long timeout) throws IOException
        {
            super(pos, timeout);
        }

        /**
         * Overridden read method.  We check before and after reading whether
         * we were stopped and if so we throw the exception that was provided
         * to us.
         */
        public int read(byte[] b, int off, int len) throws IOException
        {
            // Checking after the read as well matters. A read blocked in super.read can be woken
            // when another thread calls propagateException, and the stored exception then replaces
            // whatever that read returned.
            if (_exception != null)
            {
                throw _exception;
            }
            int i = super.read(b, off, len);
            if (_exception != null)
            {
                throw _exception;
            }
            return i;
        }
		
        /**
         * Stores the exception to be thrown by subsequent reads and closes
         * the stream.
         */
        public void propagateException(IOException e)
        {
            // The exception is stored before closing, so a reader woken by the close already sees
            // it.
            _exception = e;
            try
            {
                close();
            }
            catch (IOException ex)
            {
                if (s_log.isDebug())
                {
                    s_log.exception(ex);
                }
            }
        }
	}

    /**
     * The task which does our parsing and absorption.
     */
    private static final class ServerAbsorber implements Runnable
    {
        /**
         * The document registry.
         */
        private DocumentRegistry _registry = null;

        /**
         * The input stream.
         */
        private InputStream _stream = null;

        /**
         * The document prefix that we should use.
         */
        private String _prefix = null;

        /**
         * The xinclude id that we should apply, or null if we
         * don't need to perform xinclude.
         */
        private String _xincludeId = null;

        /**
         * The parser listeners that we should use.
         */
        private Vector _parserListeners = null;

        /**
         * The thread registry object.
         */
        private ThreadRegistry _threadRegistry = ThreadRegistry.getInstance();
        
        /**
         * Back reference to the parent class.
         */
        private XmlAbsorptionOutputStreamSplitter _parent = null;

        /**
         * Indicates whether or not we've completed yet.
         */
        private boolean _completed = false;

        /**
         * Constructor.
         */
        public ServerAbsorber(XmlAbsorptionOutputStreamSplitter parent, DocumentRegistry registry, InputStream is, String prefix, Vector parserListeners, String xincludeId)
        {
            _parent = parent;
            _registry = registry;
            _stream = is;
            _prefix = prefix;
            _xincludeId = xincludeId;
            _parserListeners = parserListeners;
        }

        /**
         * Waits for the absorption process to complete.
         */
        public synchronized void waitForCompletion() throws InterruptedException
        {
            // If run() has not started yet, _completed is still false and the caller waits for the
            // first completeProcessing().
            if (!_completed)
            {
                wait();
            }
        }
    
        /**
         * Indicates that processing is complete. 
         */
        private synchronized void completeProcessing()
        {
            _completed = true;
            notifyAll();
        }

        /**
         * Indicates that processing has begun.
         */
        private synchronized void startProcessing()
        {
            _completed = false;
        }

        /**
         * Executes the task.
         */
        public void run()
        {
            // This resets the flag so a task that is run again blocks waiters until it completes.
            startProcessing();
    		
            try {
                _threadRegistry.registerThread(Thread.currentThread());
                ExtendedParser parser = (ExtendedParser) ParserFactory.getParser();
                Token token = s_perfMeter.start("parseXmlWithProcessing()");
                // The piped bytes are always decoded as UTF-8, whatever encoding the servlet
                // declared.
                Reader reader = new InputStreamReader(_stream, "UTF-8");
                if (_xincludeId != null)
                {
                	reader = new XIncludeReader(reader);
                }
                // The returned tree is only kept for the xinclude step below.
                Document doc = parser.parseXmlWithProcessing(reader, _registry, _prefix, _parserListeners);	/* returned DOM tree is allowed to go out of scope and be
                                                            gc'd since it is just for immediate use */

                s_perfMeter.stop(token);
                if (_xincludeId != null)
                {
                    applyXInclude(doc);
                }
            }
            catch (EmptyDocumentException e)
            {
                // we ignore this; an empty stream is appropriate.
            }
            catch (ParserException e)
            {
                // An IOException cause means the pipe itself failed or was stopped through
                // propagateException. The return still runs the finally block below.
                Throwable inner = e.getCausalThrowable();
                if (inner != null && inner instanceof IOException)
                {
                    // we don't log this, just terminate.
                    return;
                }

                // perform a short stack trace
                e.enableShortStackTrace();
                s_log.exception(e);
            }
            catch (IOException e)
            {
                // in the case of an i/o exception, log it at debug level only.
                if (s_log.isDebug())
                {
                    s_log.exception(e);
                }
            }
            finally
            {
                // The finally block closes the pipe, then marks the parse thread dead so writers
                // stop feeding it, and only then wakes waiters. This way waitForCompletion returns
                // only after all of it is done.
                try {
                    // give special handling to the output stream and close out here
                    // to assure that we actually do give it a call.
                    _parent.close();
                }
                catch (IOException ex)
                {
                    // we ignore this and just terminate.
                    if (s_log.isDebug())
                    {
                        s_log.exception(ex);
                    }
                }
                // This is set after close(), so close() above still reaches the server stream.
                _parent._isServerParseThreadDead = true;
                _threadRegistry.unregisterThread(Thread.currentThread());
                completeProcessing();
            }
        }

        /**
         * Method which should be called to apply the xinclude against
         * the main document.
         */
        private void applyXInclude(Document doc)
        {
        	Token token = s_perfMeter.start("applyXInclude()");
        	try
        	{
	            Element xinclude = null;

	            // search all of the shared documents to find the xinclude
	            String[] names = _registry.getDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
	            // The search stops at the first shared document holding an element with that id,
	            // so the order of the names decides which one wins.
	            for (int i = 0; i < names.length && xinclude == null; i++)
	            {
	                String name = names[i];
	                Document document = _registry.findDocument(name);
	                xinclude = document.getElementById(_xincludeId);
	            }

	            // If no match is found, the parsed tree is dropped after a debug message and no
	            // document changes.
	            if (xinclude != null)
	            {
	                insertXInclude(xinclude, doc);
	            }
	            else
	            {
	                // log a message to indicate we were not able to actually apply the
	                // xinclude
	                s_log.debug(ResourceDictionary.getMessage(MSG_XINCLUDE_ELEMENT_NOT_FOUND, XmlAbsorptionOutputStreamSplitter.class,  //$NON-NLS-1$
	                                                    new String[]{_xincludeId}));
	            }
        	}
        	finally
        	{
        		s_perfMeter.stop(token);
        	}
        } // end applyXInclude();

        /**
         * Inserts the content of the given document in place of the xinclude element.
         */
        private void insertXInclude(Element xinclude, Document doc)
        {
        	Token token = s_perfMeter.start("insertXInclude()");
        	try
        	{
	            // If this tree has a page root tag on top, then we want its
	            // children instead of the top level node itself.
	            Vector toApply = null;
	            Element root = doc.getRootElement();
	            if (ApplicationNamespaceHelper.isPageRootTag(root))
	            {
	                // The copy is iterated rather than the root's live child list, which inserting
	                // into another parent could alter.
	                toApply = (Vector)root.getChildren().clone();
	            }
	            else
	            {
	                toApply = new Vector(1);
	                toApply.add(root);
	            }
	            
	            // we insert into the document owning the xinclude element, and
	            // synchronize because we're touching that document.
	            Document targetDoc = xinclude.getOwnerDocument();
	            Element parent = xinclude.getParent();
	            
	            // A page root with no children means the xinclude element is removed and nothing
	            // is put in its place.
	            if (toApply.size() == 0)
	            {
	                // we now remove this child
	                synchronized (targetDoc.getDomSynchronizationObject())
	                {
	                    parent.removeChild(xinclude);
	                }
	                return;
	            }
	            
	            synchronized (targetDoc.getDomSynchronizationObject())
	            {
	                // The position is taken before removal, and index grows by one per insert so
	                // the original order is kept. For example, an xinclude at index 2 with three
	                // children gives inserts at 2, 3 and 4.
	                int index = parent.indexOfChild(xinclude);
	                parent.removeChild(xinclude);
	                
	                for (Enumeration e = toApply.elements(); e.hasMoreElements();)
	                {
	                    Object o = e.nextElement();
	                    if (o instanceof Element)
	                    {
                            parent.insertChildAt(index, (Element)o);
	                    }
                        else
                        {
	                        // Non-element children are inserted as strings; any other type would
	                        // fail this cast.
	                        parent.insertChildAt(index, (String)o);
                        }
	                    index++;
	                }
	            }
        	}
        	finally
        	{
        		s_perfMeter.stop(token);
        	}
        } // end insertXInclude();
        
        /**
         * Checks to see if the given element is the special nxml tag that indicates that
         * this tree might contain multiple children.
         */
        private boolean isSpecialNxmlTag(Element e)
        {
            // This is true only for a local name of "nxml" with no namespace at all.
            if ("nxml".equals(e.getLocalName()) && e.getNamespaceUri() == null)
            {
                return true;
            }
    		
            return false;
        }
    } // end inner class ServerAbsorber.
}
