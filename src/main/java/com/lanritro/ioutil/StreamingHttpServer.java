/*
 * Serves one file over HTTP on the loopback address. Each GET goes to the handler, which first
 * refuses the request unless the app's process is in the foreground. It then reopens the file,
 * reads any Range header, and seeks the new stream to the 16-byte block at or before the range
 * start. The handler and the entity share that stream and the parsed range through the outer
 * object's fields, so the parse must run before the entity is built. The entity then writes the
 * bytes, through an AES decrypting stream when a key was given, and drops the offset into the
 * first block.
 */
package com.lanritro.ioutil;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * A local HTTP server that streams a single file, decrypting it on the fly
 * when an AES key is given.
 */
public class StreamingHttpServer extends LocalHttpServer {
	/**
	 * Gates every Log call in this class except the range-parse warnings; with false, no paths,
	 * headers or served ranges are logged.
	 */
	private static boolean mDebug = false;
	/**
	 * Replaced on every request by interpretRangeThenSeek with a fresh stream on mFilename, then
	 * handed to the entity, which closes it after writing; reset and shutdown drop the reference.
	 */
	protected FileInputStream mStream;
	private long mFileLength;
	/**
	 * Inclusive byte bounds of the last parsed Range header, with mRangeEnd clamped to mFileLength
	 * - 1; a later request without a range leaves them as they were, but handle reads them only
	 * when the returned offset is not -1.
	 */
	private long mRangeStart, mRangeEnd;
	/**
	 * When non-null, the file is taken as AES-encrypted and every entity decrypts through
	 * IOUtilities.getDecAESCipher; null serves the bytes as stored.
	 */
	private String mAESKey;
	protected String mFilename;
	private Context mContext;

    /**
     * Construct an HTTP server object on a free port.
     */
    public StreamingHttpServer() throws IOException { 
    	super(0);
        // Set the request handler
        setRequestHandler(mHttpHandler);
    }

	/**
	 * Serves filename as stored; the context is used only for the foreground check on each
	 * request.
	 */
	public StreamingHttpServer(String filename, Context context) throws IOException{
		this();
		mFilename = filename;
		mAESKey = null;
		mContext = context;
		if (mDebug) {
			Log.i("StreamingHttpServer", "create with path:" + mFilename);
			Log.i("StreamingHttpServer", "create with mAESKey:" + (mAESKey != null ? "set" : "null"));
		}
	}
	
	/**
	 * Same as the two-argument form, but key makes every entity decrypt the file as it streams it.
	 */
	public StreamingHttpServer(String filename, String key, Context context) throws IOException{
		this();
		mFilename = filename;
		mAESKey = key;
		mContext = context;
		if (mDebug) {
			Log.i("StreamingHttpServer", "create with path:" + mFilename);
			Log.i("StreamingHttpServer", "create with mAESKey:" + (mAESKey != null ? "set" : "null"));
		}
	}

	// Only serve while this app's process is in the foreground.
	private boolean isApprovedProcess() {
	    ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
	     List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
	     String currentProcessName = mContext.getApplicationInfo().processName;
	     // Matches by process name; the first entry with this app's name decides, and if none is
	     // listed the request is refused.
	     for (RunningAppProcessInfo info : processes) {
	          if (currentProcessName.equals(info.processName)) {
	               return (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
	          }
	     }
	     return false;
	}
  
    /**
     * Resets the server and drops the current stream.
     * 
     * @param stream unused
     */
    public void reset(FileInputStream stream) {
		super.reset();
        mStream = null;
    }

    /**
     * Shutdown the http server completely.
     */
    public void shutdown() {
    	super.shutdown();
        mStream = null;
    }

    /**
     * @return A URI that can be used to address this local HTTP server.
     */
    public String makeUri() {
        // The path is always the root, and any path works, because the handler never looks at the
        // URI and always serves mFilename.
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * An entity that writes the file stream out via the writeTo method,
     * decrypting it when an AES key is set.
     */
    public class RandomAccessStreamEntity extends AbstractHttpEntity {
        /**
         * Exactly one of these two is non-null, chosen by whether mAESKey was set when the entity
         * was built.
         */
        private final FileInputStream mFileStream;
        private final CipherInputStream mCipherStream;
        private final long mLength;
        private static final int BUFFER_SIZE = 512 * 1024;
        /**
         * Position of the first requested byte within the 16-byte block the stream was seeked to,
         * 0 to 15, or -1 when there is no range; only values above 0 cause bytes to be dropped.
         */
        private final long mInitoffset;
        private boolean mConsumed = false;

        public RandomAccessStreamEntity(long filelength, FileInputStream stream, long initoffset) throws IOException {
        	if ( mAESKey != null) {
        		Cipher decCphr = IOUtilities.getDecAESCipher(mAESKey);
            	mCipherStream = new CipherInputStream(stream, decCphr);
            	mFileStream = null;
        	} else {
        		mCipherStream = null;
        		mFileStream = stream;
        	}
            mLength = filelength;
            mInitoffset = initoffset;
        }

        @Override
        public long getContentLength() {
            return mLength;
        }

        @Override
        public InputStream getContent() {
            // Should not be called.
            throw new UnsupportedOperationException();
        }

        /**
         * Copies at most mLength bytes to outstream and closes the source stream in every case;
         * exceptions during the copy are printed, not thrown, so a broken copy just ends the body
         * early.
         */
        @Override
        public void writeTo(OutputStream outstream) throws IOException {
        	if (mDebug) Log.i("LocalHttpServer", "writeTo...");
        	if (mCipherStream != null) {
            	try {
            		byte[] buffer = new byte[BUFFER_SIZE];
            		int count;
            		long remaining = mLength;
            		if (mInitoffset > 0) {
            			// The stream was positioned at a 16-byte boundary; drop the leading bytes of the first block
            			count = mCipherStream.read(buffer);
            			if (mDebug) Log.i("LocalHttpServer", "init skip " + mInitoffset + " bytes");
            			if (count >= 0) {
            				// Example: range 100-199 gives offset 4 and length 100; if the read
            				// returns 524288 bytes, n = min(524288 - 4, 100) = 100 bytes, written
            				// from buffer index 4.
            				int n = (int) Math.min(count - mInitoffset, remaining);
            				outstream.write(buffer, (int) mInitoffset, n);
            				remaining -= n;
            			}
            		}
            		// Each write is capped by remaining, so output stops at mLength even when the
            		// last read runs past the range end.
            		while (remaining > 0 && (count = mCipherStream.read(buffer)) >= 0) {
            			outstream.write(buffer, 0, (int) Math.min(count, remaining));
            			remaining -= count;
            		}
            		mConsumed = true;
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	} finally {
            		if (mDebug) Log.i("LocalHttpServer", "writeTo finished...");
            		mCipherStream.close();
            	}
            } else if (mFileStream != null) {
            	try {
            		byte[] buffer = new byte[BUFFER_SIZE];
            		int count;
            		long remaining = mLength;
            		if (mInitoffset > 0) {
            			// Without a cipher the offset is skipped directly on the file, moving from
            			// the block boundary to the exact range start.
            			mFileStream.skip(mInitoffset);
            			if (mDebug) Log.i("LocalHttpServer", "init skip " + mInitoffset + " bytes");
            		}
            		while (remaining > 0 && (count = mFileStream.read(buffer)) >= 0) {
            			outstream.write(buffer, 0, (int) Math.min(count, remaining));
            			remaining -= count;
            		}
            		mConsumed = true;
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	} finally {
            		if (mDebug) Log.i("LocalHttpServer", "writeTo finished...");
            		mFileStream.close();
            	}
            }
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void consumeContent() throws IOException {
            throw new RuntimeException("Is this used?");
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }
    }


    // This handler responds to requests for URIs, returning the content
    // in the stream.
    private final HttpRequestHandler mHttpHandler = new HttpRequestHandler() {

        // Interpret an HTTP range request, parse it and seek to the
        // appropriate position in the underlying file.
        // Returns: -1 : no range or unparsable range
        // Returns: >=0 : offset within stream buffer to start data.
        private int interpretRangeThenSeek(HttpRequest req,
                FileInputStream strm) throws IOException {
        	long start, end;
        	// The file is reopened and its length re-read on every request, so each response
        	// starts at position 0 and sees the current size.
        	File file = new File(mFilename);
        	mStream = new FileInputStream(file);
        	mFileLength = file.length();
        	
            Header hdr = req.getLastHeader("Range");
            if (hdr == null) {
                return -1; // no range
            }

            String val = hdr.getValue();
            // Only one closed range such as bytes=100-199 matches here; several ranges or a suffix
            // form such as bytes=-500 match neither pattern and get the whole file.
            Pattern p = Pattern.compile("bytes=(\\d+)-(\\d+)");
            Matcher m = p.matcher(val);
            
            if (m.matches()) {
                // \d+ guarantees digits, so parsing fails only on a value too large for a long,
                // and the request is then served as the whole file.
                try {
                    start = Long.parseLong(m.group(1));
                    end = Long.parseLong(m.group(2));
                } catch (NumberFormatException nfe) {
                    Log.w("LocalHttpServer", "C2 Failed to parse range header: " + val);
                    return -1;
                }
            } else{
            	if (mDebug) Log.w("LocalHttpServer", "C1 Failed to parse range header: " + val);
            	p = Pattern.compile("bytes=(\\d+)-");
                m = p.matcher(val);
                
            	if (m.matches()){
            		start = Long.parseLong(m.group(1));
                    // An open range runs to the last byte: bytes=500- on a 1000-byte file gives
                    // 500 to 999.
                    end = mFileLength - 1;
            	} else {
            		Log.w("LocalHttpServer", "C1.1 Failed to parse range header: " + val);
                    return -1;
            	}
            }
            // an end past the file is taken as its last byte
            end = Math.min(end, mFileLength - 1);
            mRangeStart = start;
            mRangeEnd = end;
            if (mDebug) Log.i("LocalHttpServer", "Serving range " + start + "-" + end);
            // Example: start 100 gives offset 4 and a skip of 96 bytes; the entity later drops
            // those 4 bytes.
            int offset = (int) (start % 16); 
            mStream.skip(start - offset); // seek to a 16-byte block boundary so decryption stays aligned
            return offset;
        }

        @Override
        public void handle(HttpRequest request, HttpResponse response,
                HttpContext context) throws HttpException, IOException {
            RequestLine reqLine = request.getRequestLine();
            // Kill request immediately if it is not for us

            if (!isApprovedProcess()) {
            	// A refused request gets 401 with no body, and the file is not opened.
            	response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                response.setEntity(null);
                return;
            }

            if (mDebug) {
            	Header[] headers = request.getAllHeaders();
            	for (Header header : headers) {
            		Log.v("LocalHttpServer header", header.getName()+ "=" + header.getValue());
            	}
            	request.getParams();
            	Log.v("LocalHttpServer geturi", reqLine.getUri());
            	Log.v("LocalHttpServer", "reqLine=" + reqLine);
            }
            // Only GET is supported.
            String method = reqLine.getMethod().toUpperCase(Locale.ENGLISH);
            // Any other method ends in MethodNotSupportedException, left for the caller of handle
            // to answer.
            if (!method.equals("GET")) {
                throw new MethodNotSupportedException(method
                        + " method not supported");
            }

            // Look for range header.
            int initoffset = interpretRangeThenSeek(request, mStream);
            RandomAccessStreamEntity ent;

            // Without a range the full file length is sent with 200; otherwise the inclusive range
            // size, so 100-199 gives 100 bytes with 206.
            long length = mFileLength;
            if (initoffset != -1) {
                length = mRangeEnd - mRangeStart + 1;
                response.setHeader("Content-Range", "bytes " + mRangeStart + "-" + mRangeEnd + "/" + mFileLength);
            }
            ent = new RandomAccessStreamEntity(length, mStream, initoffset);
            if (initoffset != -1) {
                response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
            } else {
                response.setStatusCode(HttpStatus.SC_OK);
            }
            
            // The type is always video/mp4 whatever the file holds; Accept-Ranges tells clients
            // they may seek with Range requests.
            ent.setContentType("video/mp4");
            response.setHeader("Content-Type", "video/mp4");
            response.setHeader("Accept-Ranges", "bytes");
            response.setEntity(ent);
        }
    };
}
