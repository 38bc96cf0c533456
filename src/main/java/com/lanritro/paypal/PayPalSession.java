/*
 * Builds a PayPal MEP payment for one book issue from the account settings held in
 * ContentStore.mPayPalAccountJObj, and asks the portal through XBookPortalProtocol whether an
 * issue is paid. All state is static, and that account object must be loaded before any method
 * here runs. getPaymentDetails records the target issue, then fills in currency, recipient, price,
 * a one-item invoice, the merchant, the IPN URL and a JSON memo for the portal. The two lookup
 * methods return a download URL only when the portal's status value matches.
 */
package com.lanritro.paypal;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalSession {
	
	/**
	 * Overwritten by every getPaymentDetails call, so it holds only the issue of the most recently
	 * built payment.
	 */
	public static BookIssueData mTargetBookIssueData;

	/**
	 * The null fallback makes a missing key return null instead of an empty string.
	 */
	public static String getPayPalStatus(){
		return ContentStore.mPayPalAccountJObj.optString("status", null);
	}

	// 0 = sandbox, 1 = live (default)
	public static int getServer(){
		// Without a fallback, optString gives "" for a missing key, and that matches neither
		// constant.
		String serverType = ContentStore.mPayPalAccountJObj.optString("paypal_env");
		
		if("ENV_SANDBOX".equalsIgnoreCase(serverType)){
			return 0;
		}else if("ENV_LIVE".equalsIgnoreCase(serverType)){
			return 1;
		}else{
			// Any other value, including a missing key, falls back to live, so sandbox needs
			// "ENV_SANDBOX" exactly, ignoring case.
			return 1;
		}
	}

	public static String getPayPalAPPID(){
		return ContentStore.mPayPalAccountJObj.optString("app_id", null);
	}
	
	public static String getPayPalLangCode(){
		return ContentStore.mPayPalAccountJObj.optString("language_code", null);
	}

	public static PayPalPayment getPaymentDetails(BookIssueData payPalTargetBookIssueData){
		mTargetBookIssueData = payPalTargetBookIssueData;
		PayPalPayment newPayment = new PayPalPayment();

		newPayment.setCurrencyType(ContentStore.mPayPalAccountJObj.optString("currency"));
		newPayment.setRecipient(ContentStore.mPayPalAccountJObj.optString("recipient"));
		
		// The same price is used for the subtotal, the item total and the unit price. With
		// quantity 1 the invoice matches the subtotal: a price of 2.99 gives one 2.99 item.
		newPayment.setSubtotal(new BigDecimal(payPalTargetBookIssueData.mTAG_PRICE));
		newPayment.setPaymentType(1);
		
		PayPalInvoiceData invoice = new PayPalInvoiceData();
		// Tax and shipping are zero, so the charge is the item price alone.
		invoice.setTax(new BigDecimal("0"));
		invoice.setShipping(new BigDecimal("0"));
		PayPalInvoiceItem item = new PayPalInvoiceItem();
		item.setName(payPalTargetBookIssueData.mTAG_TITLE + " " + payPalTargetBookIssueData.mTAG_ISSUE_LABEL);
		item.setTotalPrice(new BigDecimal(payPalTargetBookIssueData.mTAG_PRICE));
		item.setUnitPrice(new BigDecimal(payPalTargetBookIssueData.mTAG_PRICE));
		item.setQuantity(1);
		invoice.getInvoiceItems().add(item);
		newPayment.setInvoiceData(invoice);
		
		newPayment.setMerchantName(ContentStore.mPayPalAccountJObj.optString("merchant_name"));
		newPayment.setDescription("Example XBook purchase " + payPalTargetBookIssueData.mTAG_TITLE + " " + payPalTargetBookIssueData.mTAG_ISSUE_LABEL);
		// The portal key travels both as the custom ID and under portal_key in the memo.
		newPayment.setCustomID( XBookPortalProtocol.getCurrentPortalKey() );
		newPayment.setIpnUrl(XBookPortalProtocol.XBOOK_DOMAIN + "/portalmanager/inapppurchase/ipn_url/");
		// Flags go into the memo as the strings "1" and "0", not as booleans.
		JSONObject memojson = new JSONObject();
		try {
			memojson.put("item_id", payPalTargetBookIssueData.getItemId());
			memojson.put("device_id", ContentStore.getDeviceID());
			memojson.put("email", ContentStore.getEmail());
			memojson.put("is_sandbox", XBookPortalProtocol.isSandBox()?"1":"0");
			memojson.put("is_save_transaction", XBookPortalProtocol.isSaveTransaction()?"1":"0");
			memojson.put("portal_key", XBookPortalProtocol.getCurrentPortalKey());
			memojson.put("is_preview_app", XBookPortalProtocol.isPreviewStore()?"1":"0");	
			String memoString = memojson.toString();
			newPayment.setMemo(memoString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newPayment;
	}
	
	/**
	 * Returns the download_url only when the portal reports status "paid", ignoring case. It
	 * returns null when there is no response or any other status, and "" when the status is paid
	 * but the URL key is absent.
	 */
	public static String getPreviouslyPaidByCheckingEmail(BookIssueData payPalTargetBookIssueData) {
		JSONObject downloadinfo = XBookPortalProtocol.checkPurchaseIssue(payPalTargetBookIssueData.getItemId());
		if(downloadinfo==null){
			return null;
		}
		
		String status = downloadinfo.optString("status");
		String downloadLink = downloadinfo.optString("download_url");
		return "paid".equalsIgnoreCase(status)?downloadLink:null;
	}
	
	/**
	 * Sends the transaction ID to the portal and accepts either "completed" or "ok" as success.
	 * Any other status, or no response, yields null.
	 */
	public static String getDownloadLink(BookIssueData payPalTargetBookIssueData, String transactionID) {
		JSONObject downloadinfo = XBookPortalProtocol.paypalPurchase(payPalTargetBookIssueData.getItemId(), transactionID);
		if(downloadinfo==null){
			return null;
		}
		
		String status = downloadinfo.optString("status");
		String downloadLink = downloadinfo.optString("download_url");
		return (("completed".equalsIgnoreCase(status) || "ok".equalsIgnoreCase(status))?downloadLink:null);
	}	
}
