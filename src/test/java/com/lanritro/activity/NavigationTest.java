/*
 * Tests moving between screens. A helper shows the menu bar, presses a labelled entry, and returns
 * the intent it started, and each next screen is built from that intent. Other tests check the
 * in-app browser's URL, that quitting asks first and keeps a running download resumable, and that
 * the fourth open asks for a rating.
 */
package com.lanritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.VersionChecker;
import com.lanritro.customui.MenuBarView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class NavigationTest extends WithPortal {

	/** The menu key shows the menu bar, and its entry with the label is pressed. */
	static Intent menuBar(android.app.Activity screen, String label) {
		// Preparing the options menu is what this helper relies on to show the menu bar; the
		// RoboMenu is not read afterwards.
		screen.onPrepareOptionsMenu(new RoboMenu(screen));
		MenuBarView bar = (MenuBarView) screen.findViewById(ContentStore.id_menu_button);
		assertEquals(View.VISIBLE, bar.getVisibility());
		ArrayList<View> found = new ArrayList<View>();
		// Text search finds the label inside the bar, and the label's parent is the clickable
		// entry.
		bar.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		// Each entry finishes the current screen as it starts the next one.
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void theMenuBarLeadsBetweenTheScreensAndTheInfoPageShowsAbout() throws Exception {
		Store store = StoreTest.openStore(mServer);
		Intent library = menuBar(store, "Library");
		assertEquals(Library.class.getName(), library.getComponent().getClassName());
		// Each screen is built from the intent the previous one started, so the chain runs Store,
		// Library, Bookmark, InfoPage and back to Store.
		Intent bookmarks = menuBar(Robolectric.buildActivity(Library.class, library).setup().get(), "Bookmarks");
		assertEquals(Bookmark.class.getName(), bookmarks.getComponent().getClassName());
		Intent info = menuBar(Robolectric.buildActivity(Bookmark.class, bookmarks).setup().get(), "Info");
		assertEquals(InfoPage.class.getName(), info.getComponent().getClassName());
		InfoPage page = Robolectric.buildActivity(InfoPage.class, info).setup().get();
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) page.findViewById(ContentStore.id_info_webview)).getLastLoadedUrl());
		assertEquals(Store.class.getName(), menuBar(page, "Store").getComponent().getClassName());
	}

	@Test
	public void theInAppBrowserLoadsItsLink() {
		String link = mServer.getBaseUrl() + "/files/web/harbour.html";
		InAppBrowser browser = Robolectric.buildActivity(InAppBrowser.class,
				new Intent(RuntimeEnvironment.getApplication(), InAppBrowser.class).putExtra(InAppBrowser.URL, link)).setup().get();
		// The WebView is found by its type under the decor view, as no id is used for it.
		WebView web = PubReaderTest.find((android.view.ViewGroup) browser.getWindow().getDecorView(), WebView.class);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void quittingAsksFirstAndPausesTheDownloads() throws Exception {
		// The download is held so that it is still running when the app is quit.
		Library library = LibraryTest.startFree(mServer, "Harbour Lights", true);
		final BookIssueData issue = ContentStore.getDownloadingBookIssueData(0);
		PortalFixture.waitFor("the download's progress", () -> issue.mFullProgress > 0);

		library.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(quit).getMessage());
		PortalFixture.click(quit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(library.isFinishing());
		mServer.hold(false);
		// After the hold is released the state leaves 0, and the stored FULL_URL shows the
		// download was kept, unlike a cancel.
		PortalFixture.waitFor("the pause", () -> issue.getFullState() != 0);
		assertNotNull(ContentStore.getSessionInfoString(issue.SESSIONKEY, "FULL_URL"));
	}

	@Test
	public void theFourthOpenAsksForARating() throws Exception {
		// Three opens are counted beforehand, so opening the store is the fourth, which brings the
		// rating question.
		for (int open = 0; open < 3; open++) {
			VersionChecker.addOpenCount(RuntimeEnvironment.getApplication());
		}
		StoreTest.openStore(mServer);
		assertEquals("Do you like E-Book Store?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
