/*
 * Holds the startup settings of a new session, as inherited fields of SessionConfig that the
 * setters here overwrite, and keeps a registry object in step with the server-side UI document
 * setting through reflection. A static block loads the registry class through the
 * ObnonorClassLoader singleton, so that loader must be created before this class initializes. If
 * the lookup fails, the error is logged and the Method fields stay null. The constructor stores
 * the registry before calling enableServerUiDom or disableServerUiDom, because both use it as the
 * target of their reflective calls.
 */
package com.obnonor.server.session;

import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.ApplicationNamespaceHelper;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.lang.reflect.Method;

/**
 * Encapsulates the configuration of a new session.
 */
public class InitialSessionConfig extends SessionConfig {
    
    //the registry class is loaded through the ObnonorClassLoader and its
    //methods are called by reflection to set or remove the server-side ui dom
    private static final String REGISTRY_CLASS_NAME =
        "com.obnonor.server.xml.ServerDocumentRegistry";
    
    /**
     * Bound to the registry method that takes a Document. It stays null if the static lookup
     * failed, and then every enable or disable call ends in an IllegalStateException.
     */
    private static Method s_setUiDomMethod = null;
    
    private static Method s_getSessionId = null;
    
    private static Method s_removeSynchronizedDoc = null;
    
    static {
        try {
            // Passing true initializes the registry class as it is loaded, before its methods are
            // looked up.
            Class registryClass = Class.forName(REGISTRY_CLASS_NAME, true, ObnonorClassLoader.getInstance());
            s_setUiDomMethod = registryClass.getMethod("setUiDocument", new Class[] {Document.class});
            s_removeSynchronizedDoc = registryClass.getMethod("removeServerSideOfSharedDocument", new Class[] {String.class});
            s_getSessionId = registryClass.getMethod("getSessionId", new Class[0]);                              
        }
        catch (Throwable t) { LogFactory.getLog("SessionManager").exception(t); }
    }

    /**
     * Target instance of every reflective call; the no-argument constructor leaves it null.
     */
    private DocumentRegistry _registry = null;
    
    public InitialSessionConfig() { }
    
    public InitialSessionConfig(DocumentRegistry registry, 
                                boolean pushConnectionAllowed, 
                                boolean reliableMessagingEnabled,
                                long pollInterval,
                                boolean serverDomEnabled,
                                long messageTTL,
                                long cacheCleanupPeriod,
                                boolean pollingEnabledAtStartup) {
        super(pushConnectionAllowed, reliableMessagingEnabled, pollInterval, 
              serverDomEnabled, messageTTL, cacheCleanupPeriod, pollingEnabledAtStartup);
        
        _registry = registry;
        
        // The flag chooses which registry call is made, so the registry state and
        // _isServerUiDomEnabled agree from construction on.
        if (serverDomEnabled)
            enableServerUiDom();
        else
            disableServerUiDom();
    }
    
    public void enablePushConnectionAtStartup() {
        _isPushConnectionEnabledAtStartup = true;
    }
    
    public void disablePushConnectionAtStartup() {
        _isPushConnectionEnabledAtStartup = false;
    }
    
    public void enablePollingAtStartup() {
        _isPollingEnabledAtStartup = true;
    }
    
    public void disablePollingAtStartup() {
        _isPollingEnabledAtStartup = false;
    }
    
    public void enableReliableMessaging() {
        _isReliableMessagingEnabled = true;
    }
    
    public void disableReliableMessaging() {
        _isReliableMessagingEnabled = false;
    }
    
    public void enableServerUiDom() { 
        try {
            // the registry is only reached through reflection
            Document ui = ParserFactory.getParser().createEmptyDocument();
            // The root tag comes from ApplicationNamespaceHelper; the root gets the fixed id
            // "nx:ui-root" before the document is handed over.
            Element root = ui.createElement(ApplicationNamespaceHelper.getUiDocRootTag());
            
            s_getSessionId.invoke(_registry, new Object[0]);
            root.setAttribute("id", "nx:ui-root");
            
            ui.setRootElement(root);
            s_setUiDomMethod.invoke(_registry, new Object[] { ui } );
        }
        catch (Exception e) { 
            // Any failure, including a null Method, is logged and rethrown unchecked, so the flag
            // below is not set.
            LogFactory.getLog("SessionManager").exception(e);
            throw new IllegalStateException(e);
        }
        
        // Reached only after the registry accepted the document, so the flag reflects a completed
        // call.
        _isServerUiDomEnabled = true;
    }
    
    public void disableServerUiDom() {
        try {
            // Removes the document keyed "ui"; the flag is cleared only if this succeeds.
            s_removeSynchronizedDoc.invoke(_registry, new Object[] { "ui" } );
        }
        catch (Exception e) { 
            LogFactory.getLog("SessionManager").exception(e);
            throw new IllegalStateException(e);
        }
        
        _isServerUiDomEnabled = false;
    }
    
    /**
     * Stored as given, with no range check.
     */
    public void setPollingInterval(long interval) {
        _pollingInterval = interval;
    }
    
    public void setCacheCleanupPeriod(long period) {
        _cacheCleanupPeriod = period;
    }
    
    public void setMessageTimeToLive(long ttl) {
        _messageTTL = ttl;
    }
}
