package com.lanritro.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritro.ioutil.ImportUtilities;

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
		Thread.sleep(300);
		offline.stopLogging();
		PortalFixture.waitFor("the kept batch", () -> ImportUtilities.checkExist("", ContentStore.mANALYTIC_LOG_FILENAME));

		PortalFixture.pointAppAt(mServer.getBaseUrl());
		AnalyticLogger online = new AnalyticLogger();
		online.view_info(1);
		Thread.sleep(300);
		online.stopLogging();
		PortalFixture.waitFor("both batches", () -> mServer.analyticRecords.size() == 2);
		assertTrue(new JSONArray(mServer.analyticRecords.get(0)).length() >= 2);
		assertTrue(new JSONArray(mServer.analyticRecords.get(1)).length() >= 1);
		assertFalse(ImportUtilities.checkExist("", ContentStore.mANALYTIC_LOG_FILENAME));
	}
}
