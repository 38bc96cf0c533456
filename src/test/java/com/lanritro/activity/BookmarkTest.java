/*
 * Tests the bookmark screen and provides two helpers other tests reuse: one takes the first
 * visible item from a list of IssueListView rows, the other long-presses a view and presses a
 * labelled button in the bubble it opens. The test bookmarks page 1 of a free issue with a note,
 * waits until the copy on disk is complete, then checks the bookmark screen's item, opens its page
 * and deletes it after confirmation.
 */
package com.lanritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanritro.content.ContentStore;
import com.lanritro.customui.ControlBubbleView;
import com.lanritro.customui.IssueListView;
import com.lanritro.ioutil.ImportUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class BookmarkTest extends WithPortal {

	/** The first item of a list screen whose rows are IssueListViews. */
	static View firstItem(ListView rows) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are built straight from the adapter with no recycled view, so the list need not
			// be laid out first.
			View row = rows.getAdapter().getView(i, null, rows);
			// Rows of other types, and rows whose first slot is hidden, are passed over; when none
			// qualifies the helper fails.
			if (row instanceof IssueListView && ((IssueListView) row).getCoreChildAt(0).getVisibility() == View.VISIBLE) {
				return ((IssueListView) row).getCoreChildAt(0);
			}
		}
		throw new AssertionError("the list shows no item");
	}

	/** Long-presses the view and presses the bubble's button with the label. */
	static void bubble(View anchor, String label) {
		anchor.performLongClick();
		// The long press is expected to show a PopupWindow holding a ControlBubbleView; the shadow
		// application returns the newest one.
		ControlBubbleView bubble = (ControlBubbleView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < bubble.getChildCount(); i++) {
			// Every child is cast to Button, so a child of another type throws ClassCastException
			// here.
			if (label.equals(((Button) bubble.getChildAt(i)).getText().toString())) {
				bubble.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("the bubble has no " + label);
	}

	@Test
	public void theBookmarkScreenOpensTheBookmarkedPageAndDeletesIt() throws Exception {
		PubReader reader = PubReaderTest.readFree(mServer, "Harbour Lights", "101");
		// Dragging from x 400 to 60 turns the reader to page index 1, the page the bookmark then
		// records.
		PubReaderTest.swipe((com.lanritro.zoom.ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview), 400, 60);
		AlertDialog note = PubReaderTest.bookmarkDialog(reader);
		((EditText) note.findViewById(ContentStore.id_bookmark_edittext)).setText("lighthouse");
		PortalFixture.click(note, DialogInterface.BUTTON_POSITIVE);
		// The page's media is copied last, so clip.mp4 being present means the whole bookmark copy
		// is on disk.
		PortalFixture.waitFor("the bookmark", () -> ImportUtilities.checkExist(ContentStore.mBOOKMARK_DIR + "/101/full/1", "media/clip.mp4"));

		Bookmark bookmarks = Robolectric.buildActivity(Bookmark.class).setup().get();
		View item = firstItem((ListView) bookmarks.findViewById(ContentStore.id_bookmark_listview));
		assertEquals("Harbour Lights", StoreTest.text(item, ContentStore.id_bookmark_page_booktitle));
		assertEquals("lighthouse", StoreTest.text(item, ContentStore.id_bookmark_page_description));
		item.findViewById(ContentStore.id_bookmark_page_cover_view).performClick();
		Intent page = shadowOf(bookmarks).getNextStartedActivity();
		assertEquals(PubReader.class.getName(), page.getComponent().getClassName());
		// The page index travels as an int extra; the default -1 would show the extra is missing.
		assertEquals(1, page.getIntExtra(Bookmark.BOOKMARK_CALL_READER_IMAGEID, -1));

		bubble(item.findViewById(ContentStore.id_bookmark_page_cover_view), "delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this bookmark?", shadowOf(confirm).getMessage());
		PortalFixture.click(confirm, DialogInterface.BUTTON_POSITIVE);
		// Once confirmed, the bookmark's folder no longer holds issue.config.
		assertFalse(ImportUtilities.checkExist(ContentStore.mBOOKMARK_DIR + "/101/full/1", "issue.config"));
	}
}
