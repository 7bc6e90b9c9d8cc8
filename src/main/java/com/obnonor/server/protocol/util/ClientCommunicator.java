package com.obnonor.server.protocol.util;

import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.server.messaging.MessagingService;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * ClientCommunicator provides utility functions for constructing messages to be
 * sent to the client.
 * 
 */
public class ClientCommunicator extends MessageCollector {

	/**
	 * The only placeholder, {0}, is filled with the session id by constructSessionTimeoutProtocol.
	 * The pattern holds no single quotes, which MessageFormat would treat as quoting.
	 */
	private static final MessageFormat SESSION_TIMEOUT_PROTOCOL_FORMAT = new MessageFormat(
			"<protocol>"
					+ "<csp:command-list sessionId=\"{0}\" xmlns:csp=\""
					+ "http://obnonor.com/protocol" + "\">"
					+ "<csp:session-timeout />" + "</csp:command-list>"
					+ "</protocol>");

	/**
	 * Unlike the timeout protocol this carries no sessionId attribute, so it is a constant and
	 * needs no formatting.
	 */
	private static final String SESSION_REJECTED_PROTOCOL = "<protocol>"
			+ "<csp:command-list xmlns:csp=\"" + "http://obnonor.com/protocol"
			+ "\">" + "<csp:session-rejected />" + "</csp:command-list>"
			+ "</protocol>";

	/**
	 * Bare tags without the protocol wrapper, queued into the outgoing command stream by
	 * sessionTimeout and sessionFailedover.
	 */
	private static final String SESSION_TIMEOUT_TAG = "<csp:session-timeout />";
	private static final String SESSION_FAILEDOVER_TAG = "<csp:session-failedover />";
	
	/**
	 * {0} becomes "true" or "false" from the nag flag, and {1} is the XML from
	 * SessionConfig.toXml(), placed as child markup.
	 */
	private static final MessageFormat SESSION_CONFIG_TAG_FORMAT = new MessageFormat(
			"<csp:session-configuration nag=\"{0}\">{1}</csp:session-configuration>");

	/**
	 * Holds the next number to hand out. With post-increment the first number issued is 1, and
	 * after 1 and 2 have been issued getCurrentSequenceNumber returns 3.
	 */
	private int _seqno = 1;
	private PerformanceMeter _perfMeter = null;
	private PingRegistry _pingRegistry = null;
	private ReliableMessageBucket _reliableMessageBucket = null;
	private Vector _notificationObjects = new Vector();	
	private ClientCommunicatorStats _stats = null;

	/**
	 * Constructor
	 * 
	 * @param session
	 *            the session
	 * @param perfMeter
	 *            the PerformanceMeter
	 * @param pingRegistry
	 *            the PingRegistry
	 * @param rmb
	 *            the ReliableMessageBucket
	 */
	public ClientCommunicator(ServerSession session, PerformanceMeter perfMeter,
			PingRegistry pingRegistry, ReliableMessageBucket rmb) {
		super(session, new Object());
		_perfMeter = perfMeter;
		_pingRegistry = pingRegistry;
		_reliableMessageBucket = rmb;
		_stats = new ClientCommunicatorStats();
	}

	/**
	 * Gets the next sequence number and increments the counter. Sequence
	 * numbers are used for reliably sending messages.
	 */
	protected int getNextSequenceNumber() {
		return _seqno++;
	}
	
	/**
	 * Adds the message to the reliable msg bucket so it can be recovered in the
	 * case where the client misses the ACK
	 */
	protected void addReliableMessageToBucket(int seqno,
			String msg) {
		// The bucket takes the sequence number boxed as an Integer alongside the message text.
		_reliableMessageBucket.addMessage(msg, new Integer(seqno));
	}

	/**
	 * Live messages get a plain Vector, while every other type gets a ProtocolQueue tied to this
	 * session id and type.
	 */
	protected Vector getQueue(String sessionId, short type) {
		if (type == LIVE_MESSAGE) {
			return new Vector();
		}
		else {
			return new ProtocolQueue(sessionId, type);
		}
	}
	
	/**
	 * Acknowledge a message
	 * 
	 * @param seqno
	 *            the sequence number of the message to be acknowledged
	 */
	public synchronized void ackMessage(int seqno) {
		// Each delegating method times its call to super and stops the token in finally, so a
		// throwing call still closes its measurement.
		Token token = _perfMeter
				.start("ClientCommunicator.ackMessage()");
		try {
			super.ackMessage(seqno);
			// Runs only if super.ackMessage returns normally, so a failed ack leaves the largest
			// ack id unchanged.
			_stats.updateLargestAckIdSentToClient( seqno );
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Negative acknowledge a message
	 * 
	 * @param seqno
	 *            the sequence number of the message being negative
	 *            acknowledged
	 */
	public synchronized void nakMessage(int seqno) {
		Token token = _perfMeter
				.start("ClientCommunicator.nakMessage( int )");
		try {
			super.nakMessage(seqno);
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Negative acknowledge a range of messages
	 * 
	 * @param seqnoStart
	 *            the sequence number of the first message being negative
	 *            acknowledged
	 * @param seqnoEnd
	 *            the sequence number of the last message being negative
	 *            acknowledged
	 */
	public synchronized void nakMessages(int seqnoStart, int seqnoEnd) {
		Token token = _perfMeter
				.start("ClientCommunicator.nakMessages( int, int )");
		try {
			super.nakMessages(seqnoStart, seqnoEnd);
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Close push connection.
	 */
	public synchronized void closePushConnection() {
		Token token = _perfMeter
				.start("ClientCommunicator.closePushConnection()");
		try {
			super.closePushConnection();
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Open push connection.
	 */
	public synchronized void openPushConnection() {
		Token token = _perfMeter
				.start("ClientCommunicator.openPushConnection()");
		try {
			super.openPushConnection();
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Add all pending queued messages to the current protocol.
	 * 
	 * @return the new message
	 */
	public synchronized String constructProtocol() {
		Token token = _perfMeter
				.start("ClientCommunicator.constructProtocol()");
		try {
			return super.constructProtocol();
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Ping. Registers the ping id and sends a ping command.
	 * 
	 * @param pingId
	 *            the ping id
	 */
	public synchronized void ping(String pingId) {
		Token token = _perfMeter
				.start("ClientCommunicator.ping()");
		try {
			// The id is registered before the ping is queued, so it is already present when any
			// reply can arrive.
			_pingRegistry.addPingId(pingId);
			super.ping(pingId);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Ping with pingId set to "noReply" such that the client will not attempt
	 * to reply with a pingReply
	 */
	public synchronized void pingWithNoReply() {
		Token token = _perfMeter
				.start("ClientCommunicator.pingWithNoReply()");
		try {
			// The id is not added to the ping registry, so no entry is left waiting for a reply.
			super.ping("noReply");
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Reply to a ping
	 * 
	 * @param pingId
	 *            the ping ID
	 */
	public synchronized void pingReply(String pingId) {
		Token token = _perfMeter
				.start("ClientCommunicator.pingReply()");
		try {
			super.pingReply(pingId);
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Publish a message
	 * 
	 * @param topic
	 *            the topic
	 * @param msg
	 *            the message
	 */
	public synchronized void publishMessage(String topic, byte[] msg) {
		Token token = _perfMeter
				.start("ClientCommunicator.publishMessage( byte[] )");
		try {
			super.publishMessage(topic, msg);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Publish a message
	 * 
	 * @param topic
	 *            the topic
	 * @param msg
	 *            the message
	 */
	public synchronized void publishMessage(String topic, Document msg) {
		Token token = _perfMeter
				.start("ClientCommunicator.publishMessage( Document )");
		try {
			super.publishMessage(topic, msg);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Publish a message
	 * 
	 * @param topic
	 *            the topic
	 * @param msg
	 *            the message
	 */
	public synchronized void publishMessage(String topic, Element msg) {
		Token token = _perfMeter
				.start("ClientCommunicator.publishMessage( Element )");
		try {
			super.publishMessage(topic, msg);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Publish a message
	 * 
	 * @param topic
	 *            the topic
	 * @param msg
	 *            the message
	 */
	public synchronized void publishMessage(String topic, Serializable msg) {
		Token token = _perfMeter
				.start("ClientCommunicator.publishMessage( Serializable )");
		try {
			super.publishMessage(topic, msg);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Publish a message
	 * 
	 * @param topic
	 *            the topic
	 * @param data
	 *            the message
	 */
	public synchronized void publishMessage(String topic, String data) {
		Token token = _perfMeter
				.start("ClientCommunicator.publishMessage( String )");
		try {
			// Only the String overload checks for the live topic, and a null topic throws here.
			if (topic.equals(MessagingService.OBNONOR_INTERNAL_LIVE_TOPIC)) {
				super.publishLiveMessage(topic, data);
			} else {
				super.publishMessage(topic, data);
			}
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Publish a message
	 * 
	 * @param topic
	 *            the topic
	 * @param msg
	 *            the message
	 */
	public synchronized void publishMessage(String topic, XmlSerializable msg) {
		Token token = _perfMeter
				.start("ClientCommunicator.publishMessage( XmlSerializable )");
		try {
			super.publishMessage(topic, msg);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Allows for custom data to accompany any dom state changes.
	 * @param o
	 */
	public synchronized void addNotificationObject(Object o) {
		// Duplicates are kept, and removeNotificationObject drops only the first equal entry.
		_notificationObjects.addElement(o);
	}
	
	/**
	 * Removes a custom data object from the notify queue.
	 * @param o
	 */
	public synchronized void removeNotificationObject(Object o) {
		_notificationObjects.removeElement(o);
	}
	
	/**
	 * Register Document
	 * 
	 * @param docId
	 *            the document ID
	 * @param docRoot
	 *            the document root
	 */
	public synchronized void registerDocumentForClientAndServer(String docId,
			Document docRoot) {
		Token token = _perfMeter
				.start("ClientCommunicator.registerDocumentForClientAndServer()");
		try {
			super.registerDocumentForClientAndServer(docId, docRoot);
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Unregister Document
	 * 
	 * @param docId
	 *            the document ID
	 */
	public synchronized void unregisterDocument(String docId) {
		Token token = _perfMeter
				.start("ClientCommunicator.unregisterDocument()");
		try {
			super.unregisterDocument(docId);
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Update Document Dom
	 * 
	 * @param docId
	 *            the document ID
	 * @param updateXml
	 *            the xml document
	 */
	public synchronized void updateDocumentDom(String docId, String updateXml) {
		Token token = _perfMeter
				.start("ClientCommunicator.updateDocumentDom()");
		try {
			super.updateDocumentDom(docId, updateXml);
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Update UI Dom
	 * 
	 * @param updateXml
	 *            the xml document
	 */
	public synchronized void updateUiDom(String updateXml) {
		Token token = _perfMeter
				.start("ClientCommunicator.updateUiDom()");
		try {
			super.updateUiDom(updateXml);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	public synchronized void nakFailure(int seqno) {
		Token token = _perfMeter
				.start("ClientCommunicator.nakFailure()");
		try {
			super.nakFailure(seqno);
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	public synchronized void resendReliableMessage(String msgToResend) {
		Token token = _perfMeter
				.start("ClientCommunicator.resendReliableMessage()");
		try {
			super.resendReliableMessage(msgToResend);
			// Counted only after super returns normally, so a failed resend is not included.
			_stats.incReliableMessagesResent();
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	/**
	 * Unlike the other delegates this method is not synchronized on this instance.
	 */
	public void addMessage( String msg ) {
		Token token = _perfMeter
				.start("ClientCommunicator.addMessage()");
		try {
			super.addMessage( msg );
		} finally {
			_perfMeter.stop(token);
		}
	}
	
	
	public int getCurrentSequenceNumber() {
		return _seqno;
	}
	
	public static String constructSessionTimeoutProtocol(String sessionId) {
		// MessageFormat renders a null session id as the text "null".
		return SESSION_TIMEOUT_PROTOCOL_FORMAT.format(new String[] {sessionId});
	}
	
	public static String constructSessionRejectedProtocol() {
		return SESSION_REJECTED_PROTOCOL;
	}
	
	public void setReliableMessageBucket(ReliableMessageBucket rmb) {
		_reliableMessageBucket = rmb;
	}
	
	public ReliableMessageBucket getOutgoingMessageCache() {
		return _reliableMessageBucket;
	}
	
	public ClientCommunicatorStats getStats() {
		return _stats;
	}
	
	/**
	 * The timeout tag is queued after DOM changes, then pending live messages and the reliable
	 * bucket are cleared so nothing is delivered or resent after it.
	 */
	public synchronized void sessionTimeout() {
		addPostDomChangeMessage(SESSION_TIMEOUT_TAG);
		cleanLiveMessage();
		if (_reliableMessageBucket != null) {
			_reliableMessageBucket.clean();
		}	
	}
	
	public synchronized void sessionFailedover() {
		// Queued before DOM changes, whereas the timeout tag goes after them.
		addPreDomChangeMessage(SESSION_FAILEDOVER_TAG);
	}
	
	public synchronized void registerDocumentForClient(String docId, Document dom) {
		// Registered for the client side only and without a timing measurement.
		registerDocument(docId, "client", dom);
	}
	
	public synchronized void sendSessionConfig(SessionConfig sessionConfig, boolean nag) {
		// A null sessionConfig throws NullPointerException from toXml().
		addPreDomChangeMessage(SESSION_CONFIG_TAG_FORMAT.format(new String[] { String.valueOf(nag), sessionConfig.toXml() }));
	}
	
	public synchronized ProtocolContent constructProtocolForServer() {
		// Calls super directly, so this path is not timed by the PerformanceMeter.
		String protocolContent = super.constructProtocol();
		// The list is copied and cleared under the same lock as addNotificationObject, so each
		// object lands in exactly one batch. The clone is shallow, so the objects themselves are
		// shared.
		Vector temp = (Vector)_notificationObjects.clone();
		_notificationObjects.clear();
		return new ProtocolContent(protocolContent, temp);
	}

}
