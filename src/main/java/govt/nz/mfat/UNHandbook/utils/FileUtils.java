/*
 * Extracts a zip archive into a folder and opens raw app resources as streams. unzip passes each
 * entry name through resolveEntry, which canonicalizes it against the root and throws before
 * anything is written for a name that lands outside it. Directory entries are created; file
 * entries are copied in 1 KB chunks.
 */
package govt.nz.mfat.UNHandbook.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	public static InputStream open(Context c, int fileId) {
		return c.getResources().openRawResource(fileId);
	}
		
	public static void unzip(File zip, File rootPath) throws IOException {		
		FileInputStream fis;		
		byte[] buffer = new byte[1024];
		   
		fis = new FileInputStream(zip);
		ZipInputStream zipStream = new ZipInputStream(fis);
		ZipEntry ze = null;
		
		while ((ze = zipStream.getNextEntry()) != null) {	             
			String fileName = ze.getName();
			// Trimming means leading or trailing spaces in an entry name never reach the file
			// system.
			fileName = fileName.trim();			
	         
	        File target = resolveEntry(rootPath, fileName);
	         
	        if(ze.isDirectory()){
	        	target.mkdirs(); 
	        	continue;
	         }
	        	         	        
	        FileOutputStream fos = new FileOutputStream(target);             
	       
	        int len;
	        // read returns -1 at the end of the current entry, not of the archive, so each pass of
	        // this loop copies exactly one file.
	        while ((len = zipStream.read(buffer)) != -1) {
	        	fos.write(buffer, 0, len);
	        }
	             
	        fos.close();
            
	        zipStream.closeEntry();
	    }
	      
	    zipStream.close();
	    fis.close();	
		
	}

	private static File resolveEntry(File rootPath, String fileName) throws IOException {
		File base = rootPath.getCanonicalFile();
		File target = new File(rootPath, fileName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as /data/rootX from passing the prefix test
		// for /data/root.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// The root itself is accepted; with root /data/root, an entry named ../x resolves to
		// /data/x and is rejected.
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry outside target folder: " + fileName);
		}
		return target;
	}

}
