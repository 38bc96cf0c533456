/*
 * Tracks two values in private SharedPreferences: the last app version the user was told about,
 * and a per-version count of app opens used to decide when to ask for a rating. checkNewerVersion
 * compares an offered version with the stored one. The open-count methods set or raise a counter,
 * and needAskingToRate checks it for exactly 4.
 */
package com.lanritro.content;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionChecker {

	static final String PREFERENCE = "com.lanritro.content.VersionChecker";

	public static boolean checkNewerVersion(Context context, String checkVersion) {
		//ask to update if checkVersion differs from the version last seen or cancelled

		String previousRecord = getSavedVersion(context);

		//if there is no previous record, save current version as "seen"
		if(previousRecord == null || previousRecord.length()==0) {
			// On first run, or after backDoor_resetVersion stores "", the installed version is
			// recorded so that only a different offered version counts as newer.
			previousRecord = ContentStore.app_version_string;
			saveCheckedVersion(context, previousRecord);
		}

		//compare previous record with current
		boolean isNewer = false;

		// The offered version is saved before returning true, so it reports true only once. For
		// example, stored "1.0" with offered "1.1" gives true, and offering "1.1" again gives
		// false.
		if(checkVersion != null && checkVersion.length()!=0 && !previousRecord.equals(checkVersion)) {
			//it differs from previous record
			saveCheckedVersion(context, checkVersion);
			isNewer = true;
		}

		return isNewer;
	}

	private static void saveCheckedVersion(Context context, String newVersion) {
		SharedPreferences pref = (context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE));
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("cancelled_or_current_version", newVersion );
		editor.commit();
	}    

	private static String getSavedVersion(Context context) {
		SharedPreferences pref = (context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE));
		String value = pref.getString("cancelled_or_current_version", null);
		return value;
	}

	public static void backDoor_resetVersion(Context context) {
		saveCheckedVersion(context, "");
	}

	//======== Checking open count
	private static void saveOpenCount(Context context, int count) {
		SharedPreferences pref = (context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE));
		SharedPreferences.Editor editor = pref.edit();
		// The key includes the running app version, so each new version starts from the default
		// count of 0.
		editor.putInt("open_count_"+ContentStore.app_version_string, count );
		editor.commit();
	}    

	private static int getSavedOpenCount(Context context) {
		SharedPreferences pref = (context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE));
		return pref.getInt("open_count_"+ContentStore.app_version_string, 0);
	}    

	public static void resetNeedToRateCount(Context context) {
		saveOpenCount(context, 0);
	}

	public static void noMoreAskingToRate(Context context) {
		// 100 is already past 4 and addOpenCount only raises it, so needAskingToRate stays false
		// for this version.
		saveOpenCount(context, 100);		
	}

	public static void remindMeLater(Context context) {
		// From 3, the next addOpenCount reaches 4 and the rating prompt is due again.
		saveOpenCount(context, 3);		
	}

	public static void addOpenCount(Context context) {
		int openCount = getSavedOpenCount(context);
		openCount++;
		saveOpenCount(context, openCount);
	}

	public static boolean needAskingToRate(Context context) {
		// Only exactly 4 matches: a fresh count reaches it after four addOpenCount calls, and the
		// fifth call moves past it.
		return (getSavedOpenCount(context) == 4);
	}	
}
