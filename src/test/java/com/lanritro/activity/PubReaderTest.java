/*
 * Tests the reader on free issues. Each test gets a downloaded issue through LibraryTest, draws
 * the zoom view once so pages and their areas are placed, then drives it by touch, seek bar, menu
 * or bookmark button. The tests cover page turns and bookmarks, web, audio and video areas, the
 * gallery, the table of contents, sharing, and the last page read. Helpers here to draw, swipe,
 * open the bookmark dialog, choose menu items and find views by type are shared with other tests.
 */
package com.lanritro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import com.lanritro.content.ContentStore;
import com.lanritro.ioutil.ImportUtilities;
import com.lanritro.customui.IssueListView;
import com.lanritro.zoom.ActionView;
import com.lanritro.zoom.ImageZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import portal.PortalFixture;
import portal.PortalServer;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class PubReaderTest extends WithPortal {

	static void draw(ImageZoomView view) {
		// Drawing onto an off-screen bitmap of the view's size runs the view's draw pass; the view
		// needs a non-zero size or createBitmap throws.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger drags from x0 to x1 across the middle of the page and lifts. */
	static void swipe(ImageZoomView view, float x0, float x1) {
		// Every event of the gesture shares this down time.
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int step = 1; step <= 10; step++) {
			// Ten moves 30 ms apart cover the distance evenly: from 400 to 60 each step is 34
			// pixels, and the tenth lands on x1.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y, 0));
		}
		// The view is drawn once with the page still dragged, before the finger lifts.
		draw(view);
		// The up comes 300 ms after the last move, which was at 10 × 30 = 300.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x1, y, 0));
	}

	static AlertDialog bookmarkDialog(PubReader reader) {
		// The same button opens the dialog both to add a bookmark (positive) and to remove one
		// (negative).
		reader.findViewById(ContentStore.id_reader_right_bookmark).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aPageTurnsAndItsBookmarkIsAddedAndRemoved() throws Exception {
		PubReader reader = LibraryTest.read(LibraryTest.getFree(mServer, "Harbour Lights"), "101");
		ImageZoomView page = (ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview);
		draw(page);
		assertEquals(0, page.getPosition());
		// A 70-pixel drag on the 480-pixel-wide screen leaves the page at 0, while the 340-pixel
		// drag below turns it to 1.
		swipe(page, 400, 330);
		assertEquals(0, page.getPosition());
		swipe(page, 400, 60);
		assertEquals(1, page.getPosition());

		AlertDialog bookmark = bookmarkDialog(reader);
		((EditText) bookmark.findViewById(ContentStore.id_bookmark_edittext)).setText("lighthouse");
		PortalFixture.click(bookmark, DialogInterface.BUTTON_POSITIVE);
		// the bookmark keeps a copy of the page, its media last
		PortalFixture.waitFor("the bookmark", () -> ImportUtilities.checkExist(ContentStore.mBOOKMARK_DIR + "/101/full/1", "media/clip.mp4"));
		assertTrue(ContentStore.mCurrentBookIssueConfig.checkBookmarkExist(1));
		assertEquals("lighthouse", ContentStore.mCurrentBookIssueConfig.getBookmarkText(1));

		// On a page that already has a bookmark, the dialog's negative button removes it.
		PortalFixture.click(bookmarkDialog(reader), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ContentStore.mCurrentBookIssueConfig.checkBookmarkExist(1));
	}

	static PubReader readFree(PortalServer server, String title, String itemId) throws Exception {
		return LibraryTest.read(LibraryTest.getFree(server, title), itemId);
	}

	/** The reader's options menu, as the menu key shows it; the item with the title is chosen. */
	static void chooseMenuItem(PubReader reader, String title) {
		RoboMenu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		// Titles are compared as strings and the first match is clicked through the shadow, which
		// delivers it as a menu selection.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				shadowOf(reader).clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		}
		throw new AssertionError("the menu has no " + title);
	}

	@Test
	public void aPageAreaOpensItsWebLink() throws Exception {
		PubReader reader = readFree(mServer, "Harbour Lights", "101");
		draw((ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview));
		ActionView area = find((ViewGroup) reader.findViewById(ContentStore.id_reader_base_relative_layout), ActionView.class);
		area.performClick();
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(mServer.getBaseUrl() + "/files/web/harbour.html", web.getDataString());
	}

	/**
	 * Depth-first in child order; gives the first view of the type, or null when the subtree has
	 * none.
	 */
	static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
				return find((ViewGroup) child, type);
			}
		}
		return null;
	}

	@Test
	public void theGalleryShowsEachPageOnceAndTheSeekBarTurnsToOne() throws Exception {
		PubReader reader = readFree(mServer, "Harbour Lights", "101");
		ImageZoomView page = (ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview);
		draw(page);
		ViewGroup screen = (ViewGroup) reader.getWindow().getDecorView();
		PubReader.MAGallery gallery = find(screen, PubReader.MAGallery.class);
		String labels = "";
		// One label per gallery item; four items labelled 1 to 4 means no page repeats.
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			labels += StoreTest.text(gallery.getAdapter().getView(i, null, gallery), ContentStore.id_reader_gallery_thumb_left_page_label) + " ";
		}
		assertEquals("1 2 3 4 ", labels);

		find(screen, android.widget.SeekBar.class).setProgress(2);
		// Running three seconds of delayed main-looper work lets the seek bar's turn to index 2
		// complete.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(2, page.getPosition());
	}

	@Test
	public void anAudioAreaPlaysOnItsFirstTapAndPausesOnTheNext() throws Exception {
		PubReader reader = readFree(mServer, "Harbour Lights", "101");
		ImageZoomView page = (ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview);
		draw(page);
		// Page index 3 holds the audio area; the view is drawn again after the turn so the area is
		// placed.
		find((ViewGroup) reader.getWindow().getDecorView(), android.widget.SeekBar.class).setProgress(3);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		draw(page);
		// ShadowMediaPlayer needs info for the data source before it can prepare: 60000 ms long
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mServer.getBaseUrl() + "/files/media/theme.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActionView audio = find((ViewGroup) reader.findViewById(ContentStore.id_reader_base_relative_layout), ActionView.class);
		audio.performClick();
		// Playing shows the shared pause icon, and the second tap puts back the play icon.
		assertEquals(ContentStore.mPauseIcon, ((android.graphics.drawable.BitmapDrawable) audio.getDrawable()).getBitmap());
		audio.performClick();
		assertEquals(ContentStore.mPlayIcon, ((android.graphics.drawable.BitmapDrawable) audio.getDrawable()).getBitmap());
	}

	@Test
	public void theTableOfContentsFindsPagesByTag() throws Exception {
		PubReader reader = readFree(mServer, "Atlas of Tags", "104");
		chooseMenuItem(reader, "TOC");
		Intent toc = shadowOf(reader).getNextStartedActivity();
		TableOfContent contents = Robolectric.buildActivity(TableOfContent.class, toc).setup().get();
		ListView suggestions = (ListView) contents.findViewById(ContentStore.id_toc_search_listview);
		// Four tag suggestions show before typing, and typing "mount" narrows them to two.
		assertEquals(4, suggestions.getAdapter().getCount());
		((EditText) contents.findViewById(ContentStore.id_toc_search_edittext)).setText("mount");
		assertEquals(2, suggestions.getAdapter().getCount());
		// The second suggestion is clicked, and the title then names its tag.
		suggestions.performItemClick(suggestions.getAdapter().getView(1, null, suggestions), 1, 1);
		assertEquals("Results for \"Mountains\"", ((TextView) contents.findViewById(ContentStore.id_toc_title)).getText().toString());

		ListView results = (ListView) contents.findViewById(ContentStore.id_toc_listview);
		// The second page of the first result row is opened, which ends the screen with result
		// code 2.
		View page = ((IssueListView) results.getAdapter().getView(0, null, results)).getCoreChildAt(1);
		page.findViewById(ContentStore.id_toc_page_cover_view).performClick();
		assertEquals(2, shadowOf(contents).getResultCode());
	}

	@Test
	public void theReadersBookmarkListOpensTheBookmarkedPage() throws Exception {
		PubReader reader = readFree(mServer, "Harbour Lights", "101");
		PortalFixture.click(bookmarkDialog(reader), DialogInterface.BUTTON_POSITIVE);
		// Saved without a note, this bookmark is for page 0; the wait ends once its image
		// source/p1.jpg is copied.
		PortalFixture.waitFor("the bookmark", () -> ImportUtilities.checkExist(ContentStore.mBOOKMARK_DIR + "/101/full/0", "source/p1.jpg"));
		chooseMenuItem(reader, "Bookmarked Pages");
		Intent list = shadowOf(reader).getNextStartedActivity();
		Bookmark bookmarks = Robolectric.buildActivity(Bookmark.class, list).setup().get();
		ListView rows = (ListView) bookmarks.findViewById(ContentStore.id_bookmark_listview);
		View first = null;
		// Rows are built until the first IssueListView turns up; rows of other types are skipped.
		for (int i = 0; first == null; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			first = row instanceof IssueListView ? ((IssueListView) row).getCoreChildAt(0) : null;
		}
		first.findViewById(ContentStore.id_bookmark_page_cover_view).performClick();
		assertEquals(0, shadowOf(bookmarks).getResultCode());
	}

	@Test
	public void aPageIsSharedByEmailAndOnFacebook() throws Exception {
		PubReader reader = readFree(mServer, "Harbour Lights", "101");
		chooseMenuItem(reader, "Share");
		// Sharing starts its activity in the background, so the test polls; the started intent is
		// a chooser whose EXTRA_INTENT is the e-mail.
		PortalFixture.waitFor("the e-mail", () -> shadowOf(reader).peekNextStartedActivity() != null);
		Intent email = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		assertEquals("A page from Harbour Lights", email.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, attachments.size());
		// The single attachment is a file of the page, 480 pixels wide like the page bitmap.
		assertEquals(480, BitmapFactory.decodeFile(attachments.get(0).getPath()).getWidth());

		chooseMenuItem(reader, "Facebook");
		// Posting to Facebook ends with a toast.
		assertEquals("Message Posted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVideoAreaPlaysThroughTheLocalStreamingServerAndTheLastPageIsRemembered() throws Exception {
		Library library = LibraryTest.getFree(mServer, "Harbour Lights");
		LibraryTest.cover(library, "101").performClick();
		// The controller is kept so the reader's pause, stop and destroy can be driven at the end.
		ActivityController<PubReader> controller = Robolectric.buildActivity(PubReader.class, shadowOf(library).getNextStartedActivity());
		PubReader reader = controller.setup().get();
		ImageZoomView page = (ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview);
		draw(page);
		swipe(page, 400, 60);
		// the new page comes to rest, then its areas are placed
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		draw(page);
		final ActionView video = find((ViewGroup) reader.findViewById(ContentStore.id_reader_base_relative_layout), ActionView.class);
		// A click can come before the local server is up, so each poll clicks again until an
		// activity has started.
		PortalFixture.waitFor("the video's local server", () -> {
			video.performClick();
			return shadowOf(reader).peekNextStartedActivity() != null;
		});
		Intent play = shadowOf(reader).getNextStartedActivity();
		assertEquals("video/*", play.getType());
		byte[] streamed = read(play.getDataString());
		byte[] clip = read(mServer.getBaseUrl() + "/files/media/clip.mp4");
		// copyOf cuts the stream to the clip's length, so trailing bytes are ignored, while a
		// shorter stream is padded with zeros and fails.
		assertArrayEquals(clip, java.util.Arrays.copyOf(streamed, clip.length));

		// the seek bar is let go and the reader is left before its page loads
		reader.onStopTrackingTouch(find((ViewGroup) reader.getWindow().getDecorView(), android.widget.SeekBar.class));
		controller.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// After a second of idling, the last page read is stored as 1, the page the swipe turned
		// to.
		assertEquals(1, ContentStore.getBookIssueDataByItemID("101").getLastReadPageIdx());
	}

	private static byte[] read(String url) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Used for both the local stream and the portal file; copy moves all bytes and
		// try-with-resources closes the stream.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			com.lanritro.ioutil.IOUtilities.copy(in, out);
		}
		return out.toByteArray();
	}
}
