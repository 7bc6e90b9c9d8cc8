/*
 * Keeps one process-wide pairing of each Parser with the request and response wrappers it was read
 * from, held in two maps keyed by the same Parser. The single instance is reached through
 * getInstance, and every method synchronizes on it so the two maps change together. A Parser is
 * registered once and must be unregistered before it can be registered again.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Parser;

import java.util.HashMap;

/**
 * A store of HTTP requests and responses processed on this server. These are stored
 * by Parser object that's read from them
 */
public class RequestResponseRegistry {
    private static RequestResponseRegistry s_instance = new RequestResponseRegistry();

    private HashMap _requestMap;
    private HashMap _responseMap;

    private RequestResponseRegistry() {
        _requestMap = new HashMap();
        _responseMap = new HashMap();
    }

    public static RequestResponseRegistry getInstance() {
        return s_instance;
    }

    public synchronized ObnonorServletRequestWrapper getRequest(Parser p) {
        return (ObnonorServletRequestWrapper) _requestMap.get(p);
    }

    public synchronized ObnonorServletResponseWrapper getResponse(Parser p) {
        return (ObnonorServletResponseWrapper) _responseMap.get(p);
    }

    public synchronized boolean isParserRegistered(Parser p) {
        return _requestMap.containsKey(p) && _responseMap.containsKey(p);
    }

    public synchronized void registerRequestAndResponse(Parser p,
                                            ObnonorServletRequestWrapper request,
                                            ObnonorServletResponseWrapper response)  {
        // A Parser already present in either map is rejected, so a second registration without an
        // intervening unregister throws instead of replacing the earlier pair.
        if (_requestMap.containsKey(p) || _responseMap.containsKey(p)) {
            throw new IllegalStateException(ResourceDictionary.getMessage("duplicateParserMapping", RequestResponseRegistry.class) );
        }
        _requestMap.put(p, request);
        _responseMap.put(p, response);
    }

    /**
     * Removing a Parser that was never registered leaves both maps unchanged.
     */
    public synchronized void unregisterRequestAndResponse(Parser p)  {
        _requestMap.remove(p);
        _responseMap.remove(p);
    }
}
