/*
 * Collects outgoing protocol content for one session in queues and turns it into a single XML
 * protocol string on demand. Public methods turn pings, published messages, XUpdate fragments,
 * document registrations and acks or naks into tag strings. Each one appends its tag to a queue,
 * sets the new-content flag and wakes one thread waiting on the notification object.
 * constructProtocol drains every queue into one document and clears the flag, so queued content is
 * sent once. When reliable messaging is enabled, part of that content is also wrapped with a
 * sequence number and handed to the subclass.
 */
package com.obnonor.protocol.util;

import com.obnonor.session.NxSession;
import com.obnonor.util.Base64;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses supply sequence numbers and keep sent reliable wrappers through the two abstract
 * methods, and may override getQueue to supply their own queue instances; the public methods and
 * constructProtocol share all queues under the instance lock.
 */
public abstract class MessageCollector implements NamespaceConstants {
  /**
   * Queue type codes passed to getQueue. DOM is requested once per document name, the others once
   * each in the constructor.
   */
  public static final short MESSAGING = 0;
  public static final short RELIABLE = 1;
  public static final short PRE_DOM = 2;
  public static final short DOM = 3;
  public static final short POST_DOM = 4;
  public static final short LIVE_MESSAGE = 5;

  protected static final MessageFormat PROTOCOL_START_TAG_FORMAT =
      new MessageFormat("<protocol sessionId=\"{0}\">");

  private static final MessageFormat EMPTY_PROTOCOL =
      new MessageFormat("<protocol sessionId=\"{0}\" />");

  /**
   * Locks the shared format because a static call holds no instance lock and MessageFormat is not
   * thread-safe.
   */
  public static String constructEmptyProtocol(String sessionId) {
    synchronized (EMPTY_PROTOCOL) {
      return EMPTY_PROTOCOL.format(new String[] {sessionId});
    }
  }

  protected static final String PROTOCOL_NOSESSIONID_START_TAG =
      "<protocol>";
  protected static final String PROTOCOL_END_TAG = "</protocol>";

  protected static final MessageFormat COMMAND_LIST_START_TAG_FORMAT =
      new MessageFormat("<csp:command-list sessionId=\"{0}\" xmlns:csp=\"http://obnonor.com/protocol\">");
  protected static final String COMMAND_LIST_NOSESSIONID_TAG =
      "<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\">";
  protected static final String COMMAND_LIST_END_TAG = "</csp:command-list>";

  protected static final String OPEN_PUSH_CONNECTION_TAG =
      "<csp:open-push-connection/>";
  private static final String CLOSE_PUSH_CONNECTION_TAG =
      "<csp:close-push-connection/>";

  private static final MessageFormat PING_TAG_FORMAT =
      new MessageFormat("<csp:ping id=\"{0}\"/>");
  private static final MessageFormat PING_REPLY_TAG_FORMAT =
      new MessageFormat("<csp:ping-reply id=\"{0}\"/>");

  private static final String UPDATES_START_TAG = "<csp:updates>";
  private static final String UPDATES_END_TAG = "</csp:updates>";
  private static final MessageFormat MODIFICATIONS_DOCUMENT_START_TAG_FORMAT =
      new MessageFormat("<xu:modifications document=\"{0}\" xmlns:xu=\"http://obnonor.com/xupdate\">");
  private static final String MODIFICATIONS_END_TAG = "</xu:modifications>";

  /**
   * The third argument is inserted verbatim, so callers pass content that is already a CDATA
   * section or escaped markup.
   */
  private static final MessageFormat MESSAGE_TAG_FORMAT =
      new MessageFormat("<csp:message topic=\"{0}\" encoding=\"{1}\">{2}</csp:message>");
  private static final MessageFormat CDATA_TAG_FORMAT =
      new MessageFormat("<![CDATA[{0}]]>");
  // a "]]>" in a section's text: the section ends after "]]" and the next begins with ">"
  private static final String CDATA_END_SPLIT = "]]]]><![CDATA[>";
  private static final MessageFormat XMLSERIALIZABLE_TAG_FORMAT =
      new MessageFormat("<csp:obnonorXmlSerializable class=\"{0}\">{1}</csp:obnonorXmlSerializable>");

  private static final MessageFormat RELIABLE_MESSAGE_START_TAG_FORMAT =
      new MessageFormat("<rmsg:reliable-message-wrapper seqno=\"{0}\" xmlns:rmsg=\"http://obnonor.com/reliableMessaging\">");
  private static final String RELIABLE_MESSAGE_END_TAG = "</rmsg:reliable-message-wrapper>";

  private static final MessageFormat MESSAGE_ACK_TAG_FORMAT =
      new MessageFormat("<rmsg:message-ack seqno=\"{0}\" xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"/>");
  private static final MessageFormat MESSAGE_NAK_SINGLE_TAG_FORMAT =
      new MessageFormat("<rmsg:message-nak seqno=\"{0}\" xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"/>");
  private static final MessageFormat MESSAGE_NAK_INTERVAL_TAG_FORMAT =
      new MessageFormat("<rmsg:message-nak xmlns:rmsg=\"http://obnonor.com/reliableMessaging\">"
                                    + "<rmsg:seqno-interval start=\"{0}\" end=\"{1}\" />"
                                    + "</rmsg:message-nak>");
  private static final MessageFormat NAK_FAILURE_TAG_FORMAT =
      new MessageFormat("<rmsg:nak-failure seqno=\"{0}\" xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"/>");

  private static final MessageFormat REGISTER_DOCUMENT_TAG_FORMAT =
      new MessageFormat("<csp:register-document name=\"{0}\" location=\"{1}\">{2}</csp:register-document>");
  private static final MessageFormat UNREGISTER_DOCUMENT_TAG_FORMAT =
      new MessageFormat("<csp:unregister-document name=\"{0}\"/>");

  /**
   * The five queues below start null and are filled by getQueue in the constructor.
   */
  private Vector _messagingMessages = null;
  private Vector _internalLiveMessages = null;
  private Vector _cspReliableMessages = null;
  private Vector _preDomChangeCspMessages = null;
  private Vector _postDomChangeCspMessages = null;
  /**
   * Raw reliable-messaging tags; this queue does not come from getQueue and is written ahead of
   * any command list.
   */
  private Vector _rmsgMessages = new Vector();

  /**
   * Maps a document name to its queue of XUpdate fragments; a document gets an entry on its first
   * update, and all entries are dropped when written.
   */
  private Hashtable _domUpdates = new Hashtable();
  /**
   * Set by openPushConnection and reset by constructProtocol after the open-push tag is written
   * once.
   */
  private boolean _wasOpenPushConnectionCalled = false;
  /**
   * Volatile so isThereNewContent can be read without the instance lock.
   */
  private volatile boolean _isThereNewContent = false;
  protected NxSession _session = null;
  /**
   * May be null, in which case adding content wakes no one.
   */
  private Object _notificationObject = null;

  /**
   * getQueue is called here, before any subclass constructor body runs, so an override must not
   * depend on state that body sets.
   */
  public MessageCollector(NxSession session, Object notification) {
    _session = session;
    _notificationObject = notification;
    _messagingMessages = getQueue(_session.getSessionId(),
        MessageCollector.MESSAGING);
    _internalLiveMessages = getQueue(_session.getSessionId(),
        MessageCollector.LIVE_MESSAGE);
    _cspReliableMessages = getQueue(_session.getSessionId(),
        MessageCollector.RELIABLE);
    _preDomChangeCspMessages = getQueue(_session.getSessionId(),
        MessageCollector.PRE_DOM);
    _postDomChangeCspMessages = getQueue(_session.getSessionId(),
        MessageCollector.POST_DOM);
  }

  /**
   * Called once per reliable wrapper built in constructProtocol; the value becomes the wrapper's
   * seqno attribute.
   */
  protected abstract int getNextSequenceNumber();
  /**
   * Receives exactly the wrapper string that constructProtocol also appends to its output.
   */
  protected abstract void addReliableMessageToBucket(int seqno, String msg);

  /**
   * Queues no tag; the open-push tag is added at the end of the next command list.
   */
  public synchronized void openPushConnection() {
    _wasOpenPushConnectionCalled = true;
    _isThereNewContent = true;
  }

  /**
   * Always goes to the pre-DOM queue, never into a reliable wrapper, even when reliable messaging
   * is enabled.
   */
  public synchronized void closePushConnection() {
    addPreDomChangeMessage(CLOSE_PUSH_CONNECTION_TAG);
  }

  /**
   * The id is XML-escaped before it goes into the attribute.
   */
  public synchronized void ping(String pingId) {
    addPreDomChangeMessage(PING_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(pingId) }));
  }

  public synchronized void pingReply(String pingId) {
    addPreDomChangeMessage(PING_REPLY_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(pingId) }));
  }

  /**
   * UI updates are filed under the document name "ui".
   */
  public synchronized void updateUiDom(String xupdate) {
    updateDom("ui", xupdate);
  }

  public synchronized void updateDocumentDom(String document, String xupdate) {
    updateDom(document, xupdate);
  }

  /**
   * Splits any "]]>" in the text so the CDATA section stays well formed; for example "a]]>b"
   * becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
   */
  public synchronized void publishMessage(String topic, String content) {
    publishMessage(topic, "UTF8",
        CDATA_TAG_FORMAT.format(new String[] { content.replace("]]>", CDATA_END_SPLIT) }));
  }

  /**
   * Base64 text is wrapped in CDATA without the "]]>" split applied to plain text.
   */
  public synchronized void publishMessage(String topic, byte[] content) {
    String encodedContent = new String(Base64.encode(content));
    publishMessage(topic, "BASE64",
        CDATA_TAG_FORMAT.format(new String[] { encodedContent }));
  }

  /**
   * Uses Java serialization, so the receiver needs the same class to read the object back.
   */
  public synchronized void publishMessage(String topic, Serializable object) {
    try {
      // publish serializable object as a base64Binary encoded
      // string of data.
      ByteArrayOutputStream baos =
          new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
      oos.close();

      String encodedContent =
      new String(Base64.encode(baos.toByteArray()));
      publishMessage(topic, "SERIALIZABLE",
                     CDATA_TAG_FORMAT.format(new String[] {
                                             encodedContent }));
    } catch (IOException e) {
      // On failure the error is logged and nothing is queued, so the caller is not told.
      LogFactory.getLog("Protocol").exception("The object you tried to publish caused an error during serialization", e);
    }
  }

  /**
   * The class name goes into the attribute and the object's XML is escaped as text rather than
   * wrapped in CDATA.
   */
  public synchronized void publishMessage(String topic, XmlSerializable object) {
    String content = object.toXml();
    String xmlSerializableTag =
      XMLSERIALIZABLE_TAG_FORMAT.format(new String[] {
                                        object.getClass().getName(),
                                        XmlUtils.encode(content)
      });
    publishMessage(topic, "XMLSERIALIZABLE", xmlSerializableTag);
  }

  /**
   * The element's XML is wrapped in CDATA as is.
   */
  public synchronized void publishMessage(String topic, Element element) {
    publishMessage(topic, "XMLELEMENT", CDATA_TAG_FORMAT.format(
      new String[] { element.toXml(false) } ));
  }

  public synchronized void publishMessage(String topic, Document document) {
    publishMessage(topic, "XMLDOCUMENT", CDATA_TAG_FORMAT.format(
      new String[] { document.toXml(false) } ));
  }

  /**
   * Like the text publishMessage, but the tag goes to the live-message queue, which
   * cleanLiveMessage can empty before it is sent.
   */
  public synchronized void publishLiveMessage(String topic, String content) {
    publishLiveMessage(topic, "UTF8",
        CDATA_TAG_FORMAT.format(new String[] { content.replace("]]>", CDATA_END_SPLIT) }));
  }

  /**
   * Drops queued live messages without the instance lock and leaves the new-content flag
   * unchanged.
   */
  public void cleanLiveMessage() {
    _internalLiveMessages.clear();
  }

  /**
   * Ack and nak tags go to the raw queue and are written ahead of the command lists, never inside
   * a wrapper.
   */
  public synchronized void ackMessage(int seqno) {
    String msg = MESSAGE_ACK_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(String.valueOf(seqno)) });
    addRmsgNamespaceMessage(msg);
  }

  public synchronized void nakMessage(int seqno) {
    String msg = MESSAGE_NAK_SINGLE_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(String.valueOf(seqno)) });
    addRmsgNamespaceMessage(msg);
  }

  /**
   * Both bounds are written unchanged as the interval's start and end attributes.
   */
  public synchronized void nakMessages(int seqnoStart, int seqnoEnd) {
    String msg = MESSAGE_NAK_INTERVAL_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(String.valueOf(seqnoStart)),
        XmlUtils.encode(String.valueOf(seqnoEnd)) });
    addRmsgNamespaceMessage(msg);
  }

  public synchronized void nakFailure(int seqno) {
    String msg = NAK_FAILURE_TAG_FORMAT.format(new String[] {
        String.valueOf(seqno) });
    addRmsgNamespaceMessage(msg);
  }

  /**
   * The given string is queued as is, so a stored wrapper is resent whole, ahead of the next
   * command lists.
   */
  public synchronized void resendReliableMessage(String message) {
    addRmsgNamespaceMessage(message);
  }

  /**
   * Registers with location "both"; the document's XML is sent in CDATA through addMessage.
   */
  public synchronized void registerDocumentForClientAndServer(String name,
      Document document) {
    registerDocument(name, "both", document);
  }

  /**
   * Goes through addMessage, so it is reliable when reliable messaging is enabled and pre-DOM
   * otherwise.
   */
  public synchronized void unregisterDocument(String name) {
    addMessage(UNREGISTER_DOCUMENT_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(name) }));
  }

  /**
   * Example with session id "s1", reliable messaging off and one ping "p" queued: the result is a
   * protocol tag with sessionId "s1" holding a command list with that id, which holds only the
   * ping tag. Every queue is empty afterwards.
   */
  public synchronized String constructProtocol() {
    StringBuffer sbuf = new StringBuffer();


    // Check if first message.  If no session yet, create with no id.
    if (_session.getSessionId() == null) {
      sbuf.append(PROTOCOL_NOSESSIONID_START_TAG);
    } else {
      sbuf.append(PROTOCOL_START_TAG_FORMAT.format(new String[] {
          _session.getSessionId() }));
    }


    // Write raw RMSG messages.
    writeRmsgMessages(sbuf);


    // Create a reliable message wrapper if there are messages to put
    // into it.
    if (_session.getSessionConfig().isReliableMessagingEnabled() &&
        (_cspReliableMessages.size() > 0
          || !_domUpdates.isEmpty()
          || _messagingMessages.size() > 0
          || _internalLiveMessages.size() > 0)) {

      StringBuffer sbuf2 = new StringBuffer();
      // For example, if this returns 7 and one published message is queued, the wrapper carries
      // seqno "7" around a command list holding that message.
      int seqno = getNextSequenceNumber();
      sbuf2.append(RELIABLE_MESSAGE_START_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(String.valueOf(seqno)) }));

      sbuf2.append(COMMAND_LIST_START_TAG_FORMAT.format(new String[] {
          _session.getSessionId() }));

      // These writers drain their queues, so the same content is not repeated in the plain command
      // list that follows.
      writeCspReliableMessages(sbuf2);
      writeDomUpdatesTag(sbuf2);
      writeMessagingMessages(sbuf2);
      writeLiveMessages(sbuf2);

      sbuf2.append(COMMAND_LIST_END_TAG);
      sbuf2.append(RELIABLE_MESSAGE_END_TAG);
      sbuf.append(sbuf2.toString());

      // The subclass receives the wrapper so that it can be resent later.
      addReliableMessageToBucket(seqno, sbuf2.toString());
    }


    // Add command list.  Don't have an id yet?  Don't give one.
    if (_session.getSessionId() == null) {
      sbuf.append(COMMAND_LIST_NOSESSIONID_TAG);
    } else {
      sbuf.append(COMMAND_LIST_START_TAG_FORMAT.format(new String[] {
          XmlUtils.encode(_session.getSessionId()) }));
    }

    // Order inside the command list: pre-DOM tags, DOM updates, published and live messages,
    // post-DOM tags, then the open-push tag.
    writePreDomChangeMessages(sbuf);
    writeDomUpdatesTag(sbuf);
    writeMessagingMessages(sbuf);
    writeLiveMessages(sbuf);
    writePostDomChangeMessages(sbuf);
    if (_wasOpenPushConnectionCalled) {
      sbuf.append(OPEN_PUSH_CONNECTION_TAG);
      _wasOpenPushConnectionCalled = false;
    }
    sbuf.append(COMMAND_LIST_END_TAG);
    sbuf.append(PROTOCOL_END_TAG);

    // Cleared only after every queue is drained; content added later sets the flag again.
    _isThereNewContent = false;

    return sbuf.toString();
  }

  public String constructEmptyProtocol() {
    return constructEmptyProtocol(_session.getSessionId());
  }

  public Object getNotificationObject() {
    return _notificationObject;
  }

  public boolean isThereNewContent() {
    return _isThereNewContent;
  }

  /**
   * By default each call returns a new empty Vector, so nothing is shared between instances or
   * carried over between sessions.
   */
  protected Vector getQueue(String sessionId, short type) {
    return new Vector();
  }

  /**
   * Routes a command into the reliable queue when reliable messaging is enabled and into the
   * pre-DOM queue otherwise.
   */
  protected void addMessage(String msg) {
    if (_session.getSessionConfig().isReliableMessagingEnabled()) {
      _cspReliableMessages.addElement(msg);
      _isThereNewContent = true;
      notifyObject();
    } else {
      addPreDomChangeMessage(msg);
    }
  }

  protected void addPreDomChangeMessage(String msg) {
    _preDomChangeCspMessages.addElement(msg);
    _isThereNewContent = true;
    notifyObject();
  }

  protected void addPostDomChangeMessage(String msg) {
    _postDomChangeCspMessages.addElement(msg);
    _isThereNewContent = true;
    notifyObject();
  }

  protected void registerDocument(String name, String location,
      Document doc) {
    // Locks the shared format because this method is not synchronized itself.
    synchronized (REGISTER_DOCUMENT_TAG_FORMAT) {
      String tag = REGISTER_DOCUMENT_TAG_FORMAT.format(new String[] {
          XmlUtils.encode(name), XmlUtils.encode(location),
          CDATA_TAG_FORMAT.format(new String[] {
                                  doc.toXml(false) }) });
      addMessage(tag);
    }
  }

  /**
   * Topic and encoding are escaped; the content must already be prepared by the caller.
   */
  private void publishMessage(String topic, String encoding, String content) {
    String tag = MESSAGE_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(topic), XmlUtils.encode(encoding), content });
    _messagingMessages.addElement(tag);
    _isThereNewContent = true;
    notifyObject();
  }

  private void publishLiveMessage(String topic, String encoding, String content) {
    String tag = MESSAGE_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(topic), XmlUtils.encode(encoding), content });
    _internalLiveMessages.addElement(tag);
    _isThereNewContent = true;
    notifyObject();
  }

  private void updateDom(String document, String xupdate) {
    Vector v = null;
    // The first update for a document gets its queue from getQueue with type DOM; later updates
    // append to that queue in call order.
    if (!_domUpdates.containsKey(document)) {
      v = getQueue(_session.getSessionId(), MessageCollector.DOM);
      _domUpdates.put(document, v);
    } else {
      v = (Vector)_domUpdates.get(document);
    }
    v.addElement(xupdate);
    _isThereNewContent = true;
    notifyObject();
  }

  /**
   * Returns without writing anything when no document has updates, so no empty updates element
   * appears.
   */
  private void writeDomUpdatesTag(StringBuffer sbuf) {
    if (_domUpdates.isEmpty()) {
      return;
    }

    sbuf.append(UPDATES_START_TAG);

    // Hashtable keys come in no set order, so the order of documents in the output may differ from
    // the order of the calls; within one document the order is kept.
    Enumeration e = _domUpdates.keys();
    while (e.hasMoreElements()) {
      String documentName = (String) e.nextElement();
      sbuf.append(MODIFICATIONS_DOCUMENT_START_TAG_FORMAT.format(new String[] {
        XmlUtils.encode(documentName) }));

      Vector xupdates = (Vector)_domUpdates.get(documentName);
      Enumeration e1 = xupdates.elements();
      while (e1.hasMoreElements()) {
        sbuf.append((String)e1.nextElement());
      }

      sbuf.append(MODIFICATIONS_END_TAG);
    }
    sbuf.append(UPDATES_END_TAG);

    // Removes every document entry, so the next update for a document asks getQueue for a new
    // queue.
    _domUpdates.clear();
  }

  /**
   * This writer and the four below append their tags in insertion order and then empty the queue.
   */
  private void writePreDomChangeMessages(StringBuffer sbuf) {
    if (_preDomChangeCspMessages.size() > 0) {
      for (int i = 0; i < _preDomChangeCspMessages.size(); i++) {
        sbuf.append((String)_preDomChangeCspMessages.elementAt(i));
      }
      _preDomChangeCspMessages.removeAllElements();
    }
  }

  private void writePostDomChangeMessages(StringBuffer sbuf) {
    if (_postDomChangeCspMessages.size() > 0) {
      for (int i = 0; i < _postDomChangeCspMessages.size(); i++) {
        sbuf.append((String)_postDomChangeCspMessages.elementAt(i));
      }
      _postDomChangeCspMessages.removeAllElements();
    }
  }

  private void writeMessagingMessages(StringBuffer sbuf) {
    if (_messagingMessages.size() > 0) {
      for (int i = 0; i < _messagingMessages.size(); i++) {
        sbuf.append((String)_messagingMessages.elementAt(i));
      }
      _messagingMessages.removeAllElements();
    }
  }

  private void writeCspReliableMessages(StringBuffer sbuf) {
    if (_cspReliableMessages.size() > 0) {
      for (int i = 0; i < _cspReliableMessages.size(); i++) {
        sbuf.append((String)_cspReliableMessages.elementAt(i));
      }
      _cspReliableMessages.removeAllElements();
    }
  }

  private void writeLiveMessages(StringBuffer sbuf) {
    if (_internalLiveMessages.size() > 0) {
      for (int i = 0; i < _internalLiveMessages.size(); i++) {
        sbuf.append((String)_internalLiveMessages.elementAt(i));
      }
      _internalLiveMessages.removeAllElements();
    }
  }

  private void writeRmsgMessages(StringBuffer sbuf) {
    if (_rmsgMessages.size() > 0) {
      for (int i = 0; i < _rmsgMessages.size(); i++) {
        sbuf.append((String)_rmsgMessages.elementAt(i));
      }
      _rmsgMessages.removeAllElements();
    }
  }

  /**
   * Sets the flag and wakes a waiter like the other add methods, even though this queue bypasses
   * the command list.
   */
  private void addRmsgNamespaceMessage(String msg) {
    _rmsgMessages.addElement(msg);
    _isThereNewContent = true;
    notifyObject();
  }

  /**
   * Wakes at most one waiting thread; the lock on the notification object is required by notify.
   */
  private void notifyObject() {
    if (_notificationObject != null) {
      synchronized (_notificationObject) {
        _notificationObject.notify();
      }
    }
  }
}
