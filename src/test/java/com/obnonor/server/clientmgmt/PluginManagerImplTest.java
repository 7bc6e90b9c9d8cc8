package com.obnonor.server.clientmgmt;

import static org.junit.Assert.assertTrue;

import com.obnonor.test.ObnonorTestServer;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class PluginManagerImplTest
{
	@Test
	public void pluginJarsInThePluginDirectoriesReachTheJnlp() throws Exception
	{
		ObnonorTestServer.start();
		Vector created = new Vector();
		try
		{
			create( new File( "src/main/webapp/WEB-INF/client/plugins/charts.jar" ), created );
			create( new File( "src/main/webapp/WEB-INF/client/plugins/pre-loaded/maps.jar" ), created );
			String jnlp = new String( ObnonorTestServer.read( ObnonorTestServer.open( "GET", "/jnlp" ) ), "UTF-8" );
			// Only charts.jar gets a plugin key. The pre-loaded maps.jar gets no key but is listed
			// as a jar.
			assertTrue( jnlp, jnlp.indexOf( "<argument>-plugin-key-0</argument><argument>nxplugin-charts</argument>" ) != -1 );
			assertTrue( jnlp, jnlp.indexOf( "-plugin-key-1" ) == -1 );
			assertTrue( jnlp, jnlp.indexOf( "<jar href=\"" + ObnonorTestServer.url( "/ClientClassLoader/maps.jar" ) + "\"/>" ) != -1 );
		}
		finally
		{
			// Deletes in reverse order of creation, so each file goes before its directory;
			// File.delete does not remove a directory that still holds entries.
			for ( int i = created.size() - 1; i >= 0; i-- )
			{
				( (File) created.elementAt( i ) ).delete();
			}
		}
	}

	/**
	 * Creates the file and the directories it needs, noting each one made.
	 */
	private static void create( File file, Vector created ) throws Exception
	{
		Vector dirs = new Vector();
		// Walks up to the first directory that exists. Inserting at 0 puts parents before
		// children, and only directories made here are recorded for deletion.
		for ( File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile() )
		{
			dirs.insertElementAt( dir, 0 );
		}
		for ( int i = 0; i < dirs.size(); i++ )
		{
			( (File) dirs.elementAt( i ) ).mkdir();
			created.addElement( dirs.elementAt( i ) );
		}
		file.createNewFile();
		created.addElement( file );
	}
}
