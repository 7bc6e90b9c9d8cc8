package com.obnonor.session;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.text.MessageFormat;

public class SessionConfig implements XmlSerializable {

    // Tag for the session config element in message
    public static final String SESSION_CONFIG_TAG = "session-config";

    // HTTP header name of the session id
    public static final String SESSION_ID_HEADER_NAME = "X-NXSESSIONID";

    /* Session config child element tags */
    private static final String PUSH_CONNECTION_AT_STARTUP_TAG = "push-connection-at-startup";
    private static final String POLLING_AT_STARTUP_TAG = "polling-at-startup";
    private static final String RELIABLE_MESSAGING_ENABLED_TAG = "reliable-messaging-enabled";
    private static final String POLLING_INTERVAL_TAG = "polling-interval";
    private static final String SERVER_DOM_ENABLED_TAG = "server-ui-document-enabled";
    private static final String MESSAGE_TTL_TAG = "message-time-to-live";
    private static final String CACHE_CLEANUP_PERIOD_TAG = "message-cache-cleanup-task-period";

    public static final String OBNONOR_INTERNAL_PARAM_USER_URL = "nexweb-param-user-url";
    public static final String OBNONOR_INTERNAL_PARAM_SESSION_ID = "nexweb-param-sid";
    public static final String OBNONOR_INTERNAL_PARAM_PREFIX = "nexweb-param-";

    // internal format for output.
    private static final MessageFormat ELEMENT_FORMAT
            = new MessageFormat("{2}<{0}>{1}</{0}>\n");
    private static final MessageFormat WRAPPER_ELEMENT_FORMAT
            = new MessageFormat("{2}<{0}>\n{1}{2}</{0}>\n");
    private static final String INDENT = "    ";

    // should push socket be opened at session establishment.
    protected boolean _isPushConnectionEnabledAtStartup = false;

    // should reliable messaging be enabled.
    protected boolean _isReliableMessagingEnabled = false;

    // should server ui document be synced between client and server.
    protected boolean _isServerUiDomEnabled = false;

    // should polling interval be set for non-supported browser.
    protected boolean _isPollingEnabledAtStartup = false;

    // what is the polling interval for non-supported browser. In ms.
    protected long _pollingInterval = -1;

    // message time to live this value is used to eliminate old messages
    protected long _messageTTL = -1;

    // this value determines how often expired messages are removed from
    // server caches
    protected long _cacheCleanupPeriod = -1;

    public SessionConfig() {
    }

    /**
     * construct this object from xml element
     *
     * @param e The xml parsed session-config element.
     */
    public SessionConfig(Element e) {
        fromXml(e);
    }

    /**
     * Constructor
     *
     * @param pushConnectionAllowed   should the push connection
     *                                      be opened at session establishment.
     * @param reliableMessagingEnabled should reliable messaging be enabled.
     * @param pollInterval             interval for polling for an unsupported browser.
     * @param serverUiDomEnabled       should synchronize ui dom between server and client.
     * @param messageTTL               time to live for messages
     * @param cacheCleanupPeriod       period for the expired message removal task /ms
     * @param isPollingEnabledAtStartup should the polling interval used in case of unsupported browser.
     */
    public SessionConfig(boolean pushConnectionAllowed,
                         boolean reliableMessagingEnabled,
                         long pollInterval, boolean serverUiDomEnabled,
                         long messageTTL, long cacheCleanupPeriod,
                         boolean isPollingEnabledAtStartup) {
        _isPushConnectionEnabledAtStartup = pushConnectionAllowed;
        _isReliableMessagingEnabled = reliableMessagingEnabled;
        _isServerUiDomEnabled = serverUiDomEnabled;
        _pollingInterval = pollInterval;
        _messageTTL = messageTTL;
        _cacheCleanupPeriod = cacheCleanupPeriod;
        _isPollingEnabledAtStartup = isPollingEnabledAtStartup;
    }

    public String toXml() {
        synchronized (ELEMENT_FORMAT) {
            StringBuffer body = new StringBuffer(ELEMENT_FORMAT.format(
                    new Object[]{PUSH_CONNECTION_AT_STARTUP_TAG,
                            String.valueOf(_isPushConnectionEnabledAtStartup), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{POLLING_AT_STARTUP_TAG,
                            String.valueOf(_isPollingEnabledAtStartup), INDENT}
            ));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{RELIABLE_MESSAGING_ENABLED_TAG,
                            String.valueOf(_isReliableMessagingEnabled), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{POLLING_INTERVAL_TAG,
                            String.valueOf(_pollingInterval), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{SERVER_DOM_ENABLED_TAG,
                            String.valueOf(_isServerUiDomEnabled), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{MESSAGE_TTL_TAG,
                            String.valueOf(_messageTTL), INDENT}));
            body.append(ELEMENT_FORMAT.format(
                    new Object[]{CACHE_CLEANUP_PERIOD_TAG,
                            String.valueOf(_cacheCleanupPeriod), INDENT}));
            return WRAPPER_ELEMENT_FORMAT.format(
                new Object[]{SESSION_CONFIG_TAG, body.toString(), ""});
        }
    }

    public void fromXml(String xml) throws ParserException {
        Document doc = ParserFactory.getParser().parseXml(xml);
        Element root = doc.getRootElement();
        fromXml(root);
    }

    public boolean isPushConnectionEnabledAtStartup() {
        return _isPushConnectionEnabledAtStartup;
    }

    public boolean isPollingEnabledAtStartup() {
        return _isPollingEnabledAtStartup;
    }

    public boolean isReliableMessagingEnabled() {
        return _isReliableMessagingEnabled;
    }

    public boolean isServerUiDocumentEnabled() {
         return _isServerUiDomEnabled;
    }

    public long getPollingInterval() {
        return _pollingInterval;
    }

    public long getMessageTimeToLive() {
        return _messageTTL;
    }

    public long getCacheCleanupTaskPeriod() {
        return _cacheCleanupPeriod;
    }

    /**
     * This is a private interface method to
     * convert an xml element to instance fields
     *
     * @param root root element
     */
    private void fromXml(Element root) {
        int childCount = root.getChildCount();
        String localName = null;
        Element el = null;

        for (int i = 0; i < childCount; i++) {
            el = (Element) root.getChildAt(i);
            localName = el.getLocalName();
            if (PUSH_CONNECTION_AT_STARTUP_TAG.equals(localName)) {
                _isPushConnectionEnabledAtStartup = Boolean.valueOf(el.getFirstTextChild()).booleanValue();

            } else if (POLLING_AT_STARTUP_TAG.equals(localName)) {
                _isPollingEnabledAtStartup = Boolean.valueOf(el.getFirstTextChild()).booleanValue();

            } else if (RELIABLE_MESSAGING_ENABLED_TAG.equals(localName)) {
                _isReliableMessagingEnabled = Boolean.valueOf(el.getFirstTextChild()).booleanValue();

            } else if (POLLING_INTERVAL_TAG.equals(localName)) {
                _pollingInterval = Long.parseLong(el.getFirstTextChild());

            } else if (SERVER_DOM_ENABLED_TAG.equals(localName)) {
                _isServerUiDomEnabled = Boolean.valueOf(el.getFirstTextChild()).booleanValue();

            } else if (MESSAGE_TTL_TAG.equals(localName)) {
                _messageTTL = Long.parseLong(el.getFirstTextChild());

            } else if (CACHE_CLEANUP_PERIOD_TAG.equals(localName)) {
                _cacheCleanupPeriod = Long.parseLong(el.getFirstTextChild());

            }
        }
    }
}
