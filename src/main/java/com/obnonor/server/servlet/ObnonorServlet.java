package com.obnonor.server.servlet;

import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.ParserListenerRegistry;
import com.obnonor.server.protocol.util.ProtocolContent;
import com.obnonor.server.protocol.util.RequestResponseRegistry;
import com.obnonor.server.pushconnection.PushConnection;
import com.obnonor.server.pushconnection.PushConnectionManager;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.BoundedServletInputStream;
import com.obnonor.server.servlet.wrapper.MalformedRequestException;
import com.obnonor.server.servlet.wrapper.MultipartRequestReader;
import com.obnonor.server.servlet.wrapper.MultipartServletOutputStreamWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.servlet.wrapper.WrapperException;
import com.obnonor.server.session.InvalidSessionException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles all GET/POST Requests from the web client...
 */
public class ObnonorServlet extends HttpServlet implements EncodingConstants {

    private static final String HTTP_GET_METHOD = "GET";
    private static final String HTTP_POST_METHOD = "POST";
    private static final String MSG_GET_AND_POST_ONLY = "getAndPostOnly";

    private static final String PING_REQUEST_URI = "/Nexel/Ping";

    private Log _log = null;
    private PerformanceMeter _perfMeter = null;
    private ClientServerProtocolService _cspService = null;
    private PushConnectionManager _pushManager = null;

    /**
     * Inits the ObnonorServlet: initializes the Obnonor server and looks up
     * the services used while handling requests.
     *
     * @param config
     *
     * @throws ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        try {
            ServletContext context = config.getServletContext();
            
            //this is the non-really-static "static" initialization of Obnonor....
            ObnonorServerLifecycleController.initObnonorServer(context);

            _cspService = (ClientServerProtocolService) ServiceManager.
                          getServiceByInterface(ClientServerProtocolService.class);
            _pushManager = ServiceManager.getPushConnectionManager();
            _perfMeter = PerformanceMeterFactory.
                         getPerformanceMeter("ObnonorServlet");
            _log = LogFactory.getLog("ObnonorServlet");

            // GenericServlet stores the config here, and only after every lookup above has
            // succeeded.
            super.init(config);
        } catch (RuntimeException e) {
            (LogFactory.getLog("ObnonorServlet")).exception(e);
            // The error is logged through a fresh LogFactory lookup because _log may not be
            // assigned yet when the failure happens. Runtime exceptions are rethrown unchanged,
            // and checked ones are wrapped below.
            throw e;
        }catch (Exception e) {
            (LogFactory.getLog("ObnonorServlet")).exception(e);
            throw new ServletException("Couldn't init ObnonorServlet", e);
        }
    }

    /**
     * Only records the destroy call with the performance meter.
     */
    public void destroy() {
        // This only records the call; nothing acquired in init is released here.
        _perfMeter.stop( _perfMeter.start("ObnonorServlet.destroy()") );
    }

    /**
     * Handles a multi-part request from the client.  The first part holds the
     * Obnonor protocol, which is parsed and executed; the second part is handed
     * to the application through the request wrapper.  Our protocol response is
     * written back as the second part of the response.
     *
     * @param request  the HttpServletRequest. 
     * @param response the HttpServletResponse.
     *
     * @throws ServletException
     * @throws IOException
     */
    public void service(HttpServletRequest request, HttpServletResponse response) 
                                           throws ServletException, IOException {

        // This token is stopped in the finally block for the multipart path and stopped explicitly
        // in the unsupported-method branch.
        Token token = _perfMeter.start("ObnonorServlet.service()");

        //only GET and POST are supported, anything else just gets an error
        if (!isMethodSupported(request)) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                               ResourceDictionary.getMessage(MSG_GET_AND_POST_ONLY, 
                                                 ObnonorServlet.class));
            token.setName("ObnonorServlet.service() - HTTP METHOD NOT SUPPORTED: \"" +
                                           request.getMethod() + "\"");
            _perfMeter.stop(token);
            return;
        }

        // This is a suffix match and comes after the method check, so a ping with another method
        // gets 405. Nothing is written here.
        if (isSimplePingRequest(request)) {
            return;
        }

        //Before the PARSER can call out controls (setters, getters), it must first
        //register the now-wrapped-Request-Response-pair.
        RequestResponseRegistry registry = RequestResponseRegistry.getInstance();
        // Each request takes its own parser, and the wrappers are registered and unregistered
        // under it.
        ExtendedParser parser = (ExtendedParser)ParserFactory.getParser();
        // The finally block unregisters by parser even when an early failure means nothing was
        // registered yet.
        try {
            //create the reader
            MultipartRequestReader multipartReader = new MultipartRequestReader(request);

            //get the first input stream
            BoundedServletInputStream is = multipartReader.getStreamForNextPart();
            // Null means the first boundary, its headers or its Content-Length could not be read.
            // The reason is only logged at debug level, and the exception carries a generic
            // message.
            if (is == null) {
                if ( _log.shouldLog(Log.LEVEL_DEBUG) )
                  _log.log(Log.LEVEL_DEBUG, "Failure on inbound request from address: "
                                                          + request.getRemoteAddr()
                                                          + " and host: " + request.getRemoteHost()
                                                          + "\nAdditional info: " + multipartReader.getLastFailureMessage());
                throw new ServletException(ResourceDictionary.getMessage("firstPartNonExistant",
                                                      ObnonorServlet.class));
            }

            //read the first part (the protocol) into a string
            String protocol = readProtocolFromInputStream(is);

            //create the wrappers
            ObnonorServletRequestWrapper reqWrapper = 
                    createRequestWrapper(multipartReader, request);
            ObnonorServletResponseWrapper resWrapper =
                    createResponseWrapper(response, request);

            //during the dynamic processing that occurs from a parse, we need access
            //to the request and response wrappers, so we register them...
            registry.registerRequestAndResponse(parser, reqWrapper, resWrapper);

            //remember the multiPartServletOutputStreamWrapper, we'll need it later...
            MultipartServletOutputStreamWrapper msosw = (MultipartServletOutputStreamWrapper)
                                                                           resWrapper.getOutputStream();

            //parse the protocol and do what the controls say to do...
            executeProtocol(reqWrapper, protocol, parser);

            // This only renames the measurement; the push case is checked again when the second
            // part is written.
            if (resWrapper.isThisResponseAPushConnection())
              token.setName("PushConnection Service");
              
            //write out the second part, our response...
            writeOurProtocolResponseToSecondPart(msosw, reqWrapper, resWrapper);
          } catch (ParserException e) {
            // Parser failures get a shortened stack trace before logging. Every failure, Errors
            // included, reaches the container as a ServletException.
            e.enableShortStackTrace();
            _log.exception(e);
            throw new ServletException(e);
        } catch (MalformedRequestException e) {
            _log.exception(e);
            throw (new ServletException(e));
        } catch (Throwable e) {
            _log.exception(e);
            throw (new ServletException(e));
        }  finally {
            //unregister the buffered up objects  
            registry.unregisterRequestAndResponse(parser);
            _perfMeter.stop(token);
        }
    }


    /**
     * Checks whether the request uses a supported HTTP method.
     *
     * @param request The Servlet Request object.
     *
     * @return true if the method is GET or POST, otherwise false.
     */
    private boolean isMethodSupported(HttpServletRequest request)
    {
       // The comparison is case-insensitive, so "get" and "post" are accepted too. A null method
       // fails both checks.
       return (HTTP_GET_METHOD.equalsIgnoreCase(request.getMethod()) ||
              HTTP_POST_METHOD.equalsIgnoreCase(request.getMethod()));

    }


    /**
     * A simple ping with "/Nexel/Ping" for the URI
     * will simply "ack" with no payload.
     *
     * @param request The Servlet Request object initiating the first part of the post.
     *
     * @return true if this request is to Ping, otherwise false.
     */
    private boolean isSimplePingRequest(HttpServletRequest request) {

       // With a suffix match, "/app/Nexel/Ping" qualifies, but "/Nexel/Ping/" and "/Nexel/Ping?x"
       // as a URI path do not.
       return request.getRequestURI().endsWith(PING_REQUEST_URI);

    }

    /**
     * Reads the first part of the multi-part request, which is the protocol.
     * The part is delimited by its content length.  We read bytes till there
     * are no more bytes to read into a buffer.... then convert that buffer
     * into a new String, decoded as UTF-8.
     *
     * @param is the BoundedServletInputStream (SHOULD BE @ the 1st part).
     *
     * @return the Obnonor protocol.
     *
     * @throws IOException occurs if reading from the stream fails.
     */
    private String readProtocolFromInputStream(BoundedServletInputStream is) throws IOException {

        // The bytes are decoded only once the whole part is in memory, so a multi-byte UTF-8
        // character split across two reads stays intact. Malformed sequences become replacement
        // characters rather than errors.
        ByteArrayOutputStream baos = null;
        Token token = _perfMeter.start("readProtocolFromInputStream()");
        try {
            //read in the bytes and append data to baos
            baos = new ByteArrayOutputStream();
            // The buffer comes from a pool and must go back through checkin even if a read throws,
            // hence the inner finally.
            byte[] buf = ByteBufferPool.checkout(16384);
            try {
                int read = 0;
                // The loop reads until the bounded stream reports -1, so the whole first part is
                // held in memory, with its size set by the part's Content-Length.
                while ( (read = is.read(buf, 0, buf.length)) != -1 ) {
                    baos.write(buf, 0, read);
                }
            } finally {
                ByteBufferPool.checkin(buf);
            }

            //create String with UTF-8 encoding.
            return new String( baos.toByteArray(), "UTF-8");
        } finally {
            _perfMeter.stop(token);
        }
    }

    /**
     * Creates the request wrapper sitting in front of the actual control code.  Its
     * input stream is the next (second) part of the multi-part request, delimited by
     * that part's content length, and its headers are overridden by the part's headers.
     *
     * @param multipartReader the reader positioned after the first part.
     *
     * @param request The Servlet Request object initiating the first part of the post.
     *
     * @return the HttpServletRequest wrapper which supports overriding the internal 
     * stream and headers.
     */
    private ObnonorServletRequestWrapper createRequestWrapper(MultipartRequestReader multipartReader, HttpServletRequest request) {

        Token token = _perfMeter.start("createRequestWrapper()");
        try {
            // The first part must already be read to its end, because the reader looks for the
            // next boundary from the source stream's current position. The result is null when no
            // second part can be read, and it goes to the wrapper as is.
            BoundedServletInputStream applicationInputStream =
                    multipartReader.getStreamForNextPart(); // this is the *2nd part* input stream

            ObnonorServletRequestWrapper reqWrapper =
                    new ObnonorServletRequestWrapper(request,
                                                     applicationInputStream);

            //the original content-type describes the whole multi-part request,
            //not the 2nd part, so it gets cleared
            reqWrapper.overrideHeader("content-type", null);

            //override the request headers with the headers of the 2nd part
            Iterator headerNames = multipartReader.headerNameIterator();
            // This runs after the content-type reset, so the part's own headers are applied last.
            // Every value of a repeated header is passed on.
            while (headerNames.hasNext()) {
                String name = (String) headerNames.next();
                Vector values = multipartReader.getHeaderValues(name);
                reqWrapper.overrideHeader(name, values);
            }

            //this request wrapper has the 2nd part of the inputstream and its headers
            return reqWrapper;
        } finally {
            _perfMeter.stop(token);
        }
    }

    /**
     * Creates the response wrapper sitting in front of the actual control code.
     *
     * @param response the HttpServletResponse to wrap.
     *
     * @param request The Servlet Request object initiating the first part of the post.
     *
     * @return the newly created HttpServletResponse wrapper.
     */
    private ObnonorServletResponseWrapper createResponseWrapper(HttpServletResponse response, 
                                                                HttpServletRequest request) {

        Token token = _perfMeter.start("createResponseWrapper()");
        try {
            //create the 2nd part
            ObnonorServletResponseWrapper resWrapper = 
                    new ObnonorServletResponseWrapper(response, request);

            return resWrapper;
        } finally {
            _perfMeter.stop(token);
        }
    }

    /**
     * Executes the Protocol, doing whatever the controls say, and calling
     * back into the server with assistance from the RequestResponseRegistry.
     *
     * @param reqWrapper the Request Wrapper, used to find the session whose parser
     *              listeners are passed to the parser.
     *
     * @param protocol the the Obnonor protocol being passed to the parser.
     *
     * @param parser the parser to pass the protocol to.
     *
     * @throws ParserException occurs if the parser fails to process the protocol.
     */
    private void executeProtocol(ObnonorServletRequestWrapper reqWrapper, String protocol, ExtendedParser parser) throws ParserException {
        Token token = _perfMeter.start("executeProtocol()");
        try {
            Vector parserListeners = null;
            // Without a session, null listeners are passed and the protocol is still parsed.
            ServerSession session = ServiceManager.getSessionManager().
                                    findByRequest(reqWrapper);
            if ( session != null )
              parserListeners = ParserListenerRegistry.
                                getParserListenersForSession(
                                        session.getSessionId());
            parser.parseXmlWithProcessing(protocol, null, null, parserListeners);
        } finally {
            _perfMeter.stop(token);
        }
    }

    /**
     * Writes our response (the 2nd part) unless the response is a push connection.
     * 
     * @param msosw the outputstream wrapper, which we get from the response.
     * 
     * @param request the request object wrapper, which is used to retrieve the 
     * sessionid.
     *
     * @param response the response wrapper, which is used to determine if the 
     * session was rejected or timed out....
     *
     * @throws IOException occurs if writing to the stream fails.
     * @throws WrapperException
     *
     **/
    private void writeOurProtocolResponseToSecondPart(MultipartServletOutputStreamWrapper msosw,
                                                      ObnonorServletRequestWrapper request, 
                                                      ObnonorServletResponseWrapper response) throws IOException, WrapperException {                                                    

        ProtocolContent protocolContent = null;
        Token token = _perfMeter.start("writeOurProtocolResponseToSecondPart()");
        try {

            //if the response is a push, then return *WITHOUT* writing the second part
            if (response.isThisResponseAPushConnection()) {
                // Nothing is written or closed for a push connection: no flush, no boundary and no
                // reallyClose.
                return;
            }

            // This pushes out what the controls already wrote before the boundary that opens our
            // part.
            msosw.flush();
            msosw.writeBoundary();

            String sessionId = request.getObnonorSessionId();
            
            ClientCommunicator clientCommunicator = _cspService.getClientCommunicator(sessionId);
            
            // A rejection takes precedence over a timeout. A missing ClientCommunicator is treated
            // like a timeout.
            if (response.isSessionRejected()) {
              //write back the ObnonorSessionReject message instead....
              String protocol = ClientCommunicator.constructSessionRejectedProtocol();
              msosw.write(protocol.getBytes("UTF-8"));
            } else if ( response.isSessionTimedOut() || (clientCommunicator == null) ) {
              if ( ! response.isClientSideInvalidation() ) {
                //write back the ObnonorSessionTimeout message instead....
                String protocol = ClientCommunicator.constructSessionTimeoutProtocol(sessionId);
                msosw.write(protocol.getBytes("UTF-8"));
              } else {
                //this is due to a client-side invalidate, so no timeout is reported
                msosw.write(MessageCollector.constructEmptyProtocol(sessionId).
                            getBytes("UTF-8"));
              }
            } else {
              //write back the protocol content of the 2nd part to the client...
              //get push connection if one exists

              PushConnection pushConnection = null;
              // An invalid session is treated as having no push connection, so a full protocol is
              // built for it.
              try {
                  pushConnection = _pushManager.findById(sessionId);
              } catch (InvalidSessionException ise) {
                  //no push connection for an invalid session
              }
              if (pushConnection == null) {
                protocolContent = clientCommunicator.constructProtocolForServer();
                msosw.write(protocolContent.getContent().getBytes("UTF-8"));
                protocolContent.notifyObjects();
                // This is cleared only after notifyObjects succeeded. If getBytes, write or
                // notifyObjects throws first, the finally block reports the error to the same
                // objects.
                protocolContent = null;
              } else {//if push connection exists, don't construct protocol here,
                     //just write an empty one.
                msosw.write(
                    clientCommunicator.constructEmptyProtocol()
                         .getBytes("UTF-8") );
              }
            }

            msosw.flush();
            // reallyClose ends the response stream; the push branch returns before reaching it.
            msosw.reallyClose();
        } finally {
           //only non-null if writing the constructed protocol failed
           if (protocolContent != null) {
             protocolContent.notifyObjectsOnError();
           }
           _perfMeter.stop(token);
        }
    }
}
