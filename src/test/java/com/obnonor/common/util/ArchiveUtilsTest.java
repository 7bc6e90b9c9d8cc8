package com.obnonor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ArchiveUtilsTest
{
	/**
	 * Writes a zip holding one entry named entryName, with the content "content", as test.zip
	 * inside dir.
	 */
	private static File zip( File dir, String entryName ) throws IOException
	{
		File zip = new File( dir, "test.zip" );
		ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) );
		out.putNextEntry( new ZipEntry( entryName ) );
		out.write( "content".getBytes( "UTF-8" ) );
		out.close();
		return zip;
	}

	@Test
	public void unpacksAZipAndRefusesAnEntryOutsideTheTarget() throws Exception
	{
		File dir = Files.createTempDirectory( "archive" ).toFile();
		URL url = ArchiveUtils.expandZipToUnpackedUrl( zip( dir, "sub/file.txt" ) );
		assertEquals( "content", new String( Files.readAllBytes( new File( new File( url.toURI() ), "sub/file.txt" ).toPath() ), "UTF-8" ) );

		File other = Files.createTempDirectory( "archive" ).toFile();
		try
		{
			// A "../" entry would resolve outside the unpack directory. Expanding the zip must
			// fail with an IOException.
			ArchiveUtils.expandZipToUnpackedUrl( zip( other, "../evil.txt" ) );
			fail( "an entry outside the target was unpacked" );
		}
		catch ( IOException expected )
		{
		}
		// Nothing may be written beside the zip either.
		assertFalse( new File( other, "evil.txt" ).exists() );
	}
}
