package com.obnonor.server.session.queues;

/**
 * Told to the QueueMonitoringService when a full protocol queue drops an entry.
 */
public interface DropEvent
{
	public short getEventType();

	public int getNumberDropped();

	public boolean isNewest();

	public boolean isOldest();
}
