package com.obnonor.server.resourcepool;

import com.obnonor.util.XmlUtils;

import java.util.Vector;

/**
 * A pool of resources: checkout() hands out a free resource or creates one,
 * checkin() takes a valid resource back for reuse.
 */
public abstract class ResourcePool
{
	private ResourcePoolConfig _config = null;
	/**
	 * The free resources are used as a stack. Its monitor also guards _created and _checkedOut.
	 */
	private Vector _free = new Vector();
	private int _created = 0;
	private int _checkedOut = 0;

	public ResourcePool( ResourcePoolConfig config ) throws ResourceCreationException
	{
		_config = config;
	}

	public ResourcePoolConfig getConfig()
	{
		return _config;
	}

	public Object checkout() throws ResourceCreationException
	{
		// The counters are updated under the lock, but createResource() runs outside it, so a slow
		// creation doesn't block other checkouts and checkins.
		synchronized ( _free )
		{
			_checkedOut++;
			if ( !_free.isEmpty() )
			{
				// LIFO: the resource returned last is handed out first.
				return _free.remove( _free.size() - 1 );
			}
			_created++;
		}
		try
		{
			return createResource();
		}
		catch ( ResourceCreationException e )
		{
			// A failed creation undoes both counts, so they stay as if checkout had never been
			// called.
			synchronized ( _free )
			{
				_checkedOut--;
				_created--;
			}
			throw e;
		}
	}

	public void checkin( Object resource )
	{
		synchronized ( _free )
		{
			_checkedOut--;
			// An invalid resource is dropped, but _created is not lowered. For example, 3 created
			// and 1 returned invalid gives created=3, checkedOut=0, free=2.
			if ( isValid( resource ) )
			{
				_free.addElement( resource );
			}
		}
	}

	public String getPoolStateAsXml( int indent )
	{
		String ind = XmlUtils.getIndentation( indent );
		StringBuffer buff = new StringBuffer();
		synchronized ( _free )
		{
			buff.append( ind ).append( "<ResourcePool name=\"" ).append( XmlUtils.encode( _config.getName() ) )
				.append( "\" created=\"" ).append( _created )
				.append( "\" checkedOut=\"" ).append( _checkedOut )
				.append( "\" free=\"" ).append( _free.size() ).append( "\">" )
				.append( getAdditionalPoolInfoXml() );
			for ( int i = 0; i < _free.size(); i++ )
			{
				buff.append( "<resource>" ).append( XmlUtils.encode( getResourceInfo( _free.elementAt( i ) ) ) ).append( "</resource>" );
			}
		}
		return buff.append( "</ResourcePool>" ).toString();
	}

	protected abstract Object createResource() throws ResourceCreationException;

	protected abstract boolean isValid( Object resource );

	protected abstract String getResourceInfo( Object resource );

	public abstract String getAdditionalPoolInfoXml();
}
