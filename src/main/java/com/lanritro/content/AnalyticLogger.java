/*
 * Records user actions as JSON events and queues them for periodic upload to the portal analytics
 * hook. Each event starts from a shared set of device and session fields built once in the
 * constructor, then gets a timestamp, an orientation and event-specific fields. It is then
 * AES-encrypted, base64-encoded and appended to an in-memory queue under the logger's lock. A
 * Handler re-posts the upload runnable every five minutes once startLoggerLoop has been called.
 * Each upload run retries any cached log file, then posts the current queue, and writes failed
 * batches back to the cache file. stopLogging records a final event, flushes once and ends the
 * cycle.
 */
package com.lanritro.content;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;

import java.io.File;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticLogger {
	
	/**
	 * JSON keys used in every event record; each holds its own name as its value, so records carry
	 * these literal strings as field names.
	 */
	private static String device_model = "device_model"; 
	private static String vendor = "vendor";
	private static String session_id = "session_id";
	private static String device_id = "device_id";
	private static String OS = "OS";
	private static String screen_size = "screen_size";
	private static String portal_key = "portal_key";
	private static String time = "time";
	private static String orientation = "orientation";
	private static String action = "action";
	private static String type = "type";
	private static String item_id = "item_id";
	private static String url = "url";
	private static String search_key = "search_key";
	private static String page_index = "page_index";
	private static String tag = "tag";
	private static String promotion_id = "promotion_id";
	
	
	/**
	 * Pending events as base64 ciphertext strings, one per recorded action; the worker threads
	 * read, append and replace it only while holding this logger's lock, and it is swapped for a
	 * fresh empty array after every upload attempt.
	 */
	private JSONArray mCurrentJSONArrayLog;
	/**
	 * JSON text of the fields common to every event; each record parses it again, so no two
	 * records share one mutable object. Being static, the value set by the most recently
	 * constructed logger is used by every instance.
	 */
	private static String mCommonString;
	
	/**
	 * Bound in the constructor to the creating thread's looper, or the main looper; it delivers
	 * postLog after each delay.
	 */
	private Handler mHandler = null; 
	/**
	 * 1000 * 60 * 5 = 300000 ms between uploads.
	 */
	private long mDelayMillis = 1000*60*5;	//5min
	/**
	 * Volatile because stopLogging writes it on the caller's thread while the upload thread reads
	 * it when deciding whether to reschedule.
	 */
	private volatile boolean mStopped = false;
	
	/**
	 * Runs on the handler's looper but only starts a worker thread, so the network and file work
	 * never blocks that looper; the worker re-posts this same runnable when it finishes.
	 */
	private Runnable postLog = new Runnable() {
		@Override
		public void run() {
			Thread postLogThread = new Thread() {
				public void run() {
					
					// First phase: retry a log that an earlier failed upload left in the portal
					// cache.
					if (ImportUtilities.checkExist("", ContentStore.mANALYTIC_LOG_FILENAME)) {
						//check post log file from users cache
						JSONArray previousJSONArrayLog = ImportUtilities.readJSONArrayFile("", ContentStore.mANALYTIC_LOG_FILENAME);
						// An empty cached array skips the retry and falls through to posting the
						// current queue.
						if (previousJSONArrayLog.length() > 0) {
							//post to analytic with json
							JSONObject result = XBookPortalProtocol.analyticsHook(previousJSONArrayLog.toString(), true);
							
							// A null result or any status other than "ok" counts as a failed post.
							boolean postPreviousLog = false;
							if (result!=null) {
								String status = result.optString("status"); 
								if ("ok".equals(status)) {
									postPreviousLog = true;
								} 
							} 
							// On success the cache file is deleted. On failure the current queue
							// is appended to the cached entries and written back. Because the
							// queue is then reset, the second phase finds it empty and sends
							// nothing more in this run.
							if (postPreviousLog) { 
								//remove previous log file from users cache
								 File oldLog = ImportUtilities.getCurrentPortalCacheFileOrDirectory(ContentStore.mANALYTIC_LOG_FILENAME);
								 ImportUtilities.remove(oldLog);
							 } else {
								 //post not success -> append the current log to the previous log file
								synchronized (AnalyticLogger.this) {
									if (mCurrentJSONArrayLog.length()>0) {
										for (int i=0; i<mCurrentJSONArrayLog.length(); i++) {
											// The cast holds because saveLogEntry only ever
											// appends base64 strings to the queue.
											String entry = (String) mCurrentJSONArrayLog.opt(i);
											previousJSONArrayLog.put(entry);
										}
										ImportUtilities.saveJSONfile("", ContentStore.mANALYTIC_LOG_FILENAME, previousJSONArrayLog, null);
										// Clearing after the save keeps each entry in exactly one
										// place, the file, so it is not posted twice later.
										mCurrentJSONArrayLog = new JSONArray();
									}
								}
							 }
						}	
						
					} 
					
					// Second phase: post the queue. The lock is held across the network call, so
					// saveLogEntry threads wait instead of appending entries that the reset below
					// would silently drop.
					synchronized (AnalyticLogger.this) {
						//check mCurrentLog -> post
						if (mCurrentJSONArrayLog.length() > 0) {
							//post to analytic with json
							JSONObject result = XBookPortalProtocol.analyticsHook(mCurrentJSONArrayLog.toString(), true);
							
							// Both a non-ok status and a null result save the queue as the cache
							// file, which the first phase of the next run picks up.
							if (result!=null) {
								String status = result.optString("status"); 
								if (!"ok".equals(status)) {
									//post not success -> save the current collection
									ImportUtilities.saveJSONfile("", ContentStore.mANALYTIC_LOG_FILENAME, mCurrentJSONArrayLog, null);
								} 
							} else {
								ImportUtilities.saveJSONfile("", ContentStore.mANALYTIC_LOG_FILENAME, mCurrentJSONArrayLog, null);
							}
							// Cleared on every path: the entries were either sent or saved to the
							// cache file.
							mCurrentJSONArrayLog = new JSONArray();
						}
					}
					
					//schedule the next post, unless logging has stopped
					if (!mStopped)
						mHandler.postDelayed(postLog, mDelayMillis);
				}
			};
			// Minimum priority keeps the upload from competing with UI work.
			postLogThread.setPriority(Thread.MIN_PRIORITY);
			postLogThread.start();
		}
	};
	
	/**
	 * Builds the common fields once per logger, including a new random session UUID, chooses the
	 * handler's looper and derives the cipher key. Any JSONException here is only printed.
	 */
	public AnalyticLogger() {
		try {
			JSONObject newCommon = new JSONObject();
			// PRODUCT is joined with MODEL only when they differ: PRODUCT "abc" and MODEL "xyz"
			// give "abcxyz", while both "abc" give "abc".
			newCommon.put(device_model, Build.PRODUCT + ((!Build.PRODUCT.equals(Build.MODEL))?Build.MODEL:""));
			newCommon.put(vendor, Build.MANUFACTURER);
			newCommon.put(device_id, ContentStore.getDeviceID());
			newCommon.put(OS, Build.VERSION.RELEASE);
			newCommon.put(screen_size, ContentStore.getDeviceResolutionString());
			newCommon.put(session_id, UUID.randomUUID().toString());
			newCommon.put(portal_key, XBookPortalProtocol.getCurrentPortalKey());
			
			mCommonString = newCommon.toString();
			mCurrentJSONArrayLog = new JSONArray();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A thread without a looper, such as a plain worker, would make new Handler(myLooper)
		// fail, so the main looper is used instead.
		Looper myLooper = Looper.myLooper();
		if (myLooper == null) {
			mHandler = new Handler(Looper.getMainLooper());
		} else {
			mHandler = new Handler(myLooper);
		}
		
		// The key is the MD5 string of the app id plus a fixed suffix, cut to its first 16
		// characters. Both ciphers share it, so printLogEntry can read back what saveLogEntry
		// wrote.
		String appid = ContentStore.getX_app_id();
		String keysource = appid + "pparehtom";
		String resultKey = IOUtilities.md5String(keysource);
		mEncCipher = IOUtilities.getEncAESCipher(resultKey.substring(0, 16));
		mDecCipher = IOUtilities.getDecAESCipher(resultKey.substring(0, 16));
	}
	
	private static void log(String type, String mesg) {
	}
	
	/**
	 * Created once in the constructor and reused for every record.
	 */
	Cipher mEncCipher, mDecCipher;
	/**
	 * Encryption runs on the caller's thread; the append runs on its own low-priority thread,
	 * which may wait for the lock while an upload is posting. Because every call starts a separate
	 * thread, entries from rapid calls can land in the queue in a different order than they were
	 * recorded.
	 */
	private void saveLogEntry(JSONObject newrecord) {
		byte[] encRecord = null;
		try {
			// getBytes() uses the platform default charset, and printLogEntry decodes with the
			// same default.
			byte[] recordByte = newrecord.toString().getBytes();
			encRecord = mEncCipher.doFinal(recordByte);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT output includes line breaks; printLogEntry decodes with the same flag.
		// The value is final so the inner thread can capture it.
		final String base64EncRecord = Base64.encodeToString(encRecord, Base64.DEFAULT);
		
		Thread saveRecordThread = new Thread() {
			public void run() {
				synchronized (AnalyticLogger.this) {
					mCurrentJSONArrayLog.put(base64EncRecord);
				} 
			}
		};
		saveRecordThread.setPriority(Thread.MIN_PRIORITY);
		saveRecordThread.start();
	}
	 
	/**
	 * Reverses saveLogEntry for each queued string: base64 decode, decrypt, parse, then log at
	 * indent 3 under the tag "entry i". Each entry's exceptions are caught separately, so one bad
	 * entry does not stop the rest.
	 */
	@SuppressWarnings("unused")
	private void printLogEntry(JSONArray arraylog) {
		for (int i=0; i<arraylog.length(); i++) {
			try {
				byte[] encRecord = Base64.decode(arraylog.optString(i), Base64.DEFAULT);
				byte[] decRecord = mDecCipher.doFinal(encRecord);
				String decryptedJson = new String(decRecord);
				JSONObject entryJson = new JSONObject(decryptedJson);
				Log.i("entry "+i, entryJson.toString(3));
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * The first upload happens one full delay after this call, not immediately. The open_app event
	 * is queued now and goes out with that first batch.
	 */
	public void startLoggerLoop() {
		mStopped = false;
		mHandler.postDelayed(postLog, mDelayMillis);
		open_app();
	}
	
	/**
	 * close_app is recorded before the final flush is started, and the periodic callback is
	 * removed afterwards; the final flush schedules no further post.
	 */
	public void stopLogging() {
		close_app();
		// Set before the flush so the upload thread's reschedule check already sees true.
		mStopped = true;
		// Called directly rather than through the handler, so the worker starts at once and this
		// method returns without waiting for the upload.
		postLog.run();
		// Drops any pending delayed run, so the five-minute cycle ends.
		mHandler.removeCallbacks(postLog);
	}
	
	/**
	 * Starts each record from a fresh copy of the common fields, plus the current epoch
	 * milliseconds and an orientation string. If parsing or putting fails, an empty object is
	 * returned. The caller then adds only its own fields, with no device data or time.
	 */
	private JSONObject genNewRecordWithTimeSetted(int currentOrientation) {
		JSONObject newrecord;
		try {
			newrecord = new JSONObject(mCommonString);
			newrecord.put(time, System.currentTimeMillis());
			
			int checkOrientation = currentOrientation;
			// Undefined orientation is resolved from the system display size: 1080 wide by 1920
			// high gives portrait, and equal sides give landscape.
			if (checkOrientation == Configuration.ORIENTATION_UNDEFINED) {
				DisplayMetrics dispMetrics = Resources.getSystem().getDisplayMetrics();
				if (dispMetrics.heightPixels > dispMetrics.widthPixels) {
					checkOrientation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					checkOrientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
			// Only PORTRAIT becomes "portrait"; every other value, resolved or passed in, is
			// written as "landscape".
			newrecord.put(orientation, (checkOrientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait": "landscape");
		} catch (JSONException e) {
			e.printStackTrace();
			newrecord = new JSONObject();
		}
		
		return newrecord;
	}
	
	private void open_app() {
		try {
			// Orientation comes from the screen size stored in ContentStore, so it is never
			// UNDEFINED here.
			JSONObject newrecord = genNewRecordWithTimeSetted(ContentStore.mScreenHeight>ContentStore.mScreenWidth? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
			newrecord.put(action, "open_app");
			newrecord.put(type, "app");
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void close_app() {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(ContentStore.mScreenHeight>ContentStore.mScreenWidth? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
			newrecord.put(action, "close_app");
			newrecord.put(type, "app");
			// Writes the same value the record already holds, since both compare ContentStore's
			// height against its width.
			newrecord.put(orientation, ContentStore.mScreenHeight>ContentStore.mScreenWidth? "portrait" : "landscape");
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the item id from the caller, while the open, close and page events below read the
	 * current issue from ContentStore.
	 */
	public void download_issue(String downloaded_item_id, int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "download_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, downloaded_item_id);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void download_preview_issue(String downloaded_item_id, int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "download_preview_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, downloaded_item_id);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Requires ContentStore.mCurrentBookIssueData to be set. A null there throws outside the
	 * JSONException catch and reaches the caller.
	 */
	public void open_issue(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "open_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void open_issue_detail(String downloaded_item_id, int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "open_issue_detail");
			newrecord.put(type, "book");
			newrecord.put(item_id, downloaded_item_id);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same record as open_issue with a different action name; it also reads the current issue from
	 * ContentStore.
	 */
	public void open_preview_issue(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "open_preview_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void close_issue(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "close_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The item id comes from the caller, matching open_issue_detail, so an open and close pair can
	 * share one id.
	 */
	public void close_issue_detail(String downloaded_item_id, int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "close_issue_detail");
			newrecord.put(type, "book");
			newrecord.put(item_id, downloaded_item_id);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void close_preview_issue(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "close_preview_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void delete_issue(String downloaded_item_id, int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "delete_issue");
			newrecord.put(type, "book");
			newrecord.put(item_id, downloaded_item_id);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The page index is stored exactly as given, with no range check.
	 */
	public void view_page(int currentOrientation, int pageIdx) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "view_page");
			newrecord.put(type, "book");
			
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(page_index, pageIdx);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logged with type "link", and the target URL goes in the url field next to the current issue
	 * id.
	 */
	public void area_link(int currentOrientation, String browseUrl) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "area_link");
			newrecord.put(type, "link");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(url, browseUrl);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The url field holds whatever the caller passes, either a remote URL or a local file path.
	 */
	public void play_video(int currentOrientation, String videoUrlOrFile) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "play_video");
			newrecord.put(type, "video");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(url, videoUrlOrFile);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void stop_video(int currentOrientation, String videoUrlOrFile) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "stop_video");
			newrecord.put(type, "video");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(url, videoUrlOrFile);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as the video events, with type "audio".
	 */
	public void play_audio(int currentOrientation, String audioUrlOrFile) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "play_audio");
			newrecord.put(type, "audio");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(url, audioUrlOrFile);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void stop_audio(int currentOrientation, String audioUrlOrFile) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "stop_audio");
			newrecord.put(type, "audio");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(url, audioUrlOrFile);
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Carries only the common fields, time, orientation, action and type; no item or page fields
	 * are added.
	 */
	public void view_store(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "view_store");
			newrecord.put(type, "future");
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void view_library(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "view_library");
			newrecord.put(type, "future");
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void view_bookmark(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "view_bookmark");
			newrecord.put(type, "future");
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void view_info(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "view_info");
			newrecord.put(type, "future");
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the raw query under search_key together with the current issue id.
	 */
	public void toc_search(int currentOrientation, String query) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "toc_search");
			newrecord.put(type, "future");
			newrecord.put(search_key, query);
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the page the table of contents opened at, along with the current issue.
	 */
	public void open_toc(int currentOrientation, int start_pageIdx) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "open_toc");
			newrecord.put(type, "future");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			newrecord.put(page_index, start_pageIdx);

			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void close_toc(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "close_toc");
			newrecord.put(type, "future");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());

			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The category string goes under the tag key; no item id is attached.
	 */
	public void change_category(int currentOrientation, String categoryString) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "change_category");
			newrecord.put(type, "future");
			newrecord.put(tag, categoryString);
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the bookmarked page index along with the current issue id from ContentStore.
	 */
	public void open_bookmark(int currentOrientation, int bookmark_page_index) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "open_bookmark");
			newrecord.put(page_index, bookmark_page_index);
			newrecord.put(type, "future");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void close_bookmark(int currentOrientation) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "close_bookmark");
			newrecord.put(type, "future");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike open_bookmark, the item id is passed in rather than read from ContentStore, so it can
	 * name an issue other than the open one.
	 */
	public void add_bookmark(int currentOrientation, int pageidx, String itemId) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "add_bookmark");
			newrecord.put(type, "future");
			newrecord.put(item_id, itemId);
			newrecord.put(page_index, pageidx);

			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void delete_bookmark(int currentOrientation, int pageidx, String itemId) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "delete_bookmark");
			newrecord.put(type, "future");
			newrecord.put(item_id, itemId);
			newrecord.put(page_index, pageidx);
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the current issue and the page index passed in.
	 */
	public void email(int currentOrientation, int pageidx) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "email");
			newrecord.put(type, "future");
			newrecord.put(item_id, ContentStore.mCurrentBookIssueData.getItemId());
			
			newrecord.put(page_index, pageidx);
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the promotion id identifies the target; no issue fields are added.
	 */
	public void view_promotion(int currentOrientation, String promotionId) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "view_promotion");
			newrecord.put(type, "future");
			newrecord.put(promotion_id, promotionId);
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same fields as view_promotion, with action "click_promotion".
	 */
	public void click_promotion(int currentOrientation, String promotionId) {
		try {
			JSONObject newrecord = genNewRecordWithTimeSetted(currentOrientation);
			newrecord.put(action, "click_promotion");
			newrecord.put(type, "future");
			newrecord.put(promotion_id, promotionId);
			
			saveLogEntry(newrecord);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
	}
	
	
}
