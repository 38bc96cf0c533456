package com.lanritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.customui.IssueListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import portal.PortalFixture;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LibraryTest {

	private PortalServer mServer;

	@Before
	public void startPortal() throws Exception {
		mServer = PortalFixture.start();
	}

	@After
	public void stopPortal() {
		mServer.stop();
	}

	/** Free from the store's detail popup: the library opens and the issue downloads there. */
	static Library getFree(PortalServer server, String title) throws Exception {
		Store store = StoreTest.openStore(server);
		Dialog detail = StoreTest.openDetail(store, title);
		Button free = (Button) detail.findViewById(ContentStore.id_bookdetail_book_purchase_button);
		assertEquals("Free", free.getText().toString());
		free.performClick();
		Intent next = shadowOf(store).getNextStartedActivity();
		assertEquals(Library.class.getName(), next.getComponent().getClassName());
		final BookIssueData issue = ContentStore.getDownloadingBookIssueData(0);
		Library library = Robolectric.buildActivity(Library.class, next).setup().get();
		PortalFixture.waitFor("the download", () -> issue.getFullState() == BookIssueData.FULL_READY);
		return library;
	}

	static View cover(Library library, String itemId) {
		ListView list = (ListView) library.findViewById(ContentStore.id_library_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int k = 0; row instanceof IssueListView && k < ((IssueListView) row).getNumItems(); k++) {
				View cover = ((IssueListView) row).getCoreChildAt(k).findViewById(ContentStore.id_library_issue_cover_view);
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
	public void aFreeIssueGoesFromFreeToTheLibraryToTheReader() throws Exception {
		Library library = getFree(mServer, "Harbour Lights");
		PubReader reader = read(library, "101");
		assertEquals("Harbour Lights", ((TextView) reader.findViewById(ContentStore.id_reader_header_name)).getText().toString());
		assertNotNull(reader);
	}
}
