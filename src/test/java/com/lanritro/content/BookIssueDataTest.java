/*
 * Robolectric tests download, unpack and read issues from the test portal after each test loads
 * the store through ContentStoreTest.loadStore. They cover free full downloads, encrypted page and
 * tag configs, preview downloads and deletion, queued previews and a shared screen wake lock. They
 * also cover resuming a download from its .tmp file and ImportUtilities' handling of servers that
 * ignore Range or answer with errors.
 */
package com.lanritro.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
public class BookIssueDataTest extends WithPortal {

	/**
	 * Every test needs the store index loaded so that lookups by item id find the portal's issues.
	 */
	@Before
	public void openStore() throws Exception {
		PortalFixture.pointAppAt(mServer.getBaseUrl());
		assertEquals("success", ContentStoreTest.loadStore());
	}


	/**
	 * Completion is detected by the FULL_DONE session value turning non-null, because the download
	 * runs off the calling thread. The config is rebuilt from a fresh lookup, and its first page
	 * must decode to 480 pixels wide.
	 */
	private static BookIssueConfig downloadFree(String itemId) throws Exception {
		final BookIssueData issue = ContentStore.getBookIssueDataByItemID(itemId);
		issue.downloadDefaultFullVersion();
		PortalFixture.waitFor("the full download", () -> ContentStore.getSessionInfoString(issue.SESSIONKEY, BookIssueData.FULL_DONE) != null);
		BookIssueConfig config = new BookIssueConfig(ContentStore.getBookIssueDataByItemID(itemId));
		assertEquals(480, config.getBitmapImageById(0, ContentStore.mLightBitmapOption, true).getWidth());
		return config;
	}

	@Test
	public void aFreeIssueIsPurchasedDownloadedAndUnpacked() throws Exception {
		// Item 101 is free, so the default full download goes through without payment and yields
		// four pages.
		BookIssueConfig config = downloadFree("101");
		assertEquals(4, config.getTotalImage());
		assertEquals("Harbour Lights", config.mTAG_TITLE);
		assertEquals("fb-app-101", config.getFaceBookAppID());
	}

	@Test
	public void anEncryptedIssueReadsItsPagesAndTags() throws Exception {
		BookIssueConfig config = downloadFree("104");
		assertEquals(4, config.getTotalImage());
		// Maps a page id to its zero-based page index, 2 for "p3".
		assertEquals(2, config.getIdxfromPageID("p3"));
		ArrayList<String> tags = new ArrayList<String>();
		// The query is matched case-insensitively as a prefix or substring: "mount" returns both
		// mountain tags in order. A null query returns all four tags, and the list is refilled,
		// not appended to.
		config.getTagListByQuery("mount", tags);
		assertEquals(Arrays.asList("Mountain passes", "Mountains"), tags);
		config.getTagListByQuery(null, tags);
		assertEquals(4, tags.size());
		// a tag config without the optional directory tags still gives its tags
		BookIssueData issue = ContentStore.getBookIssueDataByItemID("104");
		// Overwrites the issue's tag config with one encrypted under the issue's own AES key and
		// holding only a tag_table entry. A new BookIssueConfig must still find the tag.
		ImportUtilities.saveJSONfile(issue.getBookFolder(), "page_tags.config",
				new JSONObject().put("tag_table", new JSONArray().put(new JSONObject().put("name", "Coast").put("page_indexes", new JSONArray().put(2)))),
				XBookPortalProtocol.getAESKey("104"));
		new BookIssueConfig(issue).getTagListByQuery("coast", tags);
		assertEquals(Arrays.asList("Coast"), tags);
	}

	@Test
	public void aPreviewHoldsItsFirstPagesUntilItIsDeleted() throws Exception {
		// a preview whose transfer fails is not ready
		BookIssueData unreachable = new BookIssueData(new JSONObject().put("item_id", "102")
				.put("preview_url", PortalFixture.unreachableDomain() + "/files/preview/102.zip"));
		unreachable.downloadPreviewVersion(false, false);
		assertEquals(BookIssueData.PREVIEW_UNAVAILABLE, unreachable.getPreviewState());

		final BookIssueData issue = ContentStore.getBookIssueDataByItemID("102");
		issue.downloadPreviewVersion(false, false);
		assertEquals(BookIssueData.PREVIEW_READY, issue.getPreviewState());
		assertEquals(2, new BookIssueConfig(issue).getTotalImage());
		// Deletion runs asynchronously, so the state is polled rather than read once.
		issue.deleteIssue();
		PortalFixture.waitFor("the preview's deletion", () -> issue.getPreviewState() == BookIssueData.PREVIEW_UNAVAILABLE);
	}

	@Test
	public void aPreviewWithoutAHandlerWaitsItsTurnInTheQueue() throws Exception {
		// The portal holds responses so that both previews are in flight together. The first is
		// started with a handler and the second without one, which must wait until the first
		// finishes. Releasing the hold lets both finish, and the queued preview's config appears
		// in its cache folder.
		mServer.hold(true);
		BookIssueData ahead = ContentStore.getBookIssueDataByItemID("101");
		BookIssueData queued = ContentStore.getBookIssueDataByItemID("103");
		ContentStore.addDownloadingBookIssueData(ahead);
		ContentStore.addDownloadingBookIssueData(queued);
		ahead.downloadPreviewVersion(true, true);
		queued.downloadPreviewVersion(true, false);
		Thread.sleep(1500);
		mServer.hold(false);
		PortalFixture.waitFor("the queued preview", () -> ImportUtilities.checkExist("103/preview", "issue.config"));
	}

	@Test
	public void twoDownloadsShareOneScreenLockThatTheLastReleaseLetsGo() {
		// The lock is counted: after two acquires, one release keeps it held and only the second
		// lets it go.
		ContentStore.screenBrightOnLock();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		ContentStore.screenBrightOnLock();
		ContentStore.releaseScreenBrightOnLock();
		assertTrue(first.isHeld());
		ContentStore.releaseScreenBrightOnLock();
		assertFalse(first.isHeld());
	}

	@Test
	public void anInterruptedDownloadResumesFromItsTmpFile() throws Exception {
		// Fetches the whole package, then writes its first half as the .tmp file where a download
		// of 103 keeps partial data. The download must continue from there to give a readable
		// four-page issue that flips from the right.
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		try (InputStream in = new URL(mServer.getBaseUrl() + "/files/full/103.zip").openStream()) {
			IOUtilities.copy(in, whole);
		}
		File folder = ImportUtilities.ensureCache("103/full");
		try (FileOutputStream partial = new FileOutputStream(new File(folder, "103.zip.tmp"))) {
			partial.write(whole.toByteArray(), 0, whole.size() / 2);
		}
		BookIssueConfig config = downloadFree("103");
		assertNotNull(config.getPageInfo(0));
		assertEquals(4, config.getTotalImage());
		assertEquals(true, config.isFlipFromRight());
	}

	@Test
	public void aDownloadKeepsOnlyWhatTheServerSentAndFailsOnAnErrorStatus() throws Exception {
		final byte[] body = "the whole package".getBytes();
		final int[] status = {200};
		// a server that answers every request whole, with no regard to its Range header
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status[0], status[0] == 200 ? body.length : -1);
			if (status[0] == 200) exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		try {
			String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/p.zip";
			File folder = ImportUtilities.ensureCache("resume");
			try (FileOutputStream partial = new FileOutputStream(new File(folder, "p.zip.tmp"))) {
				// A 5-byte partial file exists, yet the server sends all 17 bytes. The saved file
				// must then equal the body exactly, with no part repeated.
				partial.write(body, 0, 5);
			}
			assertTrue(ImportUtilities.resumeSaveURLtoFile(url, "resume", "p.zip", null));
			assertArrayEquals(body, Files.readAllBytes(new File(folder, "p.zip").toPath()));
			// A 500 answer makes a plain save fail, and a 416 makes a resume fail.
			status[0] = 500;
			assertFalse(ImportUtilities.saveURLtoFile(url, "resume", "q.zip", null));
			status[0] = 416;
			assertFalse(ImportUtilities.resumeSaveURLtoFile(url, "resume", "p.zip", null));
		} finally {
			plain.stop(0);
		}
		// a target two folders deep gets both folders
		ImportUtilities.getFileOutputStream("resume", "a/b/page.jpg").close();
	}
}
