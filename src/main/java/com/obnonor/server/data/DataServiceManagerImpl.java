package com.obnonor.server.data;

import com.obnonor.server.data.exceptions.DataServiceException;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the data services, resources and processors that obnonor-data.xml 
 * declares, and serves the requests of the DataServiceServlet: the request's 
 * resource definition (by id, or embedded where allowed) names by its 
 * namespace the service that answers. The pre-processors run before the 
 * service, the post-processors after it; a processor that returns false ends 
 * the processing. The context's DataResponse, if any, is then written.
 */
public class DataServiceManagerImpl implements DataServiceManager, DataServiceManagerInternal
{
	public static final String MSG_CANNOT_CREATE_CLASS = "cannotCreateConfiguredClass";

	private Hashtable _namespaceToService = new Hashtable();
	private Hashtable _idToResourceDefinition = new Hashtable();
	private Vector _preProcessors = new Vector();
	private Vector _postProcessors = new Vector();
	private boolean _isEmbeddedDefinitionAllowed = false;

	/**
	 * Reads the root's attribute allow-embedded-definitions and its children 
	 * service, pre-processor and post-processor (each with a class attribute) 
	 * and resource (an id attribute and the definition as its child element).
	 */
	public void init( Document configDefinition, ServletConfig servletConfig ) throws DataServiceException
	{
		Element root = configDefinition.getRootElement();
		_isEmbeddedDefinitionAllowed = "true".equals( root.getAttribute( "allow-embedded-definitions" ) );
		for ( int i = 0; i < root.getChildCount(); i++ )
		{
			Element child = (Element) root.getChildAt( i );
			String name = child.getLocalName();
			if ( name.equals( "resource" ) )
			{
				_idToResourceDefinition.put( child.getAttribute( "id" ), child.getChildAt( 0 ) );
			}
			else if ( name.equals( "service" ) )
			{
				DataService service = (DataService) newInstance( child.getAttribute( "class" ) );
				service.init( servletConfig );
				_namespaceToService.put( service.getResourceNamespace(), service );
			}
			else if ( name.equals( "pre-processor" ) )
			{
				addPreProcessor( (DataRequestPreProcessor) newInstance( child.getAttribute( "class" ) ) );
			}
			else if ( name.equals( "post-processor" ) )
			{
				addPostProcessor( (DataRequestPostProcessor) newInstance( child.getAttribute( "class" ) ) );
			}
		}
	}

	public void destroy()
	{
		for ( Enumeration e = _namespaceToService.elements(); e.hasMoreElements(); )
		{
			( (DataService) e.nextElement() ).destroy();
		}
		_namespaceToService.clear();
		_preProcessors.removeAllElements();
		_postProcessors.removeAllElements();
	}

	/**
	 * Returns the service of a resource namespace, or null.
	 */
	public DataService getDataService( String serviceResource )
	{
		return (DataService) _namespaceToService.get( serviceResource );
	}

	public void addPreProcessor( DataRequestPreProcessor processor )
	{
		_preProcessors.addElement( processor );
	}

	public void addPostProcessor( DataRequestPostProcessor processor )
	{
		_postProcessors.addElement( processor );
	}

	public void service( HttpServletRequest request, HttpServletResponse response, ServerSession session ) throws IOException
	{
		DataRequestContextImpl context = new DataRequestContextImpl( request, response, session );
		try
		{
			Element definition;
			if ( context.hasEmbeddedServiceResourceDefinition() )
			{
				if ( !_isEmbeddedDefinitionAllowed )
				{
					throw new DataServiceException( DataServiceException.EMBEDDED_SERVICE_REQUEST_NOT_ALLOWED );
				}
				definition = context.getEmbeddedResourceDefinition();
			}
			else
			{
				definition = (Element) _idToResourceDefinition.get( context.getServiceResourceReferenceId() );
			}
			DataService service = ( definition == null ) ? null : getDataService( definition.getNamespaceUri() );
			if ( service == null )
			{
				throw new DataServiceException( DataServiceException.RESOURCE_NOT_FOUND );
			}
			context.setResource( definition, service );
			if ( preProcess( context ) )
			{
				context.setDataResponse( service.processRequest( context ) );
				postProcess( context );
			}
			if ( context.getDataResponse() != null )
			{
				context.getDataResponse().writeResult( context );
			}
		}
		catch ( DataServiceException e )
		{
			e.writeToResponse( response );
		}
	}

	/**
	 * @return false if a pre-processor ended the processing.
	 */
	private boolean preProcess( DataRequestContext context ) throws DataServiceException
	{
		for ( int i = 0; i < _preProcessors.size(); i++ )
		{
			if ( !( (DataRequestPreProcessor) _preProcessors.elementAt( i ) ).preProcessDataRequest( context ) )
			{
				return false;
			}
		}
		return true;
	}

	private void postProcess( DataRequestContext context ) throws DataServiceException
	{
		for ( int i = 0; i < _postProcessors.size(); i++ )
		{
			if ( !( (DataRequestPostProcessor) _postProcessors.elementAt( i ) ).postProcessDataRequest( context ) )
			{
				return;
			}
		}
	}

	private static Object newInstance( String className ) throws DataServiceException
	{
		try
		{
			return Class.forName( className, true, ObnonorClassLoader.getInstance() ).newInstance();
		}
		catch ( Exception e )
		{
			throw new DataServiceException( MSG_CANNOT_CREATE_CLASS, className, e );
		}
	}
}
