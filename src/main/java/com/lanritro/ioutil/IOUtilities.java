/*
 * Collects static helpers for streams, external-storage paths, size formatting, hashing and AES
 * ciphers. copyStreamToFileNSendMesg is the download loop: it copies chunks to a file and reports
 * progress, cancel, timeout and completion as messages on a BookIssueData.progressMesgHandler. It
 * polls that handler's cancel and pause flags after every chunk. getExternalFile caches the
 * storage root on first use and publishes its path to ContentStore.
 */
package com.lanritro.ioutil;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class IOUtilities {

    private static final String LOG_TAG = "IOUtilities";

    public static final int IO_BUFFER_SIZE = 4 * 1024;

	public static File mKeepExternalStorageDir = null;

	public  static File getExternalFile(String file) {
		
		// The first call caches the external storage root and shares its absolute path with
		// ContentStore; later calls reuse it.
		if ( mKeepExternalStorageDir == null ) {
			mKeepExternalStorageDir = Environment.getExternalStorageDirectory();
			ContentStore.mKeepExternalFoldername = mKeepExternalStorageDir.getAbsolutePath();
		}
		
		return  new File(mKeepExternalStorageDir, file);
	}

    /**
     * Copies until end of stream; neither stream is closed or flushed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    public static void copyStreamToFileNSendMesg(InputStream in, FileOutputStream out, int pretotal, Handler mesgHandler) throws IOException {
    	
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // total starts from the bytes counted before this call, so progress and the final count
        // include them; e.g. pretotal 1000 plus two 4096-byte reads reports 9192.
        int total = pretotal;

        try {
	        while ((read = in.read(b)) != -1) {
	            out.write(b, 0, read);
	            total += read;
	            // The handler must be a BookIssueData.progressMesgHandler or this cast fails; the
	            // flags are checked after the chunk is written, so that chunk is already in the
	            // file.
	            if ( ((BookIssueData.progressMesgHandler)mesgHandler).isCancel() ) {
	            	mesgHandler.sendMessage( mesgHandler.obtainMessage( BookIssueData.DOWNLOAD_MESG_DOWNLOAD_FAILURE, null ));
	    			throw new IOException("copyStreamToFileNSendMesg, found user cancel!");
	            }
	            else if ( ((BookIssueData.progressMesgHandler)mesgHandler).isPause() ) {
	            	throw new IOException("copyStreamToFileNSendMesg, found user suspend!");
	            }
	            // the downloaded byte count, sent only when none is pending
	            if ( !mesgHandler.hasMessages(BookIssueData.DOWNLOAD_MESG_SIZE_RECEIVED) ) {
	            	mesgHandler.sendMessage( mesgHandler.obtainMessage( BookIssueData.DOWNLOAD_MESG_SIZE_RECEIVED, total, 0 ));
	            }            
	        }
        }
        catch ( IOException ex ) {
        	String errmesg = ex.getMessage();
        	if (errmesg != null) {
        		// A message holding connection, time and out, in any case, counts as a timeout: a
        		// pause message is sent and a new IOException is thrown; the cancel and pause
        		// exceptions raised above do not match and are rethrown as they are.
        		if ( (errmesg.toLowerCase().indexOf("connection") >= 0) && 
        			 (errmesg.toLowerCase().indexOf("time") >= 0)  &&
        			 (errmesg.toLowerCase().indexOf("out") >= 0) ) {
        			   // a connection timeout pauses the download
        			   mesgHandler.sendMessage( mesgHandler.obtainMessage( BookIssueData.DOWNLOAD_MESG_USER_PAUSE ));
        			   throw new IOException("copyStreamToFileNSendMesg, connection time out!");
        		}
        	}
        	// a user's cancel or pause, like any other failure, stops the copy
        	throw ex;
        }

        // Completion with the final total is sent only when the stream ends normally.
        mesgHandler.sendMessage(mesgHandler.obtainMessage( BookIssueData.DOWNLOAD_MESG_DOWNLOAD_DONE_PROCESS_DATA, total, 0));
        
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not close stream", e);
            }
        }
    }
    
    /**
     * Shifts by 10 bits per unit and truncates; e.g. 1536 gives 1KB, 3000000 gives 2MB, and 0 or 1
     * gives the singular Byte.
     */
    public static String GMKBformatter(int bytes) {
    	String retStr = "";
    	    	
		int tempK = bytes >> 10;
	    if (tempK <= 0) {
	    	retStr = bytes + ((bytes <= 1)?" Byte":" Bytes");
	    }
	    else {
	    	int tempM = tempK >> 10;
	        if (tempM <= 0) {
	        	retStr = tempK + "KB";
	        }
	        else {
	        	int tempT = tempM >> 10;
	            if (tempT <= 0) {
	            	retStr = tempM + "MB";
	            }
	            else {
	            	retStr = tempT + "GB";
	            }
	        }
	    }
	    
	    return retStr;	    
    }
    
    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or the input unchanged
     * if MD5 is unavailable; a null input throws.
     */
    public static String md5String(String from) {
		String str = from;
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(from.getBytes());
			byte digest[] = md.digest();
			str = getHexString(digest);
		} catch (NoSuchAlgorithmException ex) {
			// fall back to the input string
		}
		return str;
	}

	final static byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c',
			(byte) 'd', (byte) 'e', (byte) 'f' };

	public static String getHexString(byte[] raw) {
		byte[] hex = new byte[2 * raw.length];
		int index = 0;

		for (byte b : raw) {
			// Masking turns the signed byte into 0 to 255 so the shifts index the table; e.g. byte
			// 0xAB gives v 171, high nibble 10 and low nibble 11, written as ab.
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}
		String str;
		try {
			str = new String(hex, "ASCII");
		} catch (UnsupportedEncodingException ex) {
			str = new String(raw);
		}
		return str;
	}

	
	private final static String encTAG = "AES/ECB/PKCS5Padding";
	private final static String decTAG = "AES/ECB/NoPadding";

	/**
	 * Returns null on any setup failure, so callers must check; the key bytes come from the
	 * default charset, and their length must be a valid AES key size for init to succeed.
	 */
	public static Cipher getEncAESCipher(String skey) {

		Cipher cipher = null;
		SecretKeySpec encKeySpec = new SecretKeySpec(skey.getBytes(), encTAG);

		try {
			cipher = Cipher.getInstance(encTAG);
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
		} catch (Exception ex) {
			ex.printStackTrace();
			cipher = null;
		}

		return cipher;
	}

	/**
	 * Decrypts without padding, so input must be a whole number of 16-byte blocks; returns null on
	 * any setup failure.
	 */
	public static Cipher getDecAESCipher(String skey) {

		Cipher cipher = null;
		SecretKeySpec decKeySpec = new SecretKeySpec(skey.getBytes(), decTAG);
		try {
			cipher = Cipher.getInstance(decTAG);
			cipher.init(Cipher.DECRYPT_MODE, decKeySpec);
		} catch (Exception ex) {
			ex.printStackTrace();
			cipher = null;
		}

		return cipher;
	}    
}
