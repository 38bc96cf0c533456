/*
 * Tests the library screen and supplies the steps later tests build on. A Free press in the
 * store's detail popup starts a download and opens the library that the store starts; waiting on
 * the issue's full state then gives a downloaded issue, whose cover is found on the shelf by item
 * id and clicked to open the reader. The tests read a downloaded page, check which issues the
 * shelf shows and that closed screens stop observing a running download, delete an issue, and
 * cancel a running download.
 */
package com.lanritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.customui.ControlBubbleView;
import com.lanritro.customui.IssueListView;
import com.lanritro.ioutil.ImportUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import portal.PortalFixture;
import portal.PortalServer;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LibraryTest extends WithPortal {

	/**
	 * Free from the store's detail popup: the library opens and the issue downloads there, or stops
	 * after its first kilobyte while the portal holds it.
	 */
	static Library startFree(PortalServer server, String title, boolean held) throws Exception {
		Store store = StoreTest.openStore(server);
		// The hold is set before Free is pressed, so the download it starts is held from its first
		// request.
		server.hold(held);
		Dialog detail = StoreTest.openDetail(store, title);
		Button free = (Button) detail.findViewById(ContentStore.id_bookdetail_book_purchase_button);
		assertEquals("Free", free.getText().toString());
		free.performClick();
		// The store only records the intent it started; building Library from that intent passes
		// its extras on.
		Intent next = shadowOf(store).getNextStartedActivity();
		assertEquals(Library.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Library.class, next).setup().get();
	}

	static Library getFree(PortalServer server, final String title) throws Exception {
		Library library = startFree(server, title, false);
		PortalFixture.waitFor("the download", () -> {
			// The issue is looked up by title on every poll, since it appears in ContentStore only
			// as the download adds it; not yet listed counts as not ready.
			for (int i = 0; i < ContentStore.getTotalBookIssue(); i++) {
				if (title.equals(ContentStore.getBookIssueData(i).mTAG_TITLE)) {
					return ContentStore.getBookIssueData(i).getFullState() == BookIssueData.FULL_READY;
				}
			}
			return false;
		});
		return library;
	}

	static View cover(Library library, String itemId) {
		ListView list = (ListView) library.findViewById(ContentStore.id_library_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row holds several issues; the loop guard also skips rows that are not
			// IssueListViews.
			for (int k = 0; row instanceof IssueListView && k < ((IssueListView) row).getNumItems(); k++) {
				View cover = ((IssueListView) row).getCoreChildAt(k).findViewById(ContentStore.id_library_issue_cover_view);
				// A cover's tag is its BookIssueData; slots without a tag are skipped.
				if (cover.getTag() != null && itemId.equals(((BookIssueData) cover.getTag()).getItemId())) {
					return cover;
				}
			}
		}
		throw new AssertionError("the library shows no issue " + itemId);
	}

	static PubReader read(Library library, String itemId) {
		cover(library, itemId).performClick();
		Intent reader = shadowOf(library).getNextStartedActivity();
		assertEquals(PubReader.class.getName(), reader.getComponent().getClassName());
		return Robolectric.buildActivity(PubReader.class, reader).setup().get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFreeIssueGoesFromFreeToTheLibraryToTheReader() throws Exception {
		Library library = getFree(mServer, "Harbour Lights");
		PubReader reader = read(library, "101");
		assertEquals("Harbour Lights", ((TextView) reader.findViewById(ContentStore.id_reader_header_name)).getText().toString());
		// the page as the reader loads it, from the fast cache: the page's size, not the error image's
		Bitmap page = ContentStore.mCurrentBookIssueConfig.getBitmapImageById(0, ContentStore.mLightBitmapOption, false);
		// The error bitmap is 48 pixels wide, so 480 by 640 shows the real page was decoded.
		assertEquals(480, page.getWidth());
		assertEquals(640, page.getHeight());
		assertNotNull(reader);
	}

	@Test
	public void theShelfShowsEveryFinishedAndRunningIssueAndForgetsItsScreens() throws Exception {
		getFree(mServer, "Harbour Lights");
		BookIssueData finished = ContentStore.getBookIssueDataByItemID("101");
		final BookIssueData scrolls = ContentStore.getBookIssueDataByItemID("103");
		// Issue 103 is downloaded straight through its BookIssueData, without the store.
		scrolls.downloadDefaultFullVersion();
		PortalFixture.waitFor("the second download", () -> scrolls.getFullState() == BookIssueData.FULL_READY);
		// both finished in the same second
		long time = ImportUtilities.getCurrentPortalCacheFileOrDirectory(finished.getBookFolder()).lastModified();
		// setLastModified returns false when the time can't be set, so the assert makes sure both
		// folders really share the timestamp.
		assertTrue(ImportUtilities.getCurrentPortalCacheFileOrDirectory(scrolls.getBookFolder()).setLastModified(time));
		// the queue holds a finished issue ahead of a running one
		ContentStore.addDownloadingBookIssueData(finished);
		// With the portal held, 104's download keeps running while the screens are checked.
		mServer.hold(true);
		BookIssueData running = ContentStore.getBookIssueDataByItemID("104");
		ContentStore.addDownloadingBookIssueData(running);
		running.downloadDefaultFullVersion();

		ActivityController<Library> shelf = Robolectric.buildActivity(Library.class).setup();
		cover(shelf.get(), "101");
		cover(shelf.get(), "103");
		// The running issue's cover is tagged with the very BookIssueData that is downloading.
		assertEquals(running, cover(shelf.get(), "104").getTag());
		// The store is opened and shows an item as well, so two screens are live while 104
		// downloads.
		ActivityController<Store> store = Robolectric.buildActivity(Store.class).setup();
		StoreTest.item(store.get(), "Atlas of Tags");
		shelf.pause().stop().destroy();
		store.pause().stop().destroy();
		// After both screens are destroyed no observer is left on the running issue.
		assertEquals(0, running.countObservers());
		// Releasing the hold lets the held download go on.
		mServer.hold(false);
	}

	@Test
	public void anIssueIsDeletedAfterConfirmation() throws Exception {
		Library library = getFree(mServer, "Harbour Lights");
		BookmarkTest.bubble(cover(library, "101"), "delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete \"Harbour Lights\"?", shadowOf(confirm).getMessage());
		PortalFixture.click(confirm, DialogInterface.BUTTON_POSITIVE);
		// Deletion completes in the background, so the test waits until the issue reports
		// FULL_UNAVAILABLE and its issue.config is gone.
		PortalFixture.waitFor("the deletion", () -> ContentStore.getBookIssueDataByItemID("101").getFullState() == BookIssueData.FULL_UNAVAILABLE
				&& !ImportUtilities.checkExist("101/full", "issue.config"));
	}

	@Test
	public void aRunningDownloadShowsItsProgressAndIsCancelled() throws Exception {
		Library library = startFree(mServer, "Harbour Lights", true);
		// The first queued download is the one that Free started.
		final BookIssueData issue = ContentStore.getDownloadingBookIssueData(0);
		PortalFixture.waitFor("the download's progress", () -> issue.mFullProgress > 0);
		// The cover's parent is the item view that holds the progress group and the percent label.
		View item = (View) cover(library, "101").getParent();
		assertEquals(View.VISIBLE, item.findViewById(ContentStore.id_library_issue_download_action_group).getVisibility());
		// The label is mFullProgress followed by a percent sign, so 37 shows as 37%.
		assertEquals(issue.mFullProgress + "%", StoreTest.text(item, ContentStore.id_library_issue_download_percent));

		// A plain click on a downloading cover opens the bubble; its first button is pressed
		// without reading its label.
		cover(library, "101").performClick();
		((ControlBubbleView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete your download progress?", shadowOf(confirm).getMessage());
		PortalFixture.click(confirm, DialogInterface.BUTTON_POSITIVE);
		// The hold is released only after the cancel is confirmed; the test then waits for the
		// issue to become unavailable.
		mServer.hold(false);
		PortalFixture.waitFor("the cancel", () -> issue.getFullState() == BookIssueData.FULL_UNAVAILABLE);
		// The cancel leaves no FULL_DONE entry in the session info under the issue's SESSIONKEY.
		assertEquals(null, ContentStore.getSessionInfoString(issue.SESSIONKEY, BookIssueData.FULL_DONE));
	}
}
