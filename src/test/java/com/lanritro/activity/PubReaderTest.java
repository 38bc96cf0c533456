package com.lanritro.activity;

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
import android.widget.EditText;

import com.lanritro.content.ContentStore;
import com.lanritro.ioutil.ImportUtilities;
import com.lanritro.zoom.ImageZoomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalFixture;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class PubReaderTest {

	private PortalServer mServer;

	@Before
	public void startPortal() throws Exception {
		mServer = PortalFixture.start();
	}

	@After
	public void stopPortal() {
		mServer.stop();
	}

	static void draw(ImageZoomView view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger drags from x0 to x1 across the middle of the page and lifts. */
	static void swipe(ImageZoomView view, float x0, float x1) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y, 0));
		}
		draw(view);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x1, y, 0));
	}

	static AlertDialog bookmarkDialog(PubReader reader) {
		reader.findViewById(ContentStore.id_reader_right_bookmark).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aPageTurnsAndItsBookmarkIsAddedAndRemoved() throws Exception {
		PubReader reader = LibraryTest.read(LibraryTest.getFree(mServer, "Harbour Lights"), "101");
		ImageZoomView page = (ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview);
		draw(page);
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

		PortalFixture.click(bookmarkDialog(reader), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ContentStore.mCurrentBookIssueConfig.checkBookmarkExist(1));
	}
}
