/*
 * Robolectric tests run InAppBillingHandler against the test portal's store index for item 102. An
 * approved purchase must mark the issue paid, download its three-page full version and send one
 * order to the portal. Building a handler before the first restore has run must mark an owned
 * product paid and set the restore-done flag.
 */
package com.lanritro.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingHandlerTest extends WithPortal {

	/**
	 * A plain activity built per test, used only as the handler's host.
	 */
	private Activity mActivity;
	private BookIssueData mIssue;

	@Before
	public void openStore() throws Exception {
		// Loads the index only, with no promotions, since only item lookups are needed.
		PortalFixture.pointAppAt(mServer.getBaseUrl());
		XBookPortalProtocol.getStoreIndexJson();
		assertEquals("success", ContentStore.initStore());
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mIssue = ContentStore.getBookIssueDataByItemID("102");
	}


	/**
	 * Reads the FULL_PAID session value kept under the issue's session key.
	 */
	private boolean paid() {
		return ContentStore.getSessionInfoBoolean(mIssue.SESSIONKEY, "FULL_PAID");
	}

	@Test
	public void anApprovedPurchaseIsRecordedAndDownloaded() throws Exception {
		// Marks the first restore done, so the paid state can only come from the purchase below
		// and not from the restore that the second test shows a new handler running.
		XBookPortalProtocol.mInAppBillingFirstRestoreDone = true;
		// Makes BillingService approve this product id on request.
		BillingService.approveForTest(mIssue.mTAG_IN_APP_BILLING_PRODUCT_ID);
		new InAppBillingHandler(mActivity).issuePurchase(mIssue.mTAG_IN_APP_BILLING_PRODUCT_ID, null, mIssue);
		// The download finishes, then the page count is checked, then the portal's order is
		// awaited, since it can arrive after the download.
		PortalFixture.waitFor("the paid download", () -> ContentStore.getSessionInfoString(mIssue.SESSIONKEY, BookIssueData.FULL_DONE) != null);
		assertTrue(paid());
		assertEquals(3, new BookIssueConfig(ContentStore.getBookIssueDataByItemID("102")).getTotalImage());
		PortalFixture.waitFor("the order at the portal", () -> mServer.billingOrders.size() == 1);
	}

	@Test
	public void aRestoreMarksAnOwnedProductPaid() throws Exception {
		BillingService.approveForTest(mIssue.mTAG_IN_APP_BILLING_PRODUCT_ID);
		new InAppBillingHandler(mActivity);
		PortalFixture.waitFor("the restore", this::paid);
		assertTrue(XBookPortalProtocol.mInAppBillingFirstRestoreDone);
	}
}
