package com.obnonor.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveUtils
{
   /**
    * Read once when the class loads. Null means no alternate directory is tried.
    */
   private static final String ALTERNATE_TEMP_DIR_PATH =
                                                 Configuration.getString(  "/server/temp-file-location");
   private static Set s_protocols = null;
   
   /** 
    * This returns the Set of protocols nonNestable in archives.
    * @return Set containing each protocol
    */
   private static synchronized Set getProtocolSet()
   {
      // Built once, under the class lock. Later changes to the property are not seen.
      if( s_protocols == null )
      {
         s_protocols = new HashSet();
         String prop = PropertiesLoader.getProperty("ObnonorServer.nonNestableProtocols",
                                                    "jar zip jndi");
         StringTokenizer toker = new StringTokenizer(prop);
         
         while( toker.hasMoreTokens() )
         {
            // Tokens are split on whitespace and lowercased, so the protocol check ignores case.
            s_protocols.add( toker.nextToken().toLowerCase() );
         }
      }
         
      return s_protocols;
   }
   
   /**
    * This method will first check to see if the URL passed needs to
    * be copied to a temp directory, based on its protocol.
    * <br>
    * This method copies the archive or file to the temp directiory
    * and returns the safe URL for loading.
    * <br>
    * The temp directory supplied by Configuration as ALTERNATE_TEMP_DIR_PATH
    * and if this directory is null or cannot be written to, then it is
    * ignored and the system temp dir is used.
    * <br>
    * If the temp dir cannot be written to then the current directory is used
     * as a last resort.
    * <br>
    * The temp files are marked for deleteOnExit.
    *  
    * @param url
    * @return a url that can be nested
    * @exception MalformedURLException
    * @exception IOException
    */
   public static URL makeArchiveSafeUrl( URL url )
      throws MalformedURLException, IOException
   {
      Set protocols = getProtocolSet();
      
      // URLs with any other protocol are returned unchanged.
      if( protocols.contains( url.getProtocol().toLowerCase() ) )
      {
         url = convertToTempFileUrl( url );
      }
      
      return url;
   }
   
   /**
    * This method will first check to see if the URL passed needs to
    * be copied to a directory, based on its protocol.
    * <br>
    * This method copies the archive or file to the unpackDirectory
    * and returns the safe URL for loading.
    * <br>
    * The supplied directory will contain the unpacked file with the name
    * of the file sans directory with a .tmp extension.
    *  
    * @param url
    * @return a url that can be nested
    * @exception MalformedURLException
    * @exception IOException
    */
   public static URL makeArchiveSafeUrl( URL url, File unpackDirectory, boolean unpackEveryTime )
      throws MalformedURLException, IOException
   {
      Set protocols = getProtocolSet();
      
      if( protocols.contains( url.getProtocol().toLowerCase() ) )
      {
         url = unpackToFixedDirectoryUrl( url, unpackDirectory, unpackEveryTime );
      }
      
      return url;
   }
   
   /**
    * This method replicates the contents of the zip File supplied
    * into a directory next to the zip file.
    *  
    * @param zipFile
    * @return the url of the unpacked directory
    * @exception IOException if the archive cannot be read or unpacked
    */
   public static URL expandZipToUnpackedUrl( File zipFile ) throws IOException
   {
      ZipFile zip = new ZipFile(zipFile);
      // The suffix is appended with no separator, so "lib/a.zip" unpacks into "lib/a.zipunpacked"
      // beside it.
      File newDir = new File(zipFile.getParentFile(), zipFile.getName() + "unpacked");
      
      try
      {
      	if (newDir.exists())
      	{
      		// A directory at least as new as the zip is reused untouched. An older one is removed
      		// and rebuilt from every entry.
      		if (newDir.lastModified() >= zipFile.lastModified())
      		{
      			return newDir.toURL();
      		}
      		else
      		{
      			// Dir is older than zip file so delete it
      			ArchiveUtils.delete(newDir);
      		}
      	}
      	newDir.mkdir();
      	
      	String newDirPath = newDir.getCanonicalPath();
      	
      	for (Enumeration zipEntries = zip.entries(); zipEntries.hasMoreElements(); )
      	{
      		ZipEntry entry = (ZipEntry)zipEntries.nextElement();
      		File f = new File(newDir, entry.getName());
      		
      		// Reject entries that would resolve outside the target directory
      		String entryPath = f.getCanonicalPath();
      		// Adding the separator keeps a sibling such as "a.zipunpacked2" from passing as a
      		// prefix of "a.zipunpacked"; an entry that resolves to the target directory itself is
      		// allowed.
      		if (!entryPath.equals(newDirPath) && !entryPath.startsWith(newDirPath + File.separator))
      		{
      			throw new IOException("Zip entry outside target directory: " + entry.getName());
      		}
      		
      		if (entry.isDirectory())
      		{
      			f.mkdirs();
      			continue;
      		}
      		
      		// Parent directories are created here because a file entry may appear without a
      		// separate directory entry for its parent.
      		f.getParentFile().mkdirs();
      		
      		// the entry's stream first: zip.close() closes it if the file can't be opened
      		InputStream is = zip.getInputStream(entry);
      		FileOutputStream fos = new FileOutputStream(f);
      		
      		byte[] buffer = new byte[65536];  // 64K
      		int read = -1;
      		
      		try
      		{
      			while((read = is.read(buffer, 0, buffer.length)) > -1)
      			{
      				fos.write(buffer, 0, read);
      			}
      		}
      		finally
      		{
      			// If closing the output throws, the entry stream is still released when the zip is
      			// closed in the outer finally.
      			fos.close();
      			is.close();
      		}
      	}
      }
      finally
      {
      	zip.close();
      }
      
      return newDir.toURL();
   }
   
   /**
    * Recursively deletes the given file or directory.
    */
   private static void delete(File f) throws IOException
	{
		if (f.isDirectory())
		{
			String[] subFiles = f.list();
			
			for (int i=0; i<subFiles.length; i++)
			{
				delete(new File(f, subFiles[i]));
			}
		}
		// A directory is deleted only after its children. The first failure throws and can leave
		// part of the tree behind.
		if (!f.delete())
		{
			throw new IOException("Could not delete file:" + f.getAbsolutePath());
		}	
	}
   
   /**
    * This method copies the archive or file to the temp directiory
    * and returns the safe URL for loading.
    *  
    * @param url of the archive
    * @return the temp file url
    * @exception MalformedURLException
    * @exception IOException
    */
   private static URL convertToTempFileUrl( URL url )
      throws MalformedURLException, IOException
   {
      /*
       *  Normalize backslashes to forward slashes.
       */
      String path = url.getPath().replace('\\','/');
      
      /*
       *  If there is a directory make it a file name stub
       */
      int index = path.lastIndexOf("/");
      
      // For "/lib/a.jar" only "a.jar" is kept. A path whose only slash is at index 0 is left as it
      // is.
      if( index > 0 )
      {
         path = path.substring( index + 1 );
      }
      
      File temp = null;
      
      if( ALTERNATE_TEMP_DIR_PATH != null )
      {
         try
         {
            // The dotted prefix turns "a.jar" into a name such as "a.jar.<random>.tmp".
            temp = File.createTempFile( path+".", 
                                       ".tmp", 
                                       new File( ALTERNATE_TEMP_DIR_PATH ) );
         }
         catch( IOException createTempIOE )
         {
            createTempIOE.printStackTrace();
            System.out.println( "Continuing gracefully." );
         }
      }
      
      // Directories are tried in order: the configured one, then the system temp directory, then
      // the current directory. A failure in the last one propagates.
      if( temp == null )
      {
         try
         {
            temp = File.createTempFile( path+".",
                                       ".tmp" );
         }
         catch( IOException ioe2 )
         {
            temp = File.createTempFile( path+".",
                                        ".tmp",
                                        new File(".") );
         }
      }
                            
      // This is registered before any bytes are written, so a copy that fails midway is still
      // removed at JVM exit.
      temp.deleteOnExit();

      FileOutputStream fos = new FileOutputStream( temp );
      InputStream is = null;
      
      try
      {
         is = url.openStream();
         
         byte[] buffer = new byte[8*8*1024];  // 64K
         int read = -1;
         
         while( (read = is.read( buffer, 0, buffer.length ) ) > -1 )
         {
            fos.write( buffer, 0, read );
         }
      }
      finally
      {
         if( is != null )
         {
            is.close();
         }
         fos.close();
      }
      
      return temp.toURL();
   }
   
   /**
    * This method copies the archive or file to the directory
    * and returns the safe URL for loading.
    *  
    * @param url of the archive
    * @return the temp file url
    * @exception MalformedURLException
    * @exception IOException
    */
   private static URL unpackToFixedDirectoryUrl( URL url, 
                                                 File unpackDirectory,
                                                 boolean unpackEveryTime )
      throws MalformedURLException, IOException
   {
      /*
       *  Normalize backslashes to forward slashes.
       */
      String path = url.getPath().replace('\\','/');
      
      /*
       *  If there is a directory make it a file name stub
       */
      int index = path.lastIndexOf("/");
      
      if( index > 0 )
      {
         path = path.substring( index + 1 );
      }
      
      if( unpackDirectory.exists() == false &&
          unpackDirectory.mkdirs() == false )
      {
         throw new IOException( "Could not create directories for: " +
                                unpackDirectory );
      }
      
      if( unpackDirectory.isDirectory() == false )
      {
         throw new IOException( "Unpack directory failed isDirectory(): " +
                                unpackDirectory );
      }
      
      File unpackedFile = new File( unpackDirectory, path+".tmp" );
      
      // The copy is reused only when reuse is allowed and the copy is no older than the source.
      if( unpackEveryTime == false && unpackedFile.exists() )
      {
         long tempModified     = unpackedFile.lastModified();
         // URLConnection reports 0 when the source gives no modification time, so any existing
         // copy is then reused.
         long originalModified = url.openConnection().getLastModified();
         
         if( tempModified >= originalModified )
         {
            return unpackedFile.toURL();
         }
      }
      
      int i=0;
      
      // If the existing copy cannot be deleted, the name moves on to "a.jar.0.tmp", then
      // "a.jar.1.tmp" and so on. The loop ends at the first name that no longer exists.
      while( unpackedFile.exists() )
      {
         if( unpackedFile.delete() == false )
         {
            unpackedFile = new File( unpackDirectory, path+"." + i + ".tmp" );
         }
         
         i++;
      }

      FileOutputStream fos = new FileOutputStream( unpackedFile );
      InputStream is = null;
      
      try
      {
         is = url.openStream();
         
         byte[] buffer = new byte[8*8*1024];  // 64K
         int read = -1;
         
         while( (read = is.read( buffer, 0, buffer.length ) ) > -1 )
         {
            fos.write( buffer, 0, read );
         }
      }
      finally
      {
         if( is != null )
         {
            is.close();
         }
         fos.close();
      }
      
      return unpackedFile.toURL();
   }
}
