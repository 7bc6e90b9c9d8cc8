package com.obnonor.server.clientmgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.common.util.Configuration;
import com.obnonor.test.ObnonorTestServer;
import com.obnonor.xml.Document;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DesktopDeploymentManifestServletTest
{
	private static final String SERVLET = "/DesktopManifestServlet";

	@BeforeClass
	public static void start() throws Exception
	{
		ObnonorTestServer.start();
	}

	@Test
	public void manifestListsTheDeploymentThenTheAppletParameters() throws Exception
	{
		HttpURLConnection c = ObnonorTestServer.open( "GET", SERVLET );
		assertEquals( 200, c.getResponseCode() );
		assertTrue( c.getContentType(), c.getContentType().startsWith( "text/xml" ) );
		String manifest = new String( ObnonorTestServer.read( c ), "UTF-8" );
		assertTrue( manifest, manifest.startsWith( "<desktopClientManifest majorVersion=\"1\" minorVersion=\"0\" maintenanceVersion=\"0\" buildNumber=\"1\" >" ) );
		// Each fragment must appear after the previous one, because each search starts where the
		// last match was found.
		String[] inOrder = {
			"<configuration url=\"" + SERVLET + "?resource=/WEB-INF/obnonor-desktop-client.xml\"",
			"<binary url=\"" + SERVLET + "?resource=/WEB-INF/client/desktopclient/obnonor-desktop-client.jar\"",
			"Resources listed individually", "path=\"/WEB-INF/client/desktop/settings.properties\"",
			"as a result of a directory", "/WEB-INF/client/desktop/resources/",
			"Plugins.", "path=\"/WEB-INF/client/plugins/",
			"client classpath.", "path=\"/WEB-INF/client/classes/application.properties\"",
			"isClasspathResource=\"true\" \n              classpathRoot=\"/WEB-INF/client/classes/\" />",
			"<param name=\"initialPage\" value=\"index.xml\" />", "</desktopClientManifest>\n" };
		int at = 0;
		for ( int i = 0; i < inOrder.length; i++ )
		{
			at = manifest.indexOf( inOrder[ i ], at );
			assertTrue( inOrder[ i ], at != -1 );
		}
		// the configured directory recursively, its .txt files left out; the plugin folders not recursively
		String directories = manifest.substring( manifest.indexOf( "as a result of a directory" ), manifest.indexOf( "client classpath." ) );
		assertTrue( directories, directories.indexOf( "path=\"/WEB-INF/client/desktop/resources/dialogs/about.properties\"" ) != -1 );
		assertTrue( directories, directories.indexOf( "path=\"/WEB-INF/client/desktop/resources/labels.properties\"" ) != -1 );
		assertTrue( directories, directories.indexOf( "README.txt" ) == -1 );
		String preLoaded = "path=\"/WEB-INF/client/plugins/pre-loaded/README\"";
		// indexOf equal to lastIndexOf means the pre-loaded README is listed exactly once.
		assertTrue( directories, directories.indexOf( preLoaded ) != -1 && directories.indexOf( preLoaded ) == directories.lastIndexOf( preLoaded ) );
	}

	@Test
	public void listedWebInfFilesAreServedWithTheirContentTypeAndOthersRefused() throws Exception
	{
		HttpURLConnection c = ObnonorTestServer.open( "GET", SERVLET );
		assertEquals( 200, c.getResponseCode() );
		c = ObnonorTestServer.open( "GET", SERVLET + "?resource=/WEB-INF/client/desktop/settings.properties" );
		assertEquals( 200, c.getResponseCode() );
		assertEquals( "text/plain", c.getContentType() );
		assertArrayEquals( Files.readAllBytes( new File( "src/main/webapp/WEB-INF/client/desktop/settings.properties" ).toPath() ), ObnonorTestServer.read( c ) );
		assertEquals( "text/xml", ObnonorTestServer.open( "GET", SERVLET + "?resource=/WEB-INF/obnonor-desktop-client.xml" ).getContentType() );
		assertEquals( "application/octet-stream", ObnonorTestServer.open( "GET", SERVLET + "?resource=/WEB-INF/client/plugins/README" ).getContentType() );

		// Files not listed in the manifest, such as web.xml, and files the directory filter leaves
		// out, such as README.txt, are refused with 403.
		assertEquals( 403, ObnonorTestServer.open( "GET", SERVLET + "?resource=/WEB-INF/web.xml" ).getResponseCode() );
		assertEquals( 403, ObnonorTestServer.open( "GET", SERVLET + "?resource=/WEB-INF/client/desktop/resources/README.txt" ).getResponseCode() );
		assertEquals( 405, ObnonorTestServer.open( "POST", SERVLET ).getResponseCode() );
	}

	@Test
	public void withoutTheDeploymentDocumentEveryRequestIsNotFound() throws Exception
	{
		assertEquals( 200, ObnonorTestServer.open( "GET", SERVLET ).getResponseCode() );
		// The documents are saved before clearing so they can be added back afterwards.
		List obnonor = Configuration.getDocumentsByName( Configuration.OBNONOR_XML );
		List client = Configuration.getDocumentsByName( Configuration.CLIENT_XML );
		List desktop = Configuration.getDocumentsByName( Configuration.DESKTOP_CLIENT_DEPLOYMENT_XML );
		Configuration.clearConfiguration();
		try
		{
			add( Configuration.OBNONOR_XML, obnonor );
			add( Configuration.CLIENT_XML, client );
			// Without the deployment document every request gets 404, even a POST that would
			// otherwise get 405.
			assertEquals( 404, ObnonorTestServer.open( "GET", SERVLET ).getResponseCode() );
			assertEquals( 404, ObnonorTestServer.open( "GET", SERVLET + "?resource=/WEB-INF/client/desktop/settings.properties" ).getResponseCode() );
			assertEquals( 404, ObnonorTestServer.open( "POST", SERVLET ).getResponseCode() );
		}
		finally
		{
			// The deployment document is restored even when an assertion fails, so later tests see
			// the full configuration.
			add( Configuration.DESKTOP_CLIENT_DEPLOYMENT_XML, desktop );
		}
	}

	private static void add( String name, List documents )
	{
		for ( Iterator it = documents.iterator(); it.hasNext(); )
		{
			Configuration.addConfiguration( name, (Document) it.next() );
		}
	}
}
