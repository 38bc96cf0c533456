/*
 * Static helpers that move data in and out of a cache directory, whose paths are all resolved by
 * getCurrentPortalCacheFileOrDirectory. Network reads go through HttpManager.execute: httpload
 * buffers a whole response in memory and the JSON getters parse it, while saveURLtoFile and
 * resumeSaveURLtoFile stream a body into a ".tmp" file, report progress to an optional Handler and
 * then rename the file to its final name. Other methods read and write JSON and bitmaps,
 * optionally through an AES CipherOutputStream, extract zip archives beside themselves, and delete
 * trees. The class holds no mutable state, so each call stands alone.
 */
package com.lanritro.ioutil;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.CipherOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImportUtilities {
	final private static String LOG_TAG = "ImportUtilities";

	/**
	 * Private so the class is only used through its static methods.
	 */
	private ImportUtilities() {
	}

	/**
	 * Joins the cache root and name with exactly one slash, so "x" and "/x" give the same file,
	 * and "" gives the root followed by "/".
	 */
	public static File getCurrentPortalCacheFileOrDirectory(String name) {
		return IOUtilities.getExternalFile(ContentStore.mCACHE_DIRECTORY
				+ (name.startsWith("/") ? name : ("/" + name)));
	}

	/**
	 * The ".nomedia" marker is written only when the directory is newly made, so an existing
	 * directory is returned untouched. If mkdirs fails, createNewFile throws IOException because
	 * its parent is missing.
	 */
	public static File ensureCache(String directoryName) throws IOException {
		File cacheDir = getCurrentPortalCacheFileOrDirectory(directoryName);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
			File nomediaFile = new File(cacheDir, ".nomedia");
			nomediaFile.createNewFile();
		}
		return cacheDir;
	}

	/**
	 * A null itemName lists the cache root, otherwise the named subfolder. File.list gives null
	 * when the path is not an existing directory, so callers must handle null as well as an empty
	 * array.
	 */
	public static String[] getItemList(String itemName) {
		File cacheDir = getCurrentPortalCacheFileOrDirectory(""
				+ ((itemName == null) ? "" : "/" + itemName));

		return cacheDir.list();

	}

	public static String getFilenameFromURL(String url) {
		URL tURL;

		try {
			tURL = new URL(url);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "fail to get filename from url:" + url, e);
			return null;
		}

		String f = tURL.getFile();
		if (f.length() == 0) {
			Log.i(LOG_TAG, "filename is null from url:" + url);
			return null;
		}

		return f.substring(f.lastIndexOf("/"));
	}

	/**
	 * reads data from binary or text URLs into memory as raw byte array.
	 * 
	 * @return byte[] in memory.
	 */
	public static byte[] httpload(String url,
			ArrayList<BasicNameValuePair> postParam) {
		// Stays null unless a 200 body was read completely, which makes null the single failure
		// signal for every caller.
		byte response[] = null;
		HttpEntity entity = null;
		try {
			/* open connection to source */
			HttpPost post = new HttpPost(url);
			// The request is always a POST. A null list only means that no form body is attached.
			if (postParam != null) {
				UrlEncodedFormEntity param = new UrlEncodedFormEntity(
						postParam, "utf-8");
				post.setEntity(param);
			}
			HttpResponse httpResponse = HttpManager.execute(post);
			// Any status other than 200, redirects included, is logged and leaves the result null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 响应状态正确
				entity = httpResponse.getEntity();
				/* buffer response in memory */
				InputStream responseStream = null;
				OutputStream responseBuffer = null;
				try {
					responseStream = entity.getContent();
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					responseBuffer = new BufferedOutputStream(dataStream,
							4096);
					IOUtilities.copy(responseStream, responseBuffer);
					responseBuffer.flush();

					// Only reached after the copy and flush succeed, so a read that breaks off
					// partway still returns null rather than truncated bytes.
					response = dataStream.toByteArray();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Could not load data from " + url, e);
				} finally {
					IOUtilities.closeStream(responseStream);
					IOUtilities.closeStream(responseBuffer);
				}
			} else {
				Log.i(LOG_TAG, "access url=" + url + " fail, status Code="
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not load data from " + url, e);
		} finally {
			// consumeContent drains the entity so HttpClient can release the connection. It runs
			// on both success and failure paths once an entity was obtained.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Could not load data from " + url, e);
				}
			}
		}
		// return null if could not read resource
		return response;
	}

	/**
	 * resumes downloading url into a file of the cache folder, appending to
	 * an existing ".tmp" file.
	 * 
	 * @return false if fail.
	 */
	public static boolean resumeSaveURLtoFile(String url, String saveToFolder,
			String saveAsname, Handler mesgHandler) {
		// Becomes true only after the copy and rename of a 200 or 206 body, or when a followed
		// redirect succeeds.
		boolean rv = false;

		File cacheDir = null;
		try {
			cacheDir = ensureCache(saveToFolder);
		} catch (IOException e) {
			return false;
		}
		File targetFile = new File(cacheDir, saveAsname + ".tmp"); // |saveAsname+".tmp"
		// A missing ".tmp" file has length 0, so the first attempt asks for "bytes=0-", which is
		// the whole resource.
		long targetFileLen = targetFile.length();
		HttpEntity entity = null;
		HttpGet request = new HttpGet(url);
		request.setHeader("Range", "bytes=" + targetFileLen + "-");
		try {
			HttpResponse response = HttpManager.execute(request);
			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 206) {
				// A 200 answer ignored the Range header and carries the whole file, which then
				// replaces the partial one.
				if (code == 200)
					targetFileLen = 0;
				entity = response.getEntity();
				InputStream saveIn = null;
				FileOutputStream saveOut = null; // 数据不做缓存写入流
				try {
					saveIn = entity.getContent();
					// The append flag matches the status: a 206 body continues the existing bytes,
					// and a 200 body truncates the file and starts over.
					saveOut = new FileOutputStream(targetFile, code == 206);// |目标文件
					if (mesgHandler != null) {
						// The progress total counts the bytes already on disk plus the bytes still
						// to come. For example, 1000 saved and a remaining content length of 4000
						// gives arg1 = 5000 in the START_N_TOTAL_SIZE message.
						int totalSize = (int) (targetFileLen + (int) entity
								.getContentLength());
						Message msg = mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_START_N_TOTAL_SIZE, totalSize,
								0);
						mesgHandler.sendMessage(msg);

						// The offset passed is the byte count already on disk (zero after a 200),
						// so progress continues from where the earlier attempt stopped.
						IOUtilities.copyStreamToFileNSendMesg(saveIn, saveOut,
								(int) targetFileLen, mesgHandler);
					} else {
						IOUtilities.copy(saveIn, saveOut);
					}

					saveOut.flush(); // 保存最后数据，其实已经不用了，因为前面直接copy

					File targetFile2 = new File(cacheDir, saveAsname);
					// The final name appears only after the whole body is written, so a file
					// without ".tmp" marks a finished download. The rename's result is not
					// checked.
					targetFile.renameTo(targetFile2);

					rv = true;
				} catch (IOException e) {
					Log.e(LOG_TAG, "on resume, (e1) Could not save file "
							+ saveAsname + " from " + url, e);

				} finally {
					IOUtilities.closeStream(saveIn);
					IOUtilities.closeStream(saveOut);
				}
			} else if (response.getStatusLine().getStatusCode() == 302) { // 302 重定向
				Header[] headers = response.getHeaders("Location");
				if (headers == null || headers.length == 0) {
					return false;
				}
				String newURL = headers[headers.length - 1].getValue();
				rv = resumeSaveURLtoFile(newURL, saveToFolder, saveAsname,
						mesgHandler);
			} else if (response.getStatusLine().getStatusCode() == 404) {
				// A 404 is only logged; rv stays false.
				Log.i(LOG_TAG, "on resume, 404 not found, Could not save file "
						+ saveAsname + " from " + url);

			} else {
				// other status codes are reported as failure
				rv = false;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "on resume, (e2) Could not save file " + saveAsname
					+ " from " + url, e);
		} finally {
			// Returning false from this finally block overrides rv, so a drain failure reports
			// failure even after the file was renamed.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(LOG_TAG, "on resume, Could not save file"
							+ saveAsname + " from " + url, e);
					return false;
				}
			}
		}
		return rv;
	}

	/**
	 * downloads url into a file of the cache folder.
	 * 
	 * @return false if fail.
	 */
	public static boolean saveURLtoFile(String url, String saveToFolder,
			String saveAsname, Handler mesgHandler) {
		// Set true only after the body is fully written and renamed, or when a followed redirect
		// succeeds.
		boolean rv = false;

		File cacheDir = null;
		try {
			cacheDir = ensureCache(saveToFolder);
		} catch (IOException e) {
			Log.e(LOG_TAG, "on saveURLtoFile, (e0) Could not save file "
					+ saveAsname + " from " + url, e);
			return false;
		}

		HttpEntity entity = null;
		// No Range header is sent; each call rewrites the ".tmp" file from the start.
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = HttpManager.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
				File targetFile = new File(cacheDir, saveAsname + ".tmp"); // |saveAsname+".tmp"
				InputStream saveIn = null;
				FileOutputStream saveOut = null; // 数据不做缓存写入流
				try {
					saveIn = entity.getContent();
					saveOut = new FileOutputStream(targetFile);// |目标文件
					if (mesgHandler != null) {
						// getContentLength is -1 when the server sends no length, and then the
						// start message carries -1 as the total.
						int totalSize = (int) entity.getContentLength();
						Message msg = mesgHandler.obtainMessage(BookIssueData.DOWNLOAD_MESG_START_N_TOTAL_SIZE, totalSize,
								0);
						mesgHandler.sendMessage(msg);

						IOUtilities.copyStreamToFileNSendMesg(saveIn, saveOut,
								0, mesgHandler);
					} else {
						IOUtilities.copy(saveIn, saveOut);
					}

					saveOut.flush(); // 保存最后数据，其实已经不用了，因为前面直接copy

					File targetFile2 = new File(cacheDir, saveAsname);
					// As in the resume path, the final name is given only after the full copy, and
					// a failed rename is not detected.
					targetFile.renameTo(targetFile2);

					rv = true;
				} catch (IOException e) {
					Log.e(LOG_TAG, "on download, (e1) Could not save file "
							+ saveAsname + " from " + url, e);

				} finally {
					IOUtilities.closeStream(saveIn);
					IOUtilities.closeStream(saveOut);
				}
			} else if (response.getStatusLine().getStatusCode() == 302) { // 302 重定向
				Header[] headers = response.getHeaders("Location");
				if (headers == null || headers.length == 0) {
					return false;
				}
				// The last Location header is used and the whole download restarts there by
				// recursion.
				String newURL = headers[headers.length - 1].getValue();
				rv = saveURLtoFile(newURL, saveToFolder, saveAsname,
						mesgHandler);
			} else if (response.getStatusLine().getStatusCode() == 404) {
				Log.i(LOG_TAG,
						"on download, 404 not found, Could not save file "
								+ saveAsname + " from " + url);

			} else {
				// other status codes are reported as failure
				rv = false;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "on download, (e2) Could not save file " + saveAsname
					+ " from " + url, e);
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(LOG_TAG, "on download, (f) Could not save file"
							+ saveAsname + " from " + url, e);
					// A drain failure here turns an otherwise successful download into false.
					return false;
				}
			}
		}
		return rv;
	}

	/**
	 * The caller owns and must close the stream. A missing file surfaces as FileNotFoundException
	 * from the constructor.
	 */
	public static InputStream getInputStream(String folderName, String filename)
			throws Exception {
		File cacheDir = getCurrentPortalCacheFileOrDirectory(folderName);
		File file = new File(cacheDir, filename);
		FileInputStream in = new FileInputStream(file);

		return in;
	}

	/**
	 * @return true if success.
	 */
	public static boolean copyfile(String sourceFolder, String sourceFilename,
			String targetFolder, String targetFilename) {
		// Any failure, whether a missing source or an unwritable target, is logged and reported as
		// false. The finally block closes both streams whichever branch ran.
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getInputStream(sourceFolder, sourceFilename);
			// Creates the folders named in targetFilename under targetFolder before opening it.
			fos = getFileOutputStream(targetFolder, targetFilename);
			IOUtilities.copy(is, fos);
			fos.flush();
			is.close();
			fos.close();
		} catch (Exception e) {
			Log.i("copyfile", "Exception on copyfile:" + e.getMessage());
			return false;
		} finally {
			IOUtilities.closeStream(fos);
			IOUtilities.closeStream(is);
		}
		return true;
	}

	public static FileOutputStream getFileOutputStream(String folderName,
			String saveAstarget) throws Exception {
		try {
			// The part of saveAstarget before the last slash is created as folders.
			// "a/b/c.json" ensures folderName + "/a/b".
			int indxOfslash = saveAstarget.lastIndexOf("/");
			if (indxOfslash != -1) {
				String targetSubfolder = saveAstarget.substring(0,
						indxOfslash);
				// A leading slash in the subfolder is not doubled: "/a/c.json" has an empty
				// subfolder and ensures folderName + "/".
				String targetFolder = folderName
						+ (targetSubfolder.startsWith("/") ? "" : "/")
						+ targetSubfolder;
				ImportUtilities.ensureCache(targetFolder);
			} else
				ImportUtilities.ensureCache(folderName);
		} catch (IOException e) {
			// Folder creation failures are only logged, so a missing folder surfaces later as
			// FileNotFoundException from the FileOutputStream below.
			Log.i("getFileOutputStream",
					"Exception on ensureCache:" + e.getMessage());
		}

		File cacheDir = getCurrentPortalCacheFileOrDirectory(folderName);
		File targetFile = new File(cacheDir, saveAstarget);
		FileOutputStream out = new FileOutputStream(targetFile);

		return out;
	}

	/**
	 * ByteArrayOutputStream.toString decodes with the platform default charset. A missing or
	 * unreadable file yields null, not an exception.
	 */
	private static String readTextFile(String folderName, String filename) {
		FileInputStream in = null;
		OutputStream out = null;

		try {
			File cacheDir = getCurrentPortalCacheFileOrDirectory(folderName);
			File file = new File(cacheDir, filename);

			in = new FileInputStream(file);
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 4096);
			IOUtilities.copy(in, out);
			out.flush();

			return dataStream.toString();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not load JSONObject from " + filename, e);
			return null;
		} finally {
			IOUtilities.closeStream(in);
			IOUtilities.closeStream(out);
		}
	}

	/**
	 * Returns null both when the file cannot be read and when its text is not a JSON object, so
	 * callers cannot tell the two apart.
	 */
	public static JSONObject readJSONObjectFile(String folderName,
			String filename) {
		JSONObject result = null;
		try {
			String text = readTextFile(folderName, filename);
			if (text == null) {
				return null;
			}
			result = new JSONObject(text);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not load JSONObject from " + filename, e);
		}
		return result;
	}

	/**
	 * Same contract as readJSONObjectFile, but the text must be a JSON array.
	 */
	public static JSONArray readJSONArrayFile(String folderName, String filename) {
		JSONArray result = null;
		try {
			String text = readTextFile(folderName, filename);
			if (text == null) {
				return null;
			}
			result = new JSONArray(text);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not load JSONObject from " + filename, e);
		}
		return result;
	}

	/**
	 * Posts with no form fields, since httpload always posts. The bytes are decoded with the
	 * platform default charset before parsing.
	 */
	public static JSONObject getJsonObjFromURL(String url) {
		JSONObject jObj = null;
		byte[] dataAsByte = httpload(url, null);
		if (dataAsByte != null) {
			String text = new String(dataAsByte);
			try {
				jObj = new JSONObject(text);
			} catch (JSONException e) {
				Log.i(LOG_TAG, "JSON file corrupted " + url, e);
			}
		} else {
			Log.i(LOG_TAG, "Cannot load JSONObj" + url);
		}
		return jObj;
	}

	/**
	 * Returns null when the request fails or when the body is not a JSON object; both cases are
	 * only logged.
	 */
	public static JSONObject getJsonObjFromURL(String url,
			ArrayList<BasicNameValuePair> postParam) {
		JSONObject jObj = null;
		byte[] dataAsByte = httpload(url, postParam);
		if (dataAsByte != null) {
			String text = new String(dataAsByte);
			try {
				jObj = new JSONObject(text);
			} catch (JSONException e) {
				Log.i(LOG_TAG, "JSON file corrupted " + url, e);
			}
		} else {
			Log.i(LOG_TAG, "Cannot load JSONObj" + url);
		}
		return jObj;
	}

	/**
	 * Same as getJsonObjFromURL but the body must parse as a JSON array.
	 */
	public static JSONArray getJsonArrayFromURL(String url,
			ArrayList<BasicNameValuePair> postParam) {
		JSONArray jArray = null;
		byte[] dataAsByte = httpload(url, postParam);
		if (dataAsByte != null) {
			String text = new String(dataAsByte);
			try {
				jArray = new JSONArray(text);
			} catch (JSONException e) {
				Log.i(LOG_TAG, "JSON file corrupted " + url, e);
			}
		} else {
			Log.i(LOG_TAG, "Cannot load JSONObj" + url);
		}
		return jArray;
	}

	/**
	 * Writes the bitmap as PNG, overwriting any file of that name. Unlike saveFastcacheBitmap it
	 * creates no subfolders named in source, so such folders must already exist.
	 */
	public static boolean addBookCoverToCache(String folderName,
			String source, final Bitmap image) {

		File cacheDir = null;
		try {
			cacheDir = ensureCache(folderName);
		} catch (IOException e) {
			return false;
		}

		File targetFile = new File(cacheDir, source);
		FileOutputStream saveOut = null;
		try {
			saveOut = new FileOutputStream(targetFile);
			// The boolean returned by compress is ignored; the method reports true once the stream
			// opened.
			image.compress(Bitmap.CompressFormat.PNG, 100, saveOut);
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			IOUtilities.closeStream(saveOut);
		}
		return true;
	}

	/**
	 * @param AESkey
	 *            if null, do not encode.
	 * @return true if success.
	 */
	public static boolean saveFastcacheBitmap(String folderName, String source,
			final Bitmap image, String AESkey) {

		File cacheDir = null;
		try {
			cacheDir = ensureCache(folderName);
		} catch (IOException e) {
			return false;
		}

		// Creates the folders named in source before the file is opened: "p/3.jpg" makes folder
		// "p" under the cache folder.
		if (source.indexOf("/") != -1) {
			File tempFile = new File(cacheDir
					+ "/"
					+ source.substring(0, source.lastIndexOf("/")));
			tempFile.mkdirs();
		}

		File targetFile = new File(cacheDir, source);

		FileOutputStream saveOut = null;
		CipherOutputStream encOut = null;
		try {
			saveOut = new FileOutputStream(targetFile);
			if (AESkey != null) {
				encOut = new CipherOutputStream(saveOut,
						IOUtilities.getEncAESCipher(AESkey));
				// JPEG at quality 40 keeps these images small. When a key is given, the bytes pass
				// through the cipher before reaching the file.
				image.compress(Bitmap.CompressFormat.JPEG, 40, encOut);
			} else
				image.compress(Bitmap.CompressFormat.JPEG, 40, saveOut);

			return true;
		} catch (Exception e) {
			Log.i("saveFastcacheBitmap",
					"Exception on write " + targetFile.toString());
			return false;
		} finally {
			// encOut is closed before saveOut because closing the CipherOutputStream writes the
			// cipher's final block into the file stream, which must still be open.
			IOUtilities.closeStream(encOut);
			IOUtilities.closeStream(saveOut);
		}

	}

	/**
	 * Joins the names with a slash, so a filename holding subfolders such as "a/b.json" is checked
	 * under those folders.
	 */
	public static boolean checkExist(String folderName, String filename) {
		File checkFile = getCurrentPortalCacheFileOrDirectory(folderName + "/"
				+ filename);
		return checkFile.exists();
	}

	/**
	 * The caller must close the returned ZipFile. A missing or malformed archive throws.
	 */
	public static ZipFile openZipArchive(String folderName, String filename)
			throws Exception {
		File cacheDir = getCurrentPortalCacheFileOrDirectory(folderName);
		File file = new File(cacheDir, filename);
		ZipFile zipfile = new ZipFile(file);
		return zipfile;
	}

	/**
	 * @param AESKey
	 *            if null, do not encode.
	 */
	public static void unzipIssuePackage(String contextFolder, String AESKey,
			String zipFileName, Handler mesgHandler, String precacheDir,
			boolean byWidth, int targetValue) {
		File cacheDir = getCurrentPortalCacheFileOrDirectory(contextFolder);
		File file = new File(cacheDir, zipFileName);

		// Entries are extracted into the folder that holds the archive itself.
		String outPutDir = file.getParent();
		outPutDir = outPutDir + "/";
		String thumbNailDir = null;
		// thumbNailDir stays null when no precache folder is given; otherwise it is a path
		// relative to the cache root.
		if (precacheDir != null)
			thumbNailDir = contextFolder + "/" + precacheDir;
		Runnable head = new UnZip(file, outPutDir, mesgHandler, thumbNailDir,
				AESKey, byWidth, targetValue);
		// run is called directly, so the extraction finishes on the caller's thread before this
		// method returns.
		head.run();
	}

	/**
	 * unzip the compressed file.
	 * 
	 * @return true if success.
	 */
	public static boolean unzipFile(String contextFolder, String zipFileName) {
		File cacheDir = getCurrentPortalCacheFileOrDirectory(contextFolder);
		File file = new File(cacheDir, zipFileName);

		String outPutDir = file.getParent();
		outPutDir = outPutDir + "/";
		// Stays true for an archive with no entries. Any IOException, including a rejected entry
		// path, stops extraction at that entry, keeps files already written and gives false.
		boolean result = true;

		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(file);
			for (Enumeration<?> entries = zipfile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String filename = entry.getName();
				// Directory entries only create folders; a failed mkdirs throws RuntimeException
				// from createDir, which is not caught here and reaches the caller.
				if (entry.isDirectory()) {
					File dir = resolveZipEntry(outPutDir, filename);
					createDir(dir);
					continue;
				}
				File outputFile = resolveZipEntry(outPutDir, filename);
				// create parent directory for output file
				if (!outputFile.getParentFile().exists()) {
					createDir(outputFile.getParentFile());
				}
				// read from zip input stream
				BufferedInputStream inputStream = new BufferedInputStream(
						zipfile.getInputStream(entry), 4096);
				// write data to file output stream
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(outputFile), 4096);
				// The streams are closed per entry, so an archive with many entries does not hold
				// many open files.
				try {
					IOUtilities.copy(inputStream, outputStream);
				} finally {
					outputStream.close();
					inputStream.close();
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			IOUtilities.closeStream(zipfile);
		}

		return result;
	}

	/**
	 * Both paths are made canonical before comparing, so ".." and links are resolved. With
	 * outPutDir "/c/pkg/" an entry "../x" becomes "/c/x", which does not start with "/c/pkg/" and
	 * is rejected. The appended separator stops "/c/pkg2" from matching "/c/pkg".
	 */
	private static File resolveZipEntry(String outPutDir, String entryName)
			throws IOException {
		File base = new File(outPutDir).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(
						base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target directory: "
					+ entryName);
		}
		// Returns the path built from the given strings, not the canonical one, after the check
		// has passed.
		return new File(outPutDir, entryName);
	}

	/**
	 * Throws unchecked rather than returning a flag, so one unmakeable folder aborts the whole
	 * extraction.
	 */
	private static void createDir(File dir) {
		if (!(dir.exists())) {
			if (!(dir.mkdirs())) {
				throw new RuntimeException("Can not create dir " + dir);
			}
		}
	}

	/**
	 * delete file or directory recursively.
	 */
	public static void remove(File file) {
		// Recurses depth first: files are deleted and subfolders emptied before the directory
		// itself is removed.
		if (file.isDirectory()) {

			String[] fileNames = file.list();

			// When list returns null, the directory is neither emptied nor deleted, and nothing is
			// logged.
			if (fileNames != null) {
				for (int i = 0; i < fileNames.length; i++) {
					File f = new File(file, fileNames[i]);

					if (f.isDirectory()) {
						remove(f);
					} else {
						if (!f.delete()) {
							Log.i("removeDir",
									"Unable to delete file "
											+ f.getAbsolutePath());
						}
					}
				}

				if (!file.delete()) {
					Log.i("removeDir", "Unable to delete file "
							+ file.getAbsolutePath());
				}
			}
		} else {
			// For a non-directory, including a path that does not exist, the result of delete is
			// ignored.
			file.delete();
		}
	}

	/**
	 * Reads the stream to its end and always closes it, even on failure. Any problem, whether
	 * reading or parsing, is rethrown unchecked, so this never returns null.
	 */
	public static JSONObject openJSONfile(InputStream in) {
		JSONObject jsonObj = null;
		OutputStream out = null;
		try {
			/* buffer response in memory */
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 4096);
			IOUtilities.copy(in, out);
			out.flush();

			String s = dataStream.toString();
			jsonObj = new JSONObject(s);
		} catch (Exception e) {
			Log.i("openJSONfile", "Exception:" + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			IOUtilities.closeStream(in);
		}
		return jsonObj;
	}

	/**
	 * @param AESkey
	 *            if null, do not encode.
	 * @return true if success.
	 */
	public static boolean saveJSONfile(String folderName, String source,
			JSONObject jsonObj, String AESkey) {

		File cacheDir = null;
		try {
			cacheDir = ensureCache(folderName);
		} catch (IOException e) {
			return false;
		}

		// Creates the folders named in source, as saveFastcacheBitmap does.
		if (source.indexOf("/") != -1) {
			File tempFile = new File(cacheDir
					+ "/"
					+ source.substring(0, source.lastIndexOf("/")));
			tempFile.mkdirs();
		}

		File targetFile = new File(cacheDir, source);

		FileOutputStream saveOut = null;
		CipherOutputStream encOut = null;
		try {
			saveOut = new FileOutputStream(targetFile);
			// The JSON text is encoded with the platform default charset. Closing encOut inside
			// the try writes the final cipher block; the finally block then closes saveOut, which
			// covers the unencrypted branch.
			if (AESkey != null) {
				encOut = new CipherOutputStream(saveOut,
						IOUtilities.getEncAESCipher(AESkey));
				encOut.write(jsonObj.toString().getBytes());
				encOut.flush();
				encOut.close();
			} else
				saveOut.write(jsonObj.toString().getBytes());

			// true only means the bytes were handed to the stream; a later failure while closing
			// in finally is not reported.
			return true;
		} catch (Exception e) {
			Log.i("saveJSONfile",
					"Exception on write " + targetFile.toString());
			return false;
		} finally {
			IOUtilities.closeStream(saveOut);
		}
	}

	/**
	 * @param AESkey
	 *            if null, do not encode.
	 * @return true if success.
	 */
	public static boolean saveJSONfile(String folderName, String source,
			JSONArray jsonArray, String AESkey) {

		File cacheDir = null;
		try {
			cacheDir = ensureCache(folderName);
		} catch (IOException e) {
			return false;
		}

		// Same steps as the JSONObject overload, applied to the array's text.
		if (source.indexOf("/") != -1) {
			File tempFile = new File(cacheDir
					+ "/"
					+ source.substring(0, source.lastIndexOf("/")));
			tempFile.mkdirs();
		}

		File targetFile = new File(cacheDir, source);

		FileOutputStream saveOut = null;
		CipherOutputStream encOut = null;
		try {
			saveOut = new FileOutputStream(targetFile);
			// The cipher stream is closed here so its last block is written before saveOut is
			// closed in finally.
			if (AESkey != null) {
				encOut = new CipherOutputStream(saveOut,
						IOUtilities.getEncAESCipher(AESkey));
				encOut.write(jsonArray.toString().getBytes());
				encOut.flush();
				encOut.close();
			} else
				saveOut.write(jsonArray.toString().getBytes());

			return true;
		} catch (Exception e) {
			Log.i("saveJSONfile",
					"Exception on write " + targetFile.toString());
			return false;
		} finally {
			IOUtilities.closeStream(saveOut);
		}
	}
}
