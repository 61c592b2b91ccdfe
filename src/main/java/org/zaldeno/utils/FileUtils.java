/*
 * Reads a file or stream fully into a byte array and writes a string to a file, reporting failure
 * as null or false instead of throwing.
 */
package org.zaldeno.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Returns null for a missing file or, through readStream, for any read error; the finally
	 * block closes the stream in both cases.
	 */
	public static byte[] readFile( String fName ) {
		try {
			File f = new File(fName);
			FileInputStream in = new FileInputStream(f);
			try {
				return readStream(in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// the content has already been read
				}
			}
		} catch (FileNotFoundException e) {
			return null;
		}


	}

	public static byte[] readStream(InputStream is ) {
		byte[] bf = new byte[500*1024];
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			int bytesRead;
			// Copies in 500 KB chunks until read returns 0 or -1; a 1.2 MB stream takes three
			// reads that carry data.
			while( (bytesRead = is.read(bf))>0) {
				out.write(bf,0,bytesRead);				
			}		
			return out.toByteArray();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public static boolean writeFile(String content, File fName) {
		boolean result;
		try {
			FileWriter writer = new FileWriter(fName);
			writer.write(content);
			writer.flush();
			writer.close();
			result = true;
		} catch(Exception ex) {
			ex.printStackTrace();
			// On a failed write the target file is deleted, so a partly written file is removed.
			fName.delete();
			result = false;
		}            
		return result;
	}

}
