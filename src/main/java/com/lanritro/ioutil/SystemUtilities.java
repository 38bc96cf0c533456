package com.lanritro.ioutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemUtilities {
	static private String _DeviceId;
	
	static public String getDeviceId(Context cContext){
		if (_DeviceId != null){
			return _DeviceId;
		}
		final TelephonyManager telMan = (TelephonyManager) cContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan == null){
			return "android-noid";
		}
		String deviceid = telMan.getDeviceId();
		if (deviceid == null){
			deviceid = "000000000000000"; 
		}
		_DeviceId = "android-" + deviceid;
		return _DeviceId;
	}
	
	static private String mPossibleEmail = null;
	
	static public String getPrimaryEmail(Context cContext){
		
		if (mPossibleEmail != null){
			return mPossibleEmail;
		}
		mPossibleEmail = null;
		try {
			Account[] accounts = AccountManager.get(cContext).getAccounts();
			for (Account account : accounts) {
				mPossibleEmail = account.name;
			}
		} catch (Exception e){}
		
		return mPossibleEmail;
		
	}

}
