/*
 * Decides, as soon as it is created, whether to relaunch the app from SplashAndInit or simply
 * close itself, depending on whether it sits at the base of the current task.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanritro.content.ContentStore;

public class CheckResumeOrRestart extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkActivityState(this);
	}

	/* Restart from the splash screen when this activity is the root of the task, otherwise just close it */
	private void checkActivityState(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        // Asks for just the most recent running task and reads its base activity; if that is this
        // activity, nothing is underneath it to return to, so the app is restarted instead.
        ComponentName cn = am.getRunningTasks(1).get(0).baseActivity;
        if (getComponentName().equals(cn)) {
        	final Intent i = new Intent(this, SplashAndInit.class);
        	runOnUiThread (new Runnable() {
				public void run() {
		        	startActivity(i);
		        	overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
					finish();
				}});
        } else {
            finish();
        }
	}
}
