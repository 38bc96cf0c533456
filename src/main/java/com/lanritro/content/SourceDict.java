/*
 * Turns a source JSON object into type, extension, encryption, filename and URL fields. Known
 * strings become int codes; anything else stays at the default 0 or null. A wrapped object names
 * its type and nests its details under "value", while an object lacking either key is read
 * directly as a file description. toString maps the codes back to their strings.
 */
package com.lanritro.content;

import org.json.JSONObject;

public class SourceDict {

	//type
	public static final String SOURCE_TYPE = "source_type";
	public static final String SOURCE_TYPE_FILE = "file";
	public static final String SOURCE_TYPE_URL = "url";

	public static final int TYPE_UNDEF = 0;
	public static final int TYPE_FILE = 101;
	public static final int TYPE_URL = 102;
	public int mType = TYPE_UNDEF;

	//value
	public static final String SOURCE_VALUE = "value";
	public static final String DICTIONARY_EXTENSION = "extension";
	public static final String DICTIONARY_EXTENSION_JPG = ".jpg";
	public static final String DICTIONARY_EXTENSION_MP4 = ".mp4";
	public static final int EXT_JPG = 201;
	public static final int EXT_MP4 = 202;
	public int mExt = 0;

	public static final String DICTIONARY_ENCRYPTION = "encryption";
	public static final String DICTIONARY_ENCRYPTION_AES128 = "AES128";
	public static final int ENC_AES128 = 301;
	public int mEncryption = 0;

	public static final String DICTIONARY_FILENAME = "filename";
	public String mFilename = null;

	//sub value only for style url
	public static final String VALUE_URL = "url";
	public String mUrl = null;

	public SourceDict(JSONObject sourceObj) {

		//no type/value wrapper: treat the object itself as a file dictionary
		if(!sourceObj.has(SOURCE_TYPE) || !sourceObj.has(SOURCE_VALUE)) {
			mType = TYPE_FILE;
			parseFile(sourceObj);
			return;
		}

		String source_type = sourceObj.optString(SOURCE_TYPE, null);
		mType = (SOURCE_TYPE_FILE.equals(source_type)) ? TYPE_FILE : 
						(SOURCE_TYPE_URL.equals(source_type)) ? TYPE_URL : 
							TYPE_UNDEF;

		JSONObject value_obj = sourceObj.optJSONObject(SOURCE_VALUE);

		// A type other than file or url, or a value that is not an object, leaves every detail
		// field unset.
		if(value_obj != null) {
			switch (mType) {
				case TYPE_FILE: {
					parseFile(value_obj);

					break;
				}//end of TYPE_FILE branch

				case TYPE_URL: {
					if(value_obj.has(VALUE_URL)) {
						mUrl = value_obj.optString(VALUE_URL);
					}
					break;
				}
			}
		}
	}

	/**
	 * Each field is overwritten only when its key exists. An unrecognised extension or encryption
	 * string gives 0, and matching is case sensitive, so ".JPG" gives 0.
	 */
	public void parseFile(JSONObject valueObj) {
		if(valueObj.has(DICTIONARY_EXTENSION)) {
			String ext_string = valueObj.optString(DICTIONARY_EXTENSION);
			mExt = (DICTIONARY_EXTENSION_JPG.equals(ext_string)) ? EXT_JPG :
						(DICTIONARY_EXTENSION_MP4.equals(ext_string)) ? EXT_MP4 :
							0;
		}

		if(valueObj.has(DICTIONARY_ENCRYPTION)) {
			String enc_string = valueObj.optString(DICTIONARY_ENCRYPTION);
			mEncryption = (DICTIONARY_ENCRYPTION_AES128.equals(enc_string)) ? ENC_AES128 :
					0;
		}

		if(valueObj.has(DICTIONARY_FILENAME)) {
			mFilename = valueObj.optString(DICTIONARY_FILENAME);
		}
	}

	@Override
	public String toString() {
		String type = (mType == TYPE_FILE) ? SOURCE_TYPE_FILE : (mType == TYPE_URL) ? SOURCE_TYPE_URL : "UNKNOWN";
		String ext = (mExt == EXT_JPG) ? DICTIONARY_EXTENSION_JPG : (mExt == EXT_MP4) ? DICTIONARY_EXTENSION_MP4 : "UNKNOWN";
		String enc = (mEncryption == ENC_AES128) ? DICTIONARY_ENCRYPTION_AES128 : "UNKNOWN";

		return "type="+type+" extension="+ext+" encryption="+enc+" mFilename="+mFilename + " mUrl=" + mUrl;
	}
}
