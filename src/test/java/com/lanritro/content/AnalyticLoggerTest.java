/*
 * A Robolectric test checks that analytic batches survive a failed upload. A logger pointed at an
 * unreachable portal must leave its batch in the analytic log file. A second logger, pointed at
 * the live portal, must post that kept batch and then its own, and delete the file. Once stopped,
 * a logger must post nothing more.
 */
package com.lanritro.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.lanritro.ioutil.ImportUtilities;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
public class AnalyticLoggerTest extends WithPortal {

	@Test
	public void aFailedBatchIsKeptAndPostedInTheNextCycle() throws Exception {
		PortalFixture.pointAppAt(PortalFixture.unreachableDomain());
		AnalyticLogger offline = new AnalyticLogger();
		offline.view_store(1);
		offline.view_library(1);
		// Gives the logger's worker time to take the two records before stopping it. stopLogging
		// then flushes, and the flush fails here.
		Thread.sleep(300);
		offline.stopLogging();
		PortalFixture.waitFor("the kept batch", () -> ImportUtilities.checkExist("", ContentStore.mANALYTIC_LOG_FILENAME));

		PortalFixture.pointAppAt(mServer.getBaseUrl());
		AnalyticLogger online = new AnalyticLogger();
		online.download_preview_issue("102", 1);
		Thread.sleep(300);
		online.stopLogging();
		// The first record at the portal is the kept batch with at least two entries, and the
		// second is the new logger's own batch.
		PortalFixture.waitFor("both batches", () -> mServer.analyticRecords.size() == 2);
		assertTrue(new JSONArray(mServer.analyticRecords.get(0)).length() >= 2);
		JSONArray batch = new JSONArray(mServer.analyticRecords.get(1));
		// Each entry is Base64 text of an encrypted record, decoded here with the logger's own
		// decrypt cipher.
		String record = new String(online.mDecCipher.doFinal(Base64.decode(batch.getString(0), Base64.DEFAULT)));
		assertTrue(record, record.contains("\"action\":\"download_preview_issue\""));
		assertFalse(ImportUtilities.checkExist("", ContentStore.mANALYTIC_LOG_FILENAME));

		// stopped loggers post no more
		online.view_info(1);
		Thread.sleep(300);
		// Advances the main looper six minutes so that any posting cycle the logger had scheduled
		// would fire, then gives worker threads time before counting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		Thread.sleep(500);
		assertEquals(2, mServer.analyticRecords.size());
	}
}
