/*
 * Robolectric tests run the store in PayPal mode against the test portal and drive PayPal checkout
 * for item 102 through ResultDelegate. An unapproved checkout must record nothing. An approved one
 * that the portal also has on record must store the pay key under the issue's session key, and the
 * full download must then succeed.
 */
package com.lanritro.paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;
import com.paypal.android.MEP.PayPal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
public class ResultDelegateTest extends WithPortal {

	private BookIssueData mIssue;

	@Before
	public void openPayPalStore() throws Exception {
		PortalFixture.pointAppAt(mServer.getBaseUrl());
		// Sets up PayPal as the payment method, then the portal domain and key, before fetching
		// and loading the index.
		XBookPortalProtocol.init(false, true, true, XBookPortalProtocol.PaymentMethod.PAYPAL_METHOD);
		XBookPortalProtocol.setDomain(mServer.getBaseUrl());
		XBookPortalProtocol.setPortalKey(mServer.getPortalKey());
		XBookPortalProtocol.getStoreIndexJson();
		assertEquals("success", ContentStore.initStore());
		mIssue = ContentStore.getBookIssueDataByItemID("102");
	}

	/** What Store does with PayPal's checkout. */
	private void checkout() {
		// Builds the payment for this issue and reports the result to a new ResultDelegate.
		PayPal.initWithAppID(RuntimeEnvironment.getApplication(), PayPalSession.getPayPalAPPID(), PayPalSession.getServer())
				.checkout(PayPalSession.getPaymentDetails(mIssue), RuntimeEnvironment.getApplication(), new ResultDelegate());
	}

	@Test
	public void anUnpaidCheckoutRecordsNothing() {
		checkout();
		// Without an approval, no FULL_PAID value is set and the email check finds no earlier
		// payment.
		assertFalse(ContentStore.getSessionInfoBoolean(mIssue.SESSIONKEY, "FULL_PAID"));
		assertNull(PayPalSession.getPreviouslyPaidByCheckingEmail(mIssue));
	}

	@Test
	public void aPaidCheckoutRecordsThePayKeyForTheFullDownload() throws Exception {
		// Approves the next payment with this pay key and records the same payment at the portal
		// for the current email.
		PayPal.approveNextPayment("PAY-102");
		mServer.recordPayPalPayment("102", "PAY-102", ContentStore.getEmail());
		checkout();
		assertEquals("PAY-102", ContentStore.getSessionInfoString(mIssue.SESSIONKEY, "FULL_PAYKEY"));
		// The issue is registered as downloading before its full version is fetched, and the
		// three-page config confirms the paid package arrived.
		ContentStore.addDownloadingBookIssueData(mIssue);
		mIssue.downloadFullVersion();
		PortalFixture.waitFor("the paid download", () -> ContentStore.getSessionInfoString(mIssue.SESSIONKEY, BookIssueData.FULL_DONE) != null);
		assertEquals(3, new BookIssueConfig(ContentStore.getBookIssueDataByItemID("102")).getTotalImage());
	}
}
