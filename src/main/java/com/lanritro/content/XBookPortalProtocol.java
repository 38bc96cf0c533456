/*
 * Speaks a form-post, JSON-reply protocol with a book portal server, with every method static and
 * all of them sharing one set of class-level state. A session runs in order: init sets payment and
 * preview flags, setDomain supplies a base address, signIn stores a token, and getListPortalDetail
 * loads the portal list. The list entry chosen by the portal index then supplies the key and
 * domain that every store, purchase and upgrade call sends. Each request builds name-value pairs,
 * posts them to the current domain plus an API path through ImportUtilities, and reads status or
 * data fields from the reply. Store index and promotion replies are held in memory, then written
 * to disk by the wrapper methods, or read back from disk when no reply is held.
 */
package com.lanritro.content;

import android.content.Context;
import android.util.Log;

import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every field is static, so all callers in the process share one session,
 * one token and one selected portal.
 */
public class XBookPortalProtocol {

	/**
	 * Portal Side Server Protocol
	 */
	static public String XBOOK_DOMAIN;

	/*
	 * XBook API
	 */
	static public String API_SIGN_IN;
	/**
	 * These paths, like API_SIGN_IN above, are appended to the current domain to form each request
	 * URL. They are public and not assigned in this class, so each must be set before its matching
	 * request method runs.
	 */
	static public String API_LIST_PORTAL_KEY;
	static public String API_LIST_PORTAL_DETAIL;
	static public String API_VERIFY_TOKEN;

	/*
	 * XBook Portal API
	 */
	static public String API_STORE_INDEX_JSON;
	static public String API_PORTAL_PREFERENCES;
	static public String API_PROMOTION;
	static public String API_PORTAL_INFO;
	static public String API_ANALYTICS_ADD;
	static public String API_DOWNLOAD_COMPLETE_ACKNOWLEDGEMENT;
	static public String API_PREPURCHASE;
	static public String API_FREE_PURCHASE;
	static public String API_PAYPAL_PURCHASE;
	static public String API_PAYPAL_CHECK_PURCHASE_ISSUE;
	static public String API_PAYPAL_GET_MERCHANT_ACCOUNT;
	static public String API_INAPPBILLING_PURCHASE;
	static public String API_INAPPBILLING_REGISTER_ORDERS;
	static public String API_GET_UPGRADE_INFORMATION;
	static public String API_PREVIEWER_GET_UPGRADE_INFORMATION;
	static public String API_PUSH_C2DM_REGISTER;

	static private final boolean needToDownloadPortalCustomizationPackage = true;

	static public final String JSON_TAG_ISSUE_LIST = "issue_list";
	static public final String JSON_TAG_CATEGORY_LIST = "category_list";
	static private final String JSON_TAG_MESSAGE = "message";
	static private final String JSON_TAG_VERSION = "version";
	static private final String JSON_TAG_DOWNLOAD_URL = "download_url";
	static private final String JSON_TAG_PASSWORD = "password";
	static public final String JSON_TAG_EMAIL = "email";
	static private final String JSON_TAG_TOKEN = "token";
	static private final String JSON_TAG_KEY = "key";
	static private final String JSON_TAG_DOMAIN = "domain";
	static private final String JSON_TAG_PORTAL_DETAIL_LIST = "portal_detail_list";
	static private final String JSON_TAG_REGISTRATION_ID = "registration_id";
	static public final String JSON_TAG_DEVICE_ID = "device_id";
	/**
	 * Compared against the reply's status field; only ok is tested by the methods here, exactly in
	 * some calls and with equalsIgnoreCase in others.
	 */
	static public final String TAG_RES_STATUS_OK = "ok";
	static public final String TAG_RES_STATUS_ERROR = "error";
	static public final String TAG_RES_STATUS_FAIL = "fail";
	static private final String JSON_TAG_IS_AUTHENTICATED = "is_authenticated";
	static private final String JSON_TAG_URL = "url";
	static public final String JSON_TAG_STATUS = "status";
	static public final String JSON_TAG_ORDER_ID = "order_id";
	static private final String JSON_TAG_IN_APP_BILLING_PRODUCT_ID = "in_app_billing_product_id";
	static private final String JSON_TAG_LATEST_VERSION = "latest_version";
	static private final String JSON_TAG_ANALYTIC_DATA = "analytic_data";
	static private final String JSON_TAG_IS_ENCRYPTED = "is_encrypted";
	static public final String JSON_TAG_IS_SANDBOX = "is_sandbox";
	static public final String JSON_TAG_IS_SAVE_TRANSACTION = "is_save_transaction";
	static public final String JSON_TAG_ITEM_ID = "item_id";
	static public final String JSON_TAG_PORTAL_KEY = "portal_key";
	static private final String JSON_TAG_IS_PREVIEW_PACKAGE = "is_preview_package";
	static public final String JSON_TAG_IS_PREVIEW_APP = "is_preview_app";
	static private final String JSON_TAG_PAY_KEY = "pay_key";
	static private final String JSON_TAG_X_APP_ID = "x_app_id";
	static private final String JSON_TAG_DEVICE = "device";
	static private final String JSON_TAG_SIGNED_DATA = "signed_data";
	static private final String JSON_TAG_SIGNATURE = "signature";
	static private final String JSON_TAG_PREVIEW = "preview";

	static private final String TAG_RES_STATUS_COMPLETED = "completed";
	static private final String TAG_RES_STATUS_AVAILABLE = "available";
	static private final String TAG_RES_STATUS_PAID = "paid";

	/**
	 * Stored by init and returned by getPaymentMethod; no request method here branches on it, so
	 * callers choose between the PayPal and in-app billing calls.
	 */
	public enum PaymentMethod {
		PAYPAL_METHOD, INAPPBILLING_METHOD,
	}

	/**
	 * Preview, save-transaction and sandbox flags set by init; each is sent to the server as the
	 * string 1 or 0 in the requests that carry it.
	 */
	static private boolean mIsPreviewStore = false;
	static private boolean mIsSaveTransaction = false;
	static private boolean mIsSandBox = false;
	static private PaymentMethod mPaymentMethod;

	/**
	 * Session token stored by signIn on an ok reply and sent by getVerifyToken and
	 * getListPortalDetail; it stays null until a sign-in succeeds.
	 */
	static private String mToken = null;
	/**
	 * Portal list from the last ok getListPortalDetail; each entry supplies a key and a domain
	 * field, and mPortalKeyIdx picks the entry.
	 */
	static private JSONArray mPortal_detail_keyJSONArray = null;
	static private String mPortalPreferenceURL = null;
	static private String UI_PORTAL_PREFERENCE_FOLDER = "ui_preference";
	static private String UI_PORTAL_PREFERENCE_FILENAME = "uipack.zip";
	/**
	 * Last store index reply. It is replaced on every getStoreIndexJson call, including with null
	 * when the fetch fails, and that null is what makes saveAndExtractBookInfo fall back to the
	 * stored file.
	 */
	static private JSONObject mDictionary_From_StoreIndexJSONObject = null;
	/**
	 * Follows the same pattern for promotions: replaced by getPromotion and read by
	 * saveAndReturnPromotionIndex.
	 */
	static private JSONArray mPromotionJSONArray = null;
	static private JSONObject mPortalInfoJSONObject = null;
	/**
	 * Reset to false by init; callers read and set it, not this class.
	 */
	static public boolean mInAppBillingFirstRestoreDone = false;

	/**
	 * Index into the portal list; read only when the key or domain cache below is null.
	 */
	static private int mPortalKeyIdx = 0;
	/**
	 * Cached key and domain. Once filled, they take precedence over mPortalKeyIdx until init
	 * clears them or the setters replace them.
	 */
	static private String mCurrentPortalKey = null;
	static private String mCurrentDomain = null;

	/*******************************
	 * Debug
	 ******************************/
	static private boolean mDebug = false;

	/**
	 * Debug output helpers. Each overload returns at once unless mDebug is true, and the JSON
	 * overloads pretty-print with an indent of 3, printing the stack trace if serialisation
	 * throws.
	 */
	static private void log(String log, JSONObject result) {
		if (mDebug == false)
			return;

		try {
			Log.i(log, result.toString(3));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static private void log(String log, JSONArray result) {
		if (mDebug == false)
			return;

		try {
			Log.i(log, result.toString(3));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static private void log(String log, ArrayList<BasicNameValuePair> pairs) {
		if (mDebug == false)
			return;

		Log.i(log, pairs.toString());
	}

	static private void log(String log, String mesg) {
		if (mDebug == false)
			return;

		Log.i(log, mesg);
	}

	/**
	 * Starts a new session configuration. Clearing the cached key and domain makes the next
	 * getCurrentPortalKey or getCurrentDomain re-read them from the list entry at mPortalKeyIdx.
	 * The token and the portal list are left as they were.
	 */
	static public void init(boolean isPreviewStore, boolean isSaveTransaction,
			boolean isSandBox, PaymentMethod paymentMethod) {
		XBookPortalProtocol.mIsPreviewStore = isPreviewStore;
		XBookPortalProtocol.mIsSaveTransaction = isSaveTransaction;
		XBookPortalProtocol.mIsSandBox = isSandBox;
		XBookPortalProtocol.mPaymentMethod = paymentMethod;
		XBookPortalProtocol.mCurrentPortalKey = null;
		XBookPortalProtocol.mCurrentDomain = null;
		XBookPortalProtocol.mInAppBillingFirstRestoreDone = false;
	}

	/**
	 * Number of portals in the last loaded list, or 0 before any list is loaded.
	 */
	static public int getTotalPortalKey() {
		return (XBookPortalProtocol.mPortal_detail_keyJSONArray != null) ? XBookPortalProtocol.mPortal_detail_keyJSONArray
				.length() : 0;
	}

	/**
	 * Only selects which list entry is read. Because key and domain are cached, call it before
	 * their first lookup or after init; otherwise the previous portal stays in use.
	 */
	static public void setPortalKeyIdx(int idx) {
		XBookPortalProtocol.mPortalKeyIdx = idx;
	}

	/**
	 * Returns the reply's status: null when no reply came back, an empty string when the reply
	 * lacks a status field, and ok on success. The domain must already be set with setDomain,
	 * because the portal list that could supply one needs the token this call obtains.
	 */
	static public String signIn(String email, String password) {
		String store_domain = getCurrentDomain();
		String status = null;
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_EMAIL, email));
		pairs.add(new BasicNameValuePair(JSON_TAG_PASSWORD, password));
		// The device field joins ContentStore.mDevice and the resolution string with an
		// underscore; the store, preferences, promotion, portal info and upgrade calls send the
		// same value.
		pairs.add(new BasicNameValuePair(
						JSON_TAG_DEVICE,
						ContentStore.mDevice
								+ "_"
								+ ContentStore
										.getDeviceResolutionString()));
		log("para pass to signIn", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(
				store_domain + XBookPortalProtocol.API_SIGN_IN, pairs);
		if (result != null) {
			log("check for XBOKSignInAndListPortal", result);
			status = result.optString(JSON_TAG_STATUS);
			// The token is replaced only on ok, so a failed sign-in keeps any earlier token.
			if (TAG_RES_STATUS_OK.equals(status) == true) {
				mToken = result.optString(JSON_TAG_TOKEN);
			}
		}
		return status;
	}

	/**
	 * Asks the server whether the stored token is still valid. The result is false when no reply
	 * comes back or is_authenticated is absent, since optBoolean defaults to false.
	 */
	static public boolean getVerifyToken() {
		boolean authResult = false;
		String store_domain = getCurrentDomain();
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_TOKEN, mToken));
		log("para pass to getVerifyToken", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(
				store_domain + XBookPortalProtocol.API_VERIFY_TOKEN, pairs);
		if (result != null) {
			log("check for XBOOKVerifyToken", result);
			authResult = result.optBoolean(JSON_TAG_IS_AUTHENTICATED);
		}
		return authResult;
	}

	static public String getListPortalDetail() {
		// Starts as error so that a missing reply reports error rather than null, unlike signIn.
		String status = TAG_RES_STATUS_ERROR;
		String store_domain = getCurrentDomain();
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_TOKEN, mToken));
		log("para pass to getListPortalDetail", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_LIST_PORTAL_DETAIL, pairs);
		if (result != null) {
			log("check for getListPortalDetail", result);
			status = result.optString(JSON_TAG_STATUS);
			if (TAG_RES_STATUS_OK.equals(status) == true) {
				// The list is replaced only on ok, so a failed call leaves the earlier list, and
				// any cached key and domain, in place.
				mPortal_detail_keyJSONArray = result
						.optJSONArray(JSON_TAG_PORTAL_DETAIL_LIST);
			}
		}
		return status;
	}

	/**
	 * Resolves the key lazily: a cached or set value is returned as is; otherwise the entry at
	 * mPortalKeyIdx is read and cached. Returns null until a list is loaded or a key is set, and
	 * every portal call below treats that null as nothing to do.
	 */
	static public String getCurrentPortalKey() {
		if (mCurrentPortalKey != null)
			return mCurrentPortalKey;

		if (mPortal_detail_keyJSONArray != null) {
			mCurrentPortalKey = mPortal_detail_keyJSONArray.optJSONObject(
					mPortalKeyIdx).optString(JSON_TAG_KEY);
			return mCurrentPortalKey;
		}

		return null;
	}

	/**
	 * Resolves the base address the same lazy way as the key, from the domain field of the entry
	 * at mPortalKeyIdx.
	 */
	static public String getCurrentDomain() {
		if (mCurrentDomain != null)
			return mCurrentDomain;

		if (mPortal_detail_keyJSONArray != null) {
			mCurrentDomain = mPortal_detail_keyJSONArray.optJSONObject(
					mPortalKeyIdx).optString(JSON_TAG_DOMAIN);
			mCurrentDomain = ((mCurrentDomain != null)
					&& (mCurrentDomain.startsWith("http") == true) ? ""
					: "https://")
					+ mCurrentDomain;
			return mCurrentDomain;
		}

		return null;
	}

	static public void setPortalKey(String key) {
		mCurrentPortalKey = key;
	}

	static public void setDomain(String url) {
		mCurrentDomain = url;
		mCurrentDomain = ((mCurrentDomain != null)
				&& (mCurrentDomain.startsWith("http") == true) ? ""
				: "https://")
				+ mCurrentDomain;
	}

	/**
	 * Reports a finished download. Returns true only when the reply echoes the same item id and
	 * this device's id; any other values, or no reply, count as not acknowledged.
	 */
	static public boolean downloadCompleteAcknowledgement(String item_id,
			boolean is_preview_package) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return false;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		pairs.add(new BasicNameValuePair(JSON_TAG_ITEM_ID, item_id));
		// Boolean flags travel as the strings 1 and 0.
		pairs.add(new BasicNameValuePair(
				JSON_TAG_IS_PREVIEW_PACKAGE, is_preview_package ? "1"
						: "0"));
		pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
				isPreviewStore() ? "1" : "0"));
		pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
				ContentStore.getDeviceID()));
		log("para pass to downloadCompleteAcknowledgement", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(
				store_domain
						+ XBookPortalProtocol.API_DOWNLOAD_COMPLETE_ACKNOWLEDGEMENT,
				pairs);

		if (result != null) {
			log("check for XBOOKDownloadCompleteAcknowledgement", result);
			String return_item_id = result.optString(JSON_TAG_ITEM_ID);
			String return_device_id = result
					.optString(JSON_TAG_DEVICE_ID);
			return (item_id.equals(return_item_id) == true)
					&& (ContentStore.getDeviceID().equals(
							return_device_id) == true);
		}

		return false;
	}

	/**
	 * Fetches the UI package. On an ok reply it downloads the file at the reply's url into
	 * ui_preference/uipack.zip, then loads and unzips it. Returns true only when the status is ok
	 * and the package loaded.
	 */
	static public boolean getPortalPreferences(Context currentContext) {
		/*
		 * get UI package from server
		 */
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();
		String status = null;

		// Without a portal key the previously saved package is still loaded, so the UI can be
		// shown, but the result is false.
		if (portal_key == null) {
			// no portal selected: load the locally stored UI package
			UIPreferenceFactory.loadAndUnzipUIPreferencePackage(
					currentContext, UI_PORTAL_PREFERENCE_FOLDER,
					UI_PORTAL_PREFERENCE_FILENAME);
			return false;
		}

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		pairs.add(new BasicNameValuePair(
						JSON_TAG_DEVICE,
						ContentStore.mDevice
								+ "_"
								+ ContentStore.getDeviceResolutionString()));
		log("para pass to getPortalPreferences", pairs);

		JSONObject result = ImportUtilities
				.getJsonObjFromURL(store_domain
						+ XBookPortalProtocol.API_PORTAL_PREFERENCES, pairs);
		if (result != null) {
			log("check for portalPreferences", result);

			status = result.optString(JSON_TAG_STATUS);

			if (TAG_RES_STATUS_OK.equals(status) == true) {
				mPortalPreferenceURL = result.optString(JSON_TAG_URL);
				// The download must finish before the load below, which reads the same folder and
				// file name.
				ImportUtilities.saveURLtoFile(mPortalPreferenceURL,
						UI_PORTAL_PREFERENCE_FOLDER,
						UI_PORTAL_PREFERENCE_FILENAME, null);

				boolean loadAndUnzipSuccess = UIPreferenceFactory
						.loadAndUnzipUIPreferencePackage(currentContext,
								UI_PORTAL_PREFERENCE_FOLDER,
								UI_PORTAL_PREFERENCE_FILENAME);

				if (loadAndUnzipSuccess == false)
					return false;
			}
		}

		// A missing reply leaves status null here, which gives false.
		return TAG_RES_STATUS_OK.equalsIgnoreCase(status) == true;
	}

	/**
	 * Fetches the store catalogue and keeps the reply for saveAndExtractBookInfo. Returns true
	 * only when the reply holds both issue_list and category_list; a reply without them is still
	 * kept and will be saved later.
	 */
	static public boolean getStoreIndexJson() {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return false;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(
				JSON_TAG_DEVICE, ContentStore.mDevice
						+ "_"
						+ ContentStore.getDeviceResolutionString()));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
				isPreviewStore() ? "1" : "0"));
		pairs.add(new BasicNameValuePair(JSON_TAG_VERSION,
				ContentStore.app_full_version_string));
		log("para pass to getStoreIndexJson", pairs);

		// The field is overwritten even when the fetch fails, so an older catalogue is never kept
		// past a failed call.
		mDictionary_From_StoreIndexJSONObject = ImportUtilities
				.getJsonObjFromURL(store_domain
						+ XBookPortalProtocol.API_STORE_INDEX_JSON, pairs);

		if (mDictionary_From_StoreIndexJSONObject != null) {
			log("check for XBOOKGetStoreIndexJson",
					mDictionary_From_StoreIndexJSONObject);

			return mDictionary_From_StoreIndexJSONObject
					.has(XBookPortalProtocol.JSON_TAG_ISSUE_LIST)
					&& mDictionary_From_StoreIndexJSONObject
							.has(XBookPortalProtocol.JSON_TAG_CATEGORY_LIST);
		}

		return false;
	}

	/**
	 * Fetches the promotion array; any non-null array, even an empty one, counts as success.
	 */
	static public boolean getPromotion() {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return false;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(
				JSON_TAG_DEVICE, ContentStore.mDevice
						+ "_"
						+ ContentStore.getDeviceResolutionString()));
		pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
				ContentStore.getDeviceID()));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		log("para pass to getPromotion", pairs);
		// getJsonArrayFromURL is used because this endpoint's reply is read as a JSON array rather
		// than an object.
		mPromotionJSONArray = ImportUtilities.getJsonArrayFromURL(store_domain
				+ XBookPortalProtocol.API_PROMOTION, pairs);

		if (mPromotionJSONArray != null) {
			log("check for getPromotion", mPromotionJSONArray);
			return true;
		}

		return false;
	}

	/**
	 * Fetches portal information and keeps it in mPortalInfoJSONObject. Returns true whenever any
	 * object comes back, without checking a status field.
	 */
	static public boolean getPortalInfo() {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return false;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(
				JSON_TAG_DEVICE, ContentStore.mDevice
						+ "_"
						+ ContentStore.getDeviceResolutionString()));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		log("para pass to getPortalInfo", pairs);
		mPortalInfoJSONObject = ImportUtilities.getJsonObjFromURL(
				store_domain + XBookPortalProtocol.API_PORTAL_INFO, pairs);

		if (mPortalInfoJSONObject != null) {
			log("check for getPortalInfo", mPortalInfoJSONObject);
			return true;
		}

		return false;
	}

	/**
	 * Asks the server to accept a purchase of the item before payment; true only for an ok status.
	 */
	static public boolean prepurchase(String item_id) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();
		String status = null;

		if (portal_key == null)
			return false;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_ITEM_ID, item_id));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
				ContentStore.getDeviceID()));
		pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
				isPreviewStore() ? "1" : "0"));
		log("para pass to prepurchase", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_PREPURCHASE, pairs);

		if (result == null)
			return false;

		status = result.optString(JSON_TAG_STATUS);
		log("check for prepurchase", result);

		return TAG_RES_STATUS_OK.equals(status) == true;
	}

	/**
	 * Claims a free item and returns its download_url on ok. Returns null when there is no portal
	 * key, no reply or a non-ok status; an ok reply lacking the url gives an empty string.
	 */
	static public String freepurchase(String item_id) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();
		String status = null;

		if (portal_key == null)
			return null;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_ITEM_ID, item_id));
		pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
				ContentStore.getDeviceID()));
		pairs.add(new BasicNameValuePair(JSON_TAG_EMAIL,
				ContentStore.getEmail()));
		pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
				isPreviewStore() ? "1" : "0"));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		log("para pass to freepurchase", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_FREE_PURCHASE, pairs);

		if (result == null)
			return null;

		status = result.optString(JSON_TAG_STATUS);
		log("check for freepurchase", result);

		return (TAG_RES_STATUS_OK.equals(status) == true) ? result
				.optString(JSON_TAG_DOWNLOAD_URL) : null;
	}

	/**
	 * Returns the raw reply, or null when there is no portal key or no reply, and leaves reading
	 * the status to the caller. paypalPurchase, analyticsHook and checkPurchaseIssue follow the
	 * same pattern.
	 */
	static public JSONObject getPayPalMerchantAccount() {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key != null) {
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_SANDBOX,
					isSandBox() ? "1" : "0"));
			log("para pass to getPayPalMerchantAccount", pairs);
			JSONObject result = ImportUtilities
					.getJsonObjFromURL(store_domain
							+ XBookPortalProtocol.API_PAYPAL_GET_MERCHANT_ACCOUNT,
							pairs);
			if (result != null) {
				log("check for getPayPalMerchantAccount", result);
				return result;
			}
		}
		return null;
	}

	static public JSONObject paypalPurchase(String item_id,
			String transaction_id) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key != null) {
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair(JSON_TAG_ITEM_ID, item_id));
			// The PayPal transaction id is sent under the pay_key field.
			pairs.add(new BasicNameValuePair(JSON_TAG_PAY_KEY, transaction_id));
			pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
					ContentStore.getDeviceID()));
			pairs.add(new BasicNameValuePair(JSON_TAG_EMAIL,
					ContentStore.getEmail()));
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_SANDBOX,
					isSandBox() ? "1" : "0"));
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_SAVE_TRANSACTION,
					isSaveTransaction() ? "1" : "0"));
			pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
					isPreviewStore() ? "1" : "0"));
			log("para pass to paypalPurchase", pairs);
			JSONObject result = ImportUtilities
					.getJsonObjFromURL(store_domain
							+ XBookPortalProtocol.API_PAYPAL_PURCHASE, pairs);
			if (result != null) {
				log("check for paypalPurchase", result);
				return result;
			}
		}
		return null;
	}

	/**
	 * Sends the signed purchase data and signature. Returns true only when the reply's status
	 * equals ok ignoring case; the null default in optString makes a missing status compare false.
	 */
	static public boolean inAppBillingRegisterOrders(String signed_data,
			String signature) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return false;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_SIGNED_DATA, signed_data));
		pairs.add(new BasicNameValuePair(JSON_TAG_SIGNATURE, signature));
		pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
				ContentStore.getDeviceID()));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
				isPreviewStore() ? "1" : "0"));
		log("para pass to in app billing register order", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_INAPPBILLING_REGISTER_ORDERS, pairs);
		if (result != null) {
			log("check for in app billing register order", result);
			String status = result.optString(JSON_TAG_STATUS, null);
			if (TAG_RES_STATUS_OK.equalsIgnoreCase(status) == true) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the reply's download_url whatever its status. The null default means a reply without
	 * the field yields null rather than an empty string.
	 */
	static public String inAppBillingPurchase(String product_id, String orderId) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return null;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(JSON_TAG_IN_APP_BILLING_PRODUCT_ID,
				product_id));
		pairs.add(new BasicNameValuePair(JSON_TAG_ORDER_ID, orderId));
		pairs.add(new BasicNameValuePair(JSON_TAG_DEVICE_ID,
				ContentStore.getDeviceID()));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP,
				isPreviewStore() ? "1" : "0"));
		log("para pass to in app billing purchase", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_INAPPBILLING_PURCHASE, pairs);
		if (result != null) {
			log("check for in app billing purchase", result);
			String downloadLink = result.optString(JSON_TAG_DOWNLOAD_URL, null);
			return downloadLink;
		}
		return null;
	}

	static public String getUpgradeInformation_latest_version_string() {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key == null)
			return null;

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(
						JSON_TAG_DEVICE,
						ContentStore.mDevice
								+ "_"
								+ ContentStore.getDeviceResolutionString()));
		pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
		log("para pass to getUpgradeInformation", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_GET_UPGRADE_INFORMATION, pairs);
		// Returns the server's latest_version text, or null when there is no portal key, no reply
		// or no such field; comparing it with the installed version is left to the caller.
		if (result != null && result.has(XBookPortalProtocol.JSON_TAG_LATEST_VERSION)) {
			log("check for getUpgradeInformation", result);
			return result.optString(XBookPortalProtocol.JSON_TAG_LATEST_VERSION);
		}
		return null;
	}

	/**
	 * Unlike the other portal calls, this one needs no portal key, only a resolvable domain, and
	 * sends only the device field.
	 */
	static public String getPreviewerUpgradeInformation_latest_version_string() {
		String store_domain = getCurrentDomain();

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair(
						JSON_TAG_DEVICE,
						ContentStore.mDevice
								+ "_"
								+ ContentStore.getDeviceResolutionString()));
		log("para pass to getLatestPreviewerVersion", pairs);
		JSONObject result = ImportUtilities.getJsonObjFromURL(store_domain
				+ XBookPortalProtocol.API_PREVIEWER_GET_UPGRADE_INFORMATION, pairs);
		if (result != null && result.has(XBookPortalProtocol.JSON_TAG_LATEST_VERSION)) {
			log("check for getLatestPreviewerVersion", result);
			return result.optString(XBookPortalProtocol.JSON_TAG_LATEST_VERSION);
		}
		return null;
	}

	/**
	 * Uploads analytics data. Although the call requires a portal key, the request identifies the
	 * app by x_app_id and does not send the key.
	 */
	static public JSONObject analyticsHook(String analytic_data,
			boolean is_encrypted) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key != null) {
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_ENCRYPTED,
					is_encrypted ? "1" : "0"));
			pairs.add(new BasicNameValuePair(JSON_TAG_X_APP_ID, ContentStore
					.getX_app_id()));
			pairs.add(new BasicNameValuePair(JSON_TAG_ANALYTIC_DATA,
					analytic_data));
			log("para pass to analyticsHook", pairs);
			JSONObject result = ImportUtilities
					.getJsonObjFromURL(store_domain
							+ XBookPortalProtocol.API_ANALYTICS_ADD, pairs);
			if (result != null) {
				log("check for analyticsHook", result);
				return result;
			}
		}
		return null;
	}

	static public boolean isPreviewStore() {
		return mIsPreviewStore;
	}

	static public boolean isSaveTransaction() {
		return mIsSaveTransaction;
	}

	static public boolean isSandBox() {
		return mIsSandBox;
	}

	static public PaymentMethod getPaymentMethod() {
		return mPaymentMethod;
	}

	/**
	 * Queries the server about a PayPal purchase of the item and returns the raw reply for the
	 * caller to interpret.
	 */
	static public JSONObject checkPurchaseIssue(String item_id) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key != null) {
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair(JSON_TAG_ITEM_ID, item_id));
			pairs.add(new BasicNameValuePair(JSON_TAG_EMAIL, ContentStore
					.getEmail()));
			pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_SANDBOX, isSandBox() ? "1" : "0"));
			pairs.add(new BasicNameValuePair(JSON_TAG_IS_PREVIEW_APP, isPreviewStore() ? "1" : "0"));
			log("para pass to checkPurchaseIssue", pairs);
			JSONObject result = ImportUtilities.getJsonObjFromURL(
					store_domain
							+ XBookPortalProtocol.API_PAYPAL_CHECK_PURCHASE_ISSUE,
					pairs);

			if (result != null) {
				log("check for checkPurchaseIssue", result);
				return result;
			}
		}

		return null;
	}

	/**
	 * Registers a push registration id for the current portal; true only when the status equals ok
	 * ignoring case.
	 */
	static public boolean submitC2DMRegisterID(String regID) {
		String portal_key = getCurrentPortalKey();
		String store_domain = getCurrentDomain();

		if (portal_key != null) {
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair(JSON_TAG_PORTAL_KEY, portal_key));
			pairs.add(new BasicNameValuePair(JSON_TAG_REGISTRATION_ID, regID));
			log("para pass to submitC2DMRegisterID", pairs);
			JSONObject result = ImportUtilities
					.getJsonObjFromURL(
							store_domain
									+ XBookPortalProtocol.API_PUSH_C2DM_REGISTER,
							pairs);
			if (result != null) {
				log("check for submitC2DMRegisterID", result);
				String status = result.optString(JSON_TAG_STATUS, null);
				if (TAG_RES_STATUS_OK.equalsIgnoreCase(status) == true) {
					return true;
				}
			}
		}

		return false;
	}

	/*************************************
	 * Wrapper Functions
	 *************************************/
	static public JSONArray saveAndExtractBookInfo(String filename, String arrayName) {
		// Returns the named array from the store index, preferring the reply held by
		// getStoreIndexJson and writing it to ContentStore.mSTORE_INDEX_FILENAME first. When no
		// reply is held, it reads that stored file instead, but only if the existence check on
		// filename succeeds. Otherwise it returns null, as it also does when the array is absent.
		JSONArray array = null;
		boolean exist = ImportUtilities.checkExist("",
				filename);

		if (mDictionary_From_StoreIndexJSONObject != null) {
			ImportUtilities.saveJSONfile("",
					ContentStore.mSTORE_INDEX_FILENAME,
					mDictionary_From_StoreIndexJSONObject, null);
			array = mDictionary_From_StoreIndexJSONObject
					.optJSONArray(arrayName);
		} else if (exist == true) {
			JSONObject tempDictionary = ImportUtilities
					.readJSONObjectFile("",
							ContentStore.mSTORE_INDEX_FILENAME);
			array = tempDictionary.optJSONArray(arrayName);
		}

		return array;
	}

	/**
	 * Uses the same order as saveAndExtractBookInfo, for promotions: the held array is saved to
	 * ContentStore.mPROMOTION_INDEX_FILENAME and returned; otherwise the stored file is read when
	 * filename exists; otherwise null.
	 */
	static public JSONArray saveAndReturnPromotionIndex(String filename) {
		JSONArray array = null;
		boolean exist = ImportUtilities.checkExist("",
				filename);

		if (mPromotionJSONArray != null) {
			ImportUtilities.saveJSONfile("",
					ContentStore.mPROMOTION_INDEX_FILENAME,
					mPromotionJSONArray, null);
			array = mPromotionJSONArray;
		} else if (exist == true) {
			array = ImportUtilities
					.readJSONArrayFile("",
							ContentStore.mPROMOTION_INDEX_FILENAME);
		}

		return array;
	}

	/**
	 * Returns null whenever no current portal key can be resolved, so a key is only produced once
	 * a portal is selected or set.
	 */
	static public String getAESKey(String itemId) {
		String keysource = null;
		String keyFromServer = null;
		String portalKey = XBookPortalProtocol.getCurrentPortalKey();

		if (portalKey != null) {
			keysource = portalKey + itemId + "pparehtom";
			keyFromServer = IOUtilities.md5String(keysource).substring(0, 16);
		}

		return keyFromServer;
	}
}
