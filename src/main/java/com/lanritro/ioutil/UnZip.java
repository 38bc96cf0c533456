/*
 * Extracts a zip archive into a directory, encrypting entries whose names end in jpg with an AES
 * key as they are written. As a Runnable it also reports progress to a handler and stops between
 * entries on cancel or pause. For each extracted file under source, it decrypts the file back,
 * decodes it as a bitmap scaled to fit the screen, and saves that to a fast cache. Every entry
 * goes through unzipEntry, which refuses paths that resolve outside the output directory; any
 * exception ends the run with a corrupted-package failure message.
 */
package com.lanritro.ioutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class UnZip implements Runnable{
	File    archive;
	String  outputDir;
	Handler mesgHandler;
	String  fastCacheDir;
	String  mAESKey;
	boolean byWidth;
	int     targetValue;
	/**
	 * Shared by every decode in run; each decode writes outWidth and outHeight back into it, and
	 * the scaling step reads them.
	 */
	BitmapFactory.Options options;
	/**
	 * Short and long screen sides, so the fit ignores orientation: a 1920x1080 screen gives 1080
	 * by 1920.
	 */
	int     targetWidth;
	int     targetHeight;
	
    public UnZip(File ziparchive, String directory, Handler handler, String fastcacheDir, String aesKey, boolean inWidth, int value) {
        archive = ziparchive;
        outputDir = directory;
        mesgHandler = handler;
        fastCacheDir = fastcacheDir;
        mAESKey = aesKey;
        byWidth = inWidth;
        targetValue = value;
        options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// RGB_565 uses two bytes per pixel and no alpha, halving decode memory compared with
		// ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScaled = true;
		targetWidth = (ContentStore.mScreenWidth < ContentStore.mScreenHeight)? ContentStore.mScreenWidth : ContentStore.mScreenHeight ;
		targetHeight = (ContentStore.mScreenWidth > ContentStore.mScreenHeight)? ContentStore.mScreenWidth : ContentStore.mScreenHeight ;
    }
    
    public void log(String log, Exception e) {
        if (e != null) {
            Log.i("unzip", log, e);
          } else {
            Log.i("unzip", log);
          }
    }
    
    @Override
	public void run() {
    	 ZipFile zipfile = null;
    	 try {
             zipfile = new ZipFile(archive);
             if (mesgHandler != null){
             	// The total is the entry count, directories included, and is sent before anything
             	// is extracted.
             	mesgHandler.sendMessage(mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_TOTAL_NUM_FILE, zipfile.size(), 0));
             }
             for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                 ZipEntry entry = (ZipEntry) e.nextElement();
                 if (mesgHandler != null){
                 	// Cancel and pause are checked only between entries; cancel reports failure,
                 	// while pause returns with no message and leaves extracted files in place; a
                 	// handler of another type makes the cast throw, ending in the failure message.
                 	if (((BookIssueData.progressMesgHandler) mesgHandler).isCancel()){
                 		mesgHandler.sendMessage(mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_DOWNLOAD_FAILURE, null));
                     	return;
                     }
                 	if (((BookIssueData.progressMesgHandler) mesgHandler).isPause()){
                 		return;
                 	}
                 	mesgHandler.sendMessage(mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_FILE_DONE, "Extracting " + entry.getName()));
                 }
                 unzipEntry(zipfile, entry, outputDir);
                 
                 if (entry.getName().startsWith("source") && !entry.isDirectory() && fastCacheDir != null){
                	 String filename = entry.getName();
                	 // Built by concatenation, so outputDir must end with a separator to name the
                	 // file unzipEntry just wrote.
                	 File sourceImageFile = new File(outputDir + filename);
                	 FileInputStream in = new FileInputStream(sourceImageFile);
				     // unzipEntry writes names ending in jpg through the encrypting cipher, so the
				     // file is read back through the matching decrypt cipher.
				     CipherInputStream cipherIn = new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey));
				     Bitmap orgBitmap = BitmapFactory.decodeStream(cipherIn, null, options); 
	                 IOUtilities.closeStream(cipherIn);
	                 IOUtilities.closeStream(in);
	                 Bitmap simpBitmap = null;
	                 if (orgBitmap != null){
	                	 int resizeW = options.outWidth;
	                	 int resizeH = options.outHeight;
	                	 if (options.outWidth > targetWidth || options.outHeight > targetHeight){
	                		 // Scales by the larger ratio so both sides fit: 2160x2880 against
	                		 // 1080x1920 gives max(2, 1.5) = 2 and 1080x1440; smaller images keep
	                		 // their size.
	                		 float zoomF = Math.max(options.outWidth/(float)targetWidth, options.outHeight/(float)targetHeight);
	                		 resizeW = (int) (resizeW / zoomF);
	                		 resizeH = (int) (resizeH / zoomF);
	                	 }
	                	 simpBitmap  = Bitmap.createScaledBitmap(orgBitmap, resizeW, resizeH, false);
	                	 // createScaledBitmap can return the same bitmap when the size is
	                	 // unchanged, so the original is recycled only when a copy was made.
	                	 if (simpBitmap != orgBitmap)
	                		 orgBitmap.recycle();
	                 }
	                
	                 // A file that does not decode is logged and skipped, and extraction goes on
	                 // with the next entry.
	                 if (simpBitmap == null){
	                 	log("error decode, maybe not an image file " + outputDir + filename, null);
	                 	continue;
	                 }
	                 
	                 // The cache copy is encrypted with the same key only when
	                 // ContentStore.mFAST_CACHE_NEED_AES is set.
	                 ImportUtilities.saveFastcacheBitmap(fastCacheDir, filename, simpBitmap, ContentStore.mFAST_CACHE_NEED_AES?mAESKey:null);
	                 
	                 simpBitmap.recycle();
                 }
             }
             if (mesgHandler != null){
             	mesgHandler.sendMessage(mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_FINISH));
             }
         } catch (Exception e) {
             log("Error while extracting file " + archive, e);
             if (mesgHandler != null){
              	mesgHandler.sendMessage(mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_DOWNLOAD_FAILURE, BookIssueData.DIALOG_MESG_ZIPPACKAGE_CORRUPTED));
              }
         } finally {
             IOUtilities.closeStream(zipfile);
         }
	}

    /**
     * Plain extraction with no progress messages, cancel checks or caching; a failure is only
     * logged and stops at the failing entry.
     */
    public void unzipArchive(File archive, String outputDir) {
      ZipFile zipfile = null;
      try {
    	  zipfile = new ZipFile(archive);
          for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
              ZipEntry entry = (ZipEntry) e.nextElement();
              unzipEntry(zipfile, entry, outputDir);
          }
      } catch (Exception e) {
          log("Error while extracting file " + archive, e);
      } finally {
          IOUtilities.closeStream(zipfile);
      }
    }


    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
      throws IOException {
		// Reject entries that would be written outside the output directory
		String outputRoot = new File(outputDir).getCanonicalPath() + File.separator;
		// The separator appended to the root keeps a sibling such as out2 from passing a prefix
		// check against out; an entry like ../x throws, which run turns into a failure message.
		if (!new File(outputDir, entry.getName()).getCanonicalPath().startsWith(outputRoot)) {
			throw new IOException("Entry outside target dir: " + entry.getName());
		}

		if (entry.isDirectory()) {
			createDir(new File(outputDir, entry.getName()));
			return;
		}
		
		String entryName = entry.getName();
		File outputFile = new File(outputDir, entryName);
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}
		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry), 4096);
		// Matches any name ending in jpg or JPG, with or without a dot; other case mixes such as
		// Jpg are stored unencrypted.
		boolean needEncryptSource =  (entry.getName().endsWith("jpg") || entry.getName().endsWith("JPG"));
		BufferedOutputStream outputStream = needEncryptSource?
				new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(outputFile), IOUtilities.getEncAESCipher(mAESKey)), 4096): 
				new BufferedOutputStream(new FileOutputStream(outputFile), 4096);
		try {
			IOUtilities.copy(inputStream, outputStream);
		} finally {
			// The output is closed first, and closing the cipher stream finishes its last block
			// before the file is closed.
			outputStream.close();
			inputStream.close();
		}
    }

    private void createDir(File dir) {
        if (!dir.exists()) {
          // A directory that cannot be created throws an unchecked exception, which run also
          // catches.
          if(!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
          }
        }
    }
}
