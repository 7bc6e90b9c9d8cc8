/*
 * Declares what a server-to-client push connection offers: its server session, closing it,
 * checking whether it is open, a settable flush policy, and connection statistics.
 */
package com.obnonor.server.pushconnection;

import com.obnonor.server.session.ServerSession;

/**
 * A interface for Server to Client push communication.
 */
public interface PushConnection {

    public ServerSession getServerSession();

    public void close ();

    public boolean isOpen ();

    public void setFlushPolicy (FlushPolicy flushPolicy);

    public FlushPolicy getFlushPolicy();

    public ConnectionStatistics getConnectionStatistics();
}
