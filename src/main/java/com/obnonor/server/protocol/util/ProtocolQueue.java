/*
 * Keeps a per-session, optionally bounded Vector of protocol messages whose capacity, overflow
 * policy and drop-logging interval come from server configuration for each kind of queue. The
 * constructor maps the queue type short to its configuration paths, and all DOM queues share one
 * set of settings read on first use into static fields. When addElement finds the queue full it
 * discards either the incoming or the oldest element, counts the drop, logs on the first and every
 * nth drop, and builds a drop event of the matching nested class. That event is handed, through a
 * reflectively looked-up onDrop method, to the monitoring service with the session id. Message
 * drop events parse the dropped XML so listeners can read back the payload in the encoding it
 * declares.
 */
package com.obnonor.server.protocol.util;

import com.obnonor.common.util.Configuration;
import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.queues.DomChangeDropEvent;
import com.obnonor.server.session.queues.DropEvent;
import com.obnonor.server.session.queues.QueueMonitoringService;
import com.obnonor.server.session.queues.UserMessageDropEvent;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.util.Base64;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Generic protocol queue.
 *
 */
public class ProtocolQueue
        extends Vector {

    /**
     * Root element of each queue kind's settings; the attribute suffixes below are appended to
     * these to form the full XPath keys passed to Configuration.
     */
    private static final String MESSAGING_XPATH =
            "/server/protocol-queues/messaging-queue";

    private static final String PRE_DOM_XPATH =
            "/server/protocol-queues/pre-dom-change-commands";

    private static final String DOM_XPATH =
            "/server/protocol-queues/dom-changes";

    private static final String POST_DOM_XPATH =
            "/server/protocol-queues/post-dom-change-commands";

    private static final String RELIABLE_XPATH =
            "/server/protocol-queues/reliable-messaging-protocol-support";

    /**
     * Attribute suffixes shared by all five queue kinds, e.g. MESSAGING_XPATH + SIZE gives the
     * messaging queue's size attribute path.
     */
    private static final String SIZE = "/@size";
    private static final String WHEN_FULL = "/@whenFullDrop";
    private static final String LOG_NTH_DROPPED = "/@logEveryNthDropped";

    /**
     * Queue names used in log messages and unknown-type errors; they match the last step of the
     * corresponding configuration XPath.
     */
    private static final String MESSAGING = "messaging-queue";
    private static final String PRE_DOM = "pre-dom-change-commands";
    private static final String DOM = "dom-changes";
    private static final String POST_DOM = "post-dom-change-commands";
    private static final String RELIABLE = "reliable-messaging-protocol-support";

    private static final String MESSAGING_SIZE_XPATH =
            MESSAGING_XPATH + SIZE;
    private static final String MESSAGING_WHEN_FULL_XPATH =
            MESSAGING_XPATH + WHEN_FULL;
    private static final String MESSAGING_LOG_NTH_DROPPED_XPATH =
            MESSAGING_XPATH + LOG_NTH_DROPPED;

    private static final String PRE_DOM_SIZE_XPATH =
            PRE_DOM_XPATH + SIZE;
    private static final String PRE_DOM_WHEN_FULL_XPATH =
            PRE_DOM_XPATH + WHEN_FULL;
    private static final String PRE_DOM_LOG_NTH_DROPPED_XPATH =
            PRE_DOM_XPATH + LOG_NTH_DROPPED;

    private static final String DOM_SIZE_XPATH =
            DOM_XPATH + SIZE;
    private static final String DOM_WHEN_FULL_XPATH =
            DOM_XPATH + WHEN_FULL;
    private static final String DOM_LOG_NTH_DROPPED_XPATH =
            DOM_XPATH + LOG_NTH_DROPPED;

    private static final String POST_DOM_SIZE_XPATH =
            POST_DOM_XPATH + SIZE;
    private static final String POST_DOM_WHEN_FULL_XPATH =
            POST_DOM_XPATH + WHEN_FULL;
    private static final String POST_DOM_LOG_NTH_DROPPED_XPATH =
            POST_DOM_XPATH + LOG_NTH_DROPPED;

    private static final String RELIABLE_SIZE_XPATH =
            RELIABLE_XPATH + SIZE;
    private static final String RELIABLE_WHEN_FULL_XPATH =
            RELIABLE_XPATH + WHEN_FULL;
    private static final String RELIABLE_LOG_NTH_DROPPED_XPATH =
            RELIABLE_XPATH + LOG_NTH_DROPPED;

    /**
     * Marks an unbounded queue: it is both the default when no size is configured and the value
     * addElement tests to skip the capacity check.
     */
    private static final int NO_MAX = Integer.MAX_VALUE;

    /**
     * Overflow policies: NEWEST discards the element being added, OLDEST evicts the head of the
     * queue to make room for it.
     */
    private static final short NEWEST = 0;
    private static final short OLDEST = 1;

    private static Log s_log = LogFactory.getLog("Protocol");

    /**
     * Settings shared by every DOM queue, filled by the first DOM queue built and copied by all
     * later ones; volatile so other threads see the published values.
     */
    private static volatile int s_domSize = NO_MAX;
    private static volatile int s_domNth = 1; 
    private static volatile short s_domDropMode = OLDEST;
    private static volatile boolean s_domInitialized = false;

    /**
     * Resolved lazily from ServiceManager on the first drop and then reused; stays null while
     * ServiceManager returns null, which suppresses listener notification.
     */
    private static QueueMonitoringService s_queueMonitoringService = null;
    private static QueueMonitoringService
            getQueueMonitoringService() {

        if (s_queueMonitoringService == null) {
            s_queueMonitoringService =
                    ServiceManager.getQueueMonitoringService();
        }
        return s_queueMonitoringService;
    }

    /**
     * Resolved once when the class loads, using the server's own class loader; if the lookup fails
     * the error is only logged and the field stays null.
     */
    private static Method s_onDropMethod = null;
    static {
        try {
            // Look up the monitoring implementation's onDrop method reflectively
            Class cls = Class.forName("com.obnonor.server.session.queues.QueueMonitoringServiceImpl",
                             true, ObnonorClassLoader.getInstance());
            s_onDropMethod = cls.getDeclaredMethod("onDrop",
                                             new Class[] {String.class,
                                                          DropEvent.class});
        } catch (Throwable t) {
            s_log.exception(t);
        }
    }
    
    /**
     * Per-instance limits; defaults are an unbounded queue, oldest-first eviction and logging
     * every drop.
     */
    private int _maxSize = NO_MAX;
    private short _dropMode = OLDEST;
    /**
     * Running count of drops since creation or the last removeAllElements; it drives log cadence
     * and is reported in each drop event.
     */
    private int _dropped = 0;
    private int _nth = 1;
    private String _sessionId = null;
    private String _queueType = null;
    /**
     * Queue kind as passed to the constructor, used to pick the drop event class; -1 until set.
     */
    private short _queueTypeAsShort = -1;

    /**
     * Create a new queue.
     * @param type The type of queue this is.
     */
    public ProtocolQueue(String sessionId, short type) {
        // Session id and type are stored before the switch so they are set even when the type is
        // unknown and the constructor returns early.
        _sessionId = sessionId;
        _queueTypeAsShort = type;

        String sizePath = null;
        String dropPath = null;
        String logNPath = null;

        // Each known type selects its three configuration paths and its display name; an unknown
        // type is logged and leaves the queue unbounded with no name.
        switch (type) {
            case MessageCollector.MESSAGING:
                sizePath = MESSAGING_SIZE_XPATH;
                dropPath = MESSAGING_WHEN_FULL_XPATH;
                logNPath = MESSAGING_LOG_NTH_DROPPED_XPATH;
                _queueType = MESSAGING;
                break;
            case MessageCollector.RELIABLE:
                sizePath = RELIABLE_SIZE_XPATH;
                dropPath = RELIABLE_WHEN_FULL_XPATH;
                logNPath = RELIABLE_LOG_NTH_DROPPED_XPATH;
                _queueType = RELIABLE;
                break;
            case MessageCollector.PRE_DOM:
                sizePath = PRE_DOM_SIZE_XPATH;
                dropPath = PRE_DOM_WHEN_FULL_XPATH;
                logNPath = PRE_DOM_LOG_NTH_DROPPED_XPATH;
                _queueType = PRE_DOM;
                break;
            case MessageCollector.DOM:
                sizePath = DOM_SIZE_XPATH;
                dropPath = DOM_WHEN_FULL_XPATH;
                logNPath = DOM_LOG_NTH_DROPPED_XPATH;
                _queueType = DOM;
                // DOM queue settings are read once and shared
                if (s_domInitialized) {
                    // Later DOM queues copy the shared settings and return before reading
                    // configuration; _queueType is already set above so log messages still name
                    // the queue.
                    _maxSize = s_domSize;
                    _dropMode = s_domDropMode;
                    _nth = s_domNth;
                    return;
                }
                break;
            case MessageCollector.POST_DOM:
                sizePath = POST_DOM_SIZE_XPATH;
                dropPath = POST_DOM_WHEN_FULL_XPATH;
                logNPath = POST_DOM_LOG_NTH_DROPPED_XPATH;
                _queueType = POST_DOM;
                break;
            default:
                s_log.error(ResourceDictionary.getMessage("unknownType",
                            ProtocolQueue.class, String.valueOf(type)));
                        return;
        }

        // A missing size attribute yields NO_MAX, and then drop mode and interval keep their
        // defaults because they only matter for a bounded queue.
        _maxSize = Configuration.getInteger(sizePath, NO_MAX);
        if (_maxSize != NO_MAX) {
            String drop = Configuration.getString(dropPath);
            // Only the value newest, in any letter case, selects NEWEST; any other or missing
            // value gives OLDEST.
            if ("newest".equalsIgnoreCase(drop)) {
                _dropMode = NEWEST;
            } else {
                _dropMode = OLDEST;
            }

            // Logging interval; with a value of 100, drops number 1, 100, 200 and so on are
            // logged.
            _nth = Configuration.getInteger(logNPath, 1);
        }
        
        // The first DOM queue to reach this point publishes its settings; the flag is set last so
        // later readers see all three values.
        if (!s_domInitialized &&
            type == MessageCollector.DOM) {
            s_domSize = _maxSize;
            s_domDropMode = _dropMode;
            s_domNth = _nth;
            s_domInitialized = true;
        }
    }

    /**
     * Add an element to the queue.
     */
    public final synchronized void addElement(Object obj) {
        // Fast path: an unbounded queue, or one with room, simply appends. For example, with a
        // size of 3 and three elements present, the next add takes the drop path.
        if (_maxSize == NO_MAX || size() < _maxSize) {
            super.addElement(obj);
            return;
        } else {
            // Defaults describe the NEWEST policy, where the incoming object is the one discarded
            // and the queue is left unchanged.
            Object dropped = obj;
            boolean isNewest = true;
            try {
                _dropped++;
                if (_dropMode != NEWEST) {
                    isNewest = false;
                    // OLDEST policy: the head element is removed and the new one appended, so the
                    // size stays at the limit and order is preserved.
                    dropped = super.elementAt(0);
                    super.remove(dropped);
                    super.addElement(obj);
                }

                // The first drop is always logged, then every _nth one, so a flood of drops
                // produces only a few log lines.
                if (_dropped == 1 || _dropped % _nth == 0) {
                    s_log.info(ResourceDictionary.getMessage("drop",
                            ProtocolQueue.class,
                            new String[] {_queueType,
                                          _sessionId,
                                          String.valueOf(_dropped)}));
                }
            } finally {                
                // Build the drop event for this queue type
                DropEvent event = null;
                // Runs in finally so listeners are notified of the drop even if the eviction or
                // logging above throws.
                short type = -1;
                switch (_queueTypeAsShort) {
                    case MessageCollector.MESSAGING:
                        // Messaging and DOM queues hold XML strings, so the dropped element is
                        // cast to String to build their richer events.
                        event = new MessagingDropEvent((String)dropped,
                                                       isNewest,
                                                       _dropped);
                        break;
                    case MessageCollector.DOM:
                        event = new DomDropEvent((String)dropped,
                                                 isNewest,
                                                 _dropped);
                        break;
                    case MessageCollector.PRE_DOM:
                        // Pre-DOM, post-DOM and reliable queues get a plain event carrying only a
                        // numeric code, which SimpleDropEvent maps to a label in toString.
                        type = 0;
                        event = new SimpleDropEvent(type, 
                                                    isNewest,
                                                    _dropped);
                        break;
                    case MessageCollector.POST_DOM:
                        type = 2;
                        event = new SimpleDropEvent(type, 
                                                    isNewest,
                                                    _dropped);
                        break;
                    case MessageCollector.RELIABLE:
                        type = 4;
                        event = new SimpleDropEvent(type, 
                                                    isNewest,
                                                    _dropped);
                        break;
                    default:
                        s_log.error(ResourceDictionary.getMessage(
                                "unknownQueuTypeShowTypeShort",
                                ProtocolQueue.class,
                                new String[] {_queueType,
                                              String.valueOf(_queueTypeAsShort)}));
                        break;
                }

                // Notify listeners
                QueueMonitoringService impl = getQueueMonitoringService();
                if (impl != null) {
                    // Any exception from the reflective call is logged rather than propagated, so
                    // addElement still completes after a failed notification.
                    try {
                        s_onDropMethod.invoke(impl, new Object[] {_sessionId,
                                                                  event});
                    } catch (Exception e) {
                        s_log.exception(ResourceDictionary.getMessage(
                            "couldntNotifyListeners", ProtocolQueue.class), e);
                    }
                }

            }
        }
    }
                
    /**
     * Remove all elements from the queue.
     */
    public final synchronized void removeAllElements() {
        // Clearing the queue also restarts the drop count, so the next drop is logged again as
        // drop number one and events restart numbering.
        _dropped = 0;
        super.removeAllElements();
    }

    /**
     * Drop event for user messages; it parses the dropped message XML once to extract its topic,
     * encoding and payload element.
     */
    private final static class MessagingDropEvent
            extends AbstractDropEvent
            implements UserMessageDropEvent {

        /**
         * Both paths address attributes of the message element inside the wrapper root added by
         * the constructor.
         */
        private static final XPath TOPIC = XPathFactory.createXPath(
                                              "/nxml/message/@topic");
        private static final XPath TYPE = XPathFactory.createXPath(
                                              "/nxml/message/@encoding");

        private String _topic = null;
        private short _contentType = -1;
        /**
         * Element whose text, or first child, holds the encoded payload; the accessors below
         * decode it on each call.
         */
        private Element _element = null;

        public MessagingDropEvent(String eventXml,
                                   boolean isNewest,
                                   int num) {
            super(isNewest, num);

            try {
                Parser parser = ParserFactory.getParser();
                // The dropped string is wrapped in a namespaced nxml root so that it parses as a
                // single document and the XPaths above can address it.
                Document doc = parser.parseXml(
                                    "<csp:nxml xmlns:csp=\"http://obnonor.com/protocol\">" +
                                    eventXml +
                                    "</csp:nxml>");
                _topic = TOPIC.evaluateAsString(doc);
                _contentType = getType(TYPE.evaluateAsString(doc));
                // The payload element is normally the root's first child; if that child is not an
                // element, the root itself is used.
                Object firstChild = doc.getRootElement().getChildAt(0);
                if (firstChild instanceof Element) {
                    _element = (Element)firstChild;
                } else {
                    _element = doc.getRootElement();
                }
            } catch (ParserException e) {
                // On a parse failure the event keeps its defaults: null topic, content type -1 and
                // no payload element.
                s_log.exception(ResourceDictionary.getMessage(
                    "failureToDeserializeUserMsg", ProtocolQueue.class), e);
            }
        }

        public short getEventType() {
            return 3;
        }

        public String getTopic() {
            return _topic;
        }

        public short getContentType() {
            return _contentType;
        }

        public Element getElement() {
            // Each payload accessor accepts only the encoding it decodes and otherwise throws
            // UnsupportedOperationException naming the actual type and the method called.
            if (_contentType != UserMessageDropEvent.CONTENT_TYPE_ELEMENT) {
                throw new UnsupportedOperationException(
                                        getTypeError("getElement()"));
            }

            try {
                // The payload's text is itself XML; it is parsed again and its root element
                // returned, or null if that parse fails.
                String CDATA = _element.getFirstTextChild();
                return ParserFactory.getParser().parseXml(CDATA).getRootElement();
            } catch (ParserException e) {
                s_log.exception(e);
                return null;
            }
        }

        public Document getDocument() {
            if (_contentType != UserMessageDropEvent.CONTENT_TYPE_DOCUMENT) {
                throw new UnsupportedOperationException(
                    getTypeError("getDocument()"));
            }

            try {
                // Same decoding as getElement, but the whole parsed document is returned.
                String CDATA = _element.getFirstTextChild();
                return ParserFactory.getParser().parseXml(CDATA);
            } catch (ParserException e) {
                s_log.exception(e);
                return null;
            }
        }

        public Serializable getSerializable() {
            if (_contentType != UserMessageDropEvent.CONTENT_TYPE_SERIALIZABLE) {
                throw new UnsupportedOperationException(
                    getTypeError("getSerializable()"));
            }

            try {
                String CDATA = _element.getFirstTextChild();
                // The text is Base64, so it is turned into bytes, decoded, and read back through
                // MessageObjectInputStream, which limits the classes that may appear.
                byte base64encoded[] = CDATA.getBytes();
                byte base64decoded[] = Base64.decode(base64encoded);
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        base64decoded);
                ObjectInputStream ois = new MessageObjectInputStream(bais);
                return (Serializable)ois.readObject();
            } catch (IOException e) {
                // IOException also covers the InvalidClassException thrown for a class outside the
                // accepted list; all failures are logged and give null.
                s_log.exception(e);
            } catch (ClassNotFoundException e) {
                s_log.exception(e);
            }
            return null;
        }

        public XmlSerializable getXmlSerializable() {
            if (_contentType != UserMessageDropEvent.CONTENT_TYPE_XML_SERIALIZABLE) {
                throw new UnsupportedOperationException(
                    getTypeError("getXmlSerializable()"));
            }

            try {
                // Expects the payload element's first child to be an element whose class attribute
                // names the type and whose first child is its XML text; the class is created
                // through its no-argument constructor, then filled by fromXml.
                Element e = (Element)_element.getChildAt(0);
                String className = e.getAttribute("class");
                Class cl = Class.forName(className);
                XmlSerializable object = (XmlSerializable)cl.newInstance();
                String CDATA = (String)e.getChildAt(0);
                object.fromXml(CDATA);
                return object;
            }
            catch (ClassNotFoundException e) {
                s_log.exception(e);
            }
            catch (ParserException e) {
                s_log.exception(e);
            }
            catch (InstantiationException e) {
                s_log.exception(e);
            }
            catch (IllegalAccessException e) {
                s_log.exception(e);
            }
            return null;
        }

        public byte[] getByteArray() {
            if (_contentType != UserMessageDropEvent.CONTENT_TYPE_BYTE_ARRAY) {
                throw new UnsupportedOperationException(
                    getTypeError("getByteArray()"));
            }

            // Plain Base64 text decoded to the raw bytes, with no deserialization.
            String CDATA = _element.getFirstTextChild();
            byte base64encoded[] = CDATA.getBytes();
            return Base64.decode(base64encoded);
        }

        public String getString() {
            if (_contentType != UserMessageDropEvent.CONTENT_TYPE_STRING) {
                throw new UnsupportedOperationException(
                    getTypeError("getString()"));
            }

            // UTF8 payloads are returned as the element's text unchanged.
            return _element.getFirstTextChild();
        }

        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("MessagingDropEvent[num=")
                .append(getNumberDropped())
                .append(" isNewest=")
                .append(isNewest())
                .append(" type=message-queue")
                .append(" publishType=")
                .append(getTypeConstant(_contentType))
                .append("]");

            return buff.toString();
        }

        private String getTypeError(String method) {
            return ResourceDictionary.getMessage("typeError",
                ProtocolQueue.class,
                new String[] {getTypeConstant(_contentType), method});
        }

        /**
         * Maps the encoding attribute, ignoring letter case, to a content type constant; an
         * unrecognised value gives -1, which no accessor accepts.
         */
        private short getType(String encoding) {
            if (encoding.equalsIgnoreCase("UTF8")) {
                return CONTENT_TYPE_STRING;
            } else if (encoding.equalsIgnoreCase("BASE64")) {
                return CONTENT_TYPE_BYTE_ARRAY;
            } else if (encoding.equalsIgnoreCase("SERIALIZABLE")) {
                return CONTENT_TYPE_SERIALIZABLE;
            } else if (encoding.equalsIgnoreCase("XMLSERIALIZABLE")) {
                return CONTENT_TYPE_XML_SERIALIZABLE;
            } else if (encoding.equalsIgnoreCase("XMLDOCUMENT")) {
                return CONTENT_TYPE_DOCUMENT;
            } else if (encoding.equalsIgnoreCase("XMLELEMENT")) {
                return CONTENT_TYPE_ELEMENT;
            } else {
                return -1;
            }
        }

        /**
         * Names a content type constant for error messages and toString; an unknown type gives an
         * empty string.
         */
        private String getTypeConstant(short type) {
            switch (type) {
                case CONTENT_TYPE_STRING:
                    return "UserMessageDropEvent.CONTENT_TYPE_STRING";
                case CONTENT_TYPE_BYTE_ARRAY:
                    return "UserMessageDropEvent.CONTENT_TYPE_BYTE_ARRAY";
                case CONTENT_TYPE_SERIALIZABLE:
                    return "UserMessageDropEvent.CONTENT_TYPE_SERIALIZABLE";
                case CONTENT_TYPE_XML_SERIALIZABLE:
                    return "UserMessageDropEvent.CONTENT_TYPE_XML_SERIALIZABLE";
                case CONTENT_TYPE_DOCUMENT:
                    return "UserMessageDropEvent.CONTENT_TYPE_DOCUMENT";
                case CONTENT_TYPE_ELEMENT:
                    return "UserMessageDropEvent.CONTENT_TYPE_ELEMENT";
                default:
                    return "";
            }
        }
    }

    /**
     * Drop event for DOM changes; it keeps the raw update XML and works out the target document
     * name only when first asked.
     */
    private final static class DomDropEvent
            extends AbstractDropEvent
            implements DomChangeDropEvent {

        private static final XPath DOC_NAME = XPathFactory.createXPath(
                "/modifications/@document");
        private static final XPath DATASET_NAME = XPathFactory.createXPath(
                "/modifications/@dataset");

        private String _update = null;
        private String _documentName = null;

        public DomDropEvent(String update,
                            boolean isNewest,
                            int num) {
            super(isNewest, num);
            _update = update;
        }

        public short getEventType() {
            return 1;
        }

        public String getUpdateXml() {
            return _update;
        }

        /**
         * Synchronized so the cached name is computed once; it tries the document attribute, then
         * the dataset attribute, then falls back to ui.
         */
        public synchronized String getDocumentName() {
            if (_documentName == null) {
                try {
                    Parser parser = ParserFactory.getParser();
                    Document doc = parser.parseXml(_update);
                    _documentName = DOC_NAME.evaluateAsString(doc);
                    if (_documentName == null) {
                        _documentName = DATASET_NAME.evaluateAsString(doc);
                    }
                    if (_documentName == null) {
                        _documentName = "ui";
                    }
                } catch (ParserException e) {
                    // On a parse failure the name stays null, so the next call tries to parse
                    // again.
                    s_log.exception(ResourceDictionary.getMessage(
                        "nonParsableXupdate", ProtocolQueue.class), e);
                }
            }
            return _documentName;
        }

        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("DomDropEvent[num=")
                .append(getNumberDropped())
                .append(" isNewest=")
                .append(isNewest())
                .append(" type=dom-change")
                .append("]:")
                .append(getUpdateXml());
            return buff.toString();
        }
    }

    /**
     * Event for queues without a payload view; it carries only the code chosen in addElement.
     */
    private final static class SimpleDropEvent
            extends AbstractDropEvent {

        private short _type = -1;

        public SimpleDropEvent(short type, boolean isNewest, int num) {
            super(isNewest, num);
            _type = type;
        }

        public short getEventType() {
            return _type;
        }


        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("SimpleDropEvent[num=")
                .append(getNumberDropped())
                .append(" isNewest=")
                .append(isNewest())
                .append(" type=")
                .append(getTypeString(_type))
                .append("]");
            return buff.toString();
        }

        /**
         * Codes 0, 2 and 4 are the ones addElement assigns to pre-DOM, post-DOM and reliable
         * queues; any other gives a generic label.
         */
        private String getTypeString(short type) {
            switch (type) {
                case 0:
                    return "pre-dom-change";
                case 2:
                    return "post-dom-change";
                case 4:
                    return "reliable-support";
                default:
                    return "Unknown Queue Type";
            }
        }
    }

    /**
     * Reads back only the plain values a message may carry: strings, numbers,
     * dates, the common collections, and arrays of these.
     */
    private final static class MessageObjectInputStream
            extends ObjectInputStream {

        /**
         * Exact class names accepted while reading; ObjectInputStream checks every class
         * descriptor it reads, including superclasses such as java.lang.Number for
         * java.lang.Integer.
         */
        private static final List MESSAGE_CLASSES = Arrays.asList(new String[] {
                "java.lang.Object", "java.lang.String", "java.lang.Boolean",
                "java.lang.Character", "java.lang.Number", "java.lang.Byte",
                "java.lang.Short", "java.lang.Integer", "java.lang.Long",
                "java.lang.Float", "java.lang.Double", "java.math.BigInteger",
                "java.math.BigDecimal", "java.util.Date", "java.util.Vector",
                "java.util.Hashtable", "java.util.ArrayList", "java.util.HashMap"});

        public MessageObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            // an array of objects is read if its element class is
            String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
            if (!name.matches("\\[+[ZBCSIJFD]") && !MESSAGE_CLASSES.contains(name)) {
                throw new InvalidClassException(name, "not a message class");
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Shared state of every drop event: which end was dropped and the running drop count at that
     * moment.
     */
    private abstract static class AbstractDropEvent
            implements DropEvent {

        private boolean _isNewest = false;
        private int _numDropped = 0;

        public AbstractDropEvent(boolean isNewest, int numDropped) {
            _isNewest = isNewest;
            _numDropped = numDropped;
        }

        public int getNumberDropped() {
            return _numDropped;
        }

        public boolean isNewest() {
            return _isNewest;
        }

        /**
         * Always the opposite of isNewest, since only two drop policies exist.
         */
        public boolean isOldest() {
            return !_isNewest;
        }
    }
}
