/*
 * Returns identifiers cached in static fields: a device id from the telephony service and one
 * account name from the account manager.
 */
package com.lanritro.ioutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemUtilities {
	static private String mDeviceId;
	
	static public String getDeviceId(Context context){
		if (mDeviceId != null){
			return mDeviceId;
		}
		final TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan == null){
			return "android-noid";
		}
		String deviceid = telMan.getDeviceId();
		if (deviceid == null){
			deviceid = "000000000000000"; 
		}
		// Only a successful lookup is cached; without a telephony service, later calls retry.
		mDeviceId = "android-" + deviceid;
		return mDeviceId;
	}
	
	static private String mPossibleEmail = null;
	
	static public String getPrimaryEmail(Context context){
		
		if (mPossibleEmail != null){
			return mPossibleEmail;
		}
		mPossibleEmail = null;
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			// Each pass overwrites the result, so the last account wins; with no accounts the
			// result is null.
			for (Account account : accounts) {
				mPossibleEmail = account.name;
			}
		} catch (Exception e){}
		
		return mPossibleEmail;
		
	}

}
