/*
 * Robolectric tests check how the content store loads from the test portal: issues, categories and
 * promotions, and a cached index that is used when the portal cannot be reached. They also check
 * the version check reporting a newer portal version once, and signing in and listing the portal.
 */
package com.lanritro.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest extends WithPortal {

	/** What SplashAndInit does to load the store. */
	static String loadStore() {
		// The index must be fetched before initStore parses it, and promotions are fetched in
		// between so they load along with it.
		XBookPortalProtocol.getStoreIndexJson();
		XBookPortalProtocol.getPromotion();
		return ContentStore.initStore();
	}

	@Test
	public void initStoreLoadsIssuesCategoriesAndPromotions() throws Exception {
		PortalFixture.pointAppAt(mServer.getBaseUrl());
		assertEquals("success", loadStore());
		// Four issues in all, two of them in category 1, where the second (position 1) is the tag
		// atlas.
		assertEquals(4, ContentStore.getTotalBookIssue());
		assertEquals(2, ContentStore.getTotalBookIssue(1));
		assertEquals("Atlas of Tags", ContentStore.getBookIssueData(1, 1).mTAG_TITLE);
		assertEquals(1.99f, ContentStore.getBookIssueDataByItemID("102").mTAG_PRICE, 0.001);
		assertEquals(4, ContentStore.mPromotionData.getPromotionCount());
		assertEquals("102", ContentStore.mPromotionData.getSource(1));
	}

	@Test
	public void anUnreachablePortalFallsBackToTheCachedIndexOnly() throws Exception {
		PortalFixture.pointAppAt(PortalFixture.unreachableDomain());
		// With no cached index yet, the failure message is returned as the result string.
		assertEquals("Fail to access book store index file", loadStore());

		PortalFixture.pointAppAt(mServer.getBaseUrl());
		// A successful load leaves the index cached, so the next load, with the portal out of
		// reach, still succeeds with all four issues.
		assertEquals("success", loadStore());
		PortalFixture.pointAppAt(PortalFixture.unreachableDomain());
		assertEquals("success", loadStore());
		assertEquals(4, ContentStore.getTotalBookIssue());
	}

	@Test
	public void aNewerVersionOnThePortalIsReportedOnce() throws Exception {
		PortalFixture.pointAppAt(mServer.getBaseUrl());
		String latest = XBookPortalProtocol.getUpgradeInformation_latest_version_string();
		// With the real version string the portal's latest is not newer. The reset then clears the
		// stored check result so the lowered version is judged afresh.
		assertFalse(VersionChecker.checkNewerVersion(RuntimeEnvironment.getApplication(), latest));

		VersionChecker.backDoor_resetVersion(RuntimeEnvironment.getApplication());
		String running = ContentStore.app_version_string;
		ContentStore.app_version_string = "0.2.9";
		try {
			assertTrue(VersionChecker.checkNewerVersion(RuntimeEnvironment.getApplication(), latest));
			// After reporting once, the same latest version is not reported again.
			assertFalse(VersionChecker.checkNewerVersion(RuntimeEnvironment.getApplication(), latest));
		} finally {
			// Puts the static version string back so later tests see the running version.
			ContentStore.app_version_string = running;
		}
	}

	@Test
	public void signInChecksTheAccountAndListsThePortal() throws Exception {
		// Starts from a fresh process state and sets up in-app billing before pointing the
		// protocol at the portal.
		PortalFixture.freshProcess();
		XBookPortalProtocol.init(true, true, false, XBookPortalProtocol.PaymentMethod.INAPPBILLING_METHOD);
		XBookPortalProtocol.setDomain(mServer.getBaseUrl());
		// Wrong credentials return "fail" and the right ones "ok". After sign-in the token
		// verifies and listing the portal sets the current portal key to the server's.
		assertEquals("fail", XBookPortalProtocol.signIn("reader@example.com", "wrong"));
		assertEquals("ok", XBookPortalProtocol.signIn("reader@example.com", "letmein"));
		assertTrue(XBookPortalProtocol.getVerifyToken());
		assertEquals("ok", XBookPortalProtocol.getListPortalDetail());
		assertEquals(mServer.getPortalKey(), XBookPortalProtocol.getCurrentPortalKey());
	}
}
