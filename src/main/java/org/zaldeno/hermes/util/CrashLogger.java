/*
 * Writes diagnostic text to files in the app's external storage directory. logCrash appends a
 * crash report to crash.txt: the time, heap figures, device model, package details and the
 * exception's cause chain. getCrashFile caps that file's size. writeLog appends any text to a
 * named file, and writeStackTrace and stackTraceToString render a throwable with its causes using
 * either CRLF or HTML line breaks. Most failures during logging are caught and printed here rather
 * than passed back to the caller.
 */
package org.zaldeno.hermes.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.FileStorage;

public class CrashLogger {

	/**
	 * Appends one report per call, ending with a dashed separator line.
	 */
	public static void logCrash(Throwable e){
		try{
			
			// US grouping puts commas between thousands, so 1048576 free bytes / 1024 = 1024
			// prints as "1,024", right-aligned in 16 columns by the %16s format.
			NumberFormat nformat = NumberFormat.getInstance(Locale.US);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			Date date = new Date();
	
			nformat.setGroupingUsed(true);
	
			// getCrashFile may just have deleted an oversized file, so opening in append mode
			// either continues the existing log or starts a new one.
			File crash_file = getCrashFile();
			FileWriter fw = new FileWriter(crash_file, true);
			PrintWriter p_writer = new PrintWriter(fw);
	
			p_writer.println("Uncaught Exception Occurred at " + sdf.format(date));
			// Each section has its own try, so a failure in one, such as the package lookup, still
			// lets the later sections and the stack trace be written.
			try {
				p_writer.println("Memory:");
				p_writer.printf("\t Free: %16sKB\n",
						nformat.format(Runtime.getRuntime().freeMemory() / 1024));
				p_writer.printf("\tTotal: %16sKB\n",
						nformat.format(Runtime.getRuntime().totalMemory() / 1024));
				p_writer.printf("\t  Max: %16sKB\n", nformat.format(Runtime
						.getRuntime().maxMemory() / 1024));
				p_writer.println();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			
			try {
				p_writer.println("Device:");
				p_writer.println("\tModel: " + Build.MODEL);
				p_writer.println("\tBrand: " + Build.BRAND);
				p_writer.println();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			try {
				p_writer.println("Hermes:");
	
				PackageManager pm = App.me.getPackageManager();
				PackageInfo info = pm.getPackageInfo(App.me.getPackageName(),
						PackageManager.GET_META_DATA);
				p_writer.println("\tPackage name: " +info.packageName);
				p_writer.println("\tVersion Code: " +info.versionCode);
				p_writer.println("\tVersion Name: " +info.versionName);
				p_writer.println("\t Install Apk: " +info.applicationInfo.sourceDir);
				p_writer.println();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
	
			// false selects CRLF line breaks; the cause chain is followed at most 10 throwables
			// deep.
			CrashLogger.writeStackTrace(p_writer, e, false);
	
			p_writer.println("----------------------------------\n\n");
			p_writer.flush();
			p_writer.close();
			
			// The marker pref is set only for OutOfMemoryError, and only if writing the report did
			// not throw first.
			if(e instanceof OutOfMemoryError){
				UserPrefs.setPref("ex_out", "OutOfMemoryError");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Prints the throwable and then each cause in turn. Each gets a "Class: message" line, with a
	 * null message printed as empty, followed by one "\tat class.method(file:line)" line per
	 * frame. The walk stops at a null cause or after 10 throwables, which bounds the loop even if
	 * causes form a cycle.
	 */
	public static void writeStackTrace(PrintWriter p_writer, Throwable e, boolean tohtml){
		try {
			int try_limit = 10;
			String lineBreak = "\r\n";
			if(tohtml){
				lineBreak = "<br/>";
			}
			while (e != null && try_limit > 0) {
				try_limit--;
				StackTraceElement[] arr = e.getStackTrace();
				p_writer.printf("%s: %s"+lineBreak, e.getClass().getName(), e.getMessage()!=null?e.getMessage():"");
				
				for (StackTraceElement s : arr) {
					p_writer.printf("\tat %s.%s(%s:%d)"+lineBreak, s.getClassName(), s.getMethodName(), s.getFileName(), s.getLineNumber());
				}
				e = e.getCause();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Resolves crash.txt in the external dir and creates any missing parent directories. Once the
	 * file exceeds 50 KB (51,200 bytes) it is deleted, so the next append starts a fresh file
	 * instead of growing without bound.
	 */
	private static File getCrashFile(){
		File f = new File(FileStorage.getExternalDir()+"/crash.txt");
		f.getParentFile().mkdirs();
		if(f.exists() && f.length()>50*1024){
			f.delete();			
		}
		return f;
	}
	
	@Deprecated
	public static synchronized void logMessage(String msg) {
	}
	
	/**
	 * Mirrors msg to AppLogger and then appends it to the named file. Being static synchronized,
	 * concurrent calls run one at a time and don't interleave their writes.
	 */
	public synchronized static void writeLog(String msg, String filename, boolean append){
		AppLogger.logInfo(msg);
		try {
			
			File f = new File(FileStorage.getExternalDir()+"/"+filename);
			// The file is deleted first when append is false or when it is over 2,000,000 bytes,
			// so the append-mode writer below starts empty. A missing file reports length 0 and is
			// simply created.
			if(!append || f.length() > 2*1000*1000){
				f.delete();
			}
			
			FileWriter writer = new FileWriter(f, true);
			try {
				writer.write(msg);
			} finally {
				writer.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same layout as writeStackTrace but follows at most 3 throwables and returns the
	 * text. If formatting fails, a "-exception occurred while printing" line is added after
	 * whatever was already written.
	 */
	public static String stackTraceToString(Throwable e, boolean htmlNewLine){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter p_writer = new PrintWriter(baos);
			try{
			int try_limit = 3;
			String lineBreak = "\r\n";
			if(htmlNewLine){
				lineBreak = "<br/>";
			}
			while (e != null && try_limit > 0) {
				try_limit--;
				StackTraceElement[] arr = e.getStackTrace();
				p_writer.printf("%s: %s"+lineBreak, e.getClass().getName(), e.getMessage()!=null?e.getMessage():"");
				
				for (StackTraceElement s : arr) {
					p_writer.printf("\tat %s.%s(%s:%d)"+lineBreak, s.getClassName(), s.getMethodName(), s.getFileName(), s.getLineNumber());
				}
				e = e.getCause();
			}
			}catch(Throwable ex){
				ex.printStackTrace();
				p_writer.print("-exception occurred while printing: " + ex.getMessage()+"\r\n");
			}
			try{
				p_writer.flush();
				p_writer.close();
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		// The bytes are decoded with the platform default charset.
		return new String(baos.toByteArray());
	}
	
}
