/*
 * Robolectric tests drive the Store activity against the test portal served by WithPortal, at a
 * 480x800 portrait screen unless a test overrides the qualifiers. The static helpers build on one
 * another: openStore launches and sets up the activity, items reads the visible issue slots of the
 * current category, and item walks every category until a title shows up. openDetail clicks that
 * item's read button and hands back the dialog it opens. The later tests follow a promotion, a
 * preview download into PubReader, and a purchase that comes back unpaid.
 */
package com.lanritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.lanritro.customui.PromotionView;
import com.lanritro.zoom.ImageZoomView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalFixture;
import portal.PortalServer;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StoreTest extends WithPortal {

	/**
	 * Runs the launch fixture against the given portal and requires that it goes on to Store
	 * before building the activity from that intent. A launch that ends in a dialog yields no
	 * intent, which the failure tests show.
	 */
	static Store openStore(PortalServer server) throws Exception {
		Intent next = PortalFixture.launch(server.getBaseUrl());
		assertEquals(Store.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Store.class, next).setup().get();
	}

	/** The issue items of the store's rows, in order. */
	static List<View> items(Store store) {
		// Each row is built fresh with a null convertView, so the views returned are new ones and
		// not those on screen. Rows that are not IssueListView, such as the promotion row, fail
		// the loop condition at once and add nothing. Slots that are not VISIBLE, for instance the
		// unused places in a short last row, are skipped, so the list holds only real issues in
		// row order.
		ListView list = (ListView) store.findViewById(ContentStore.id_store_listview);
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int k = 0; row instanceof IssueListView && k < ((IssueListView) row).getNumItems(); k++) {
				if (((IssueListView) row).getCoreChildAt(k).getVisibility() == View.VISIBLE) {
					items.add(((IssueListView) row).getCoreChildAt(k));
				}
			}
		}
		return items;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView and NullPointerException if the parent
	 * has no such view.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void chooseCategory(Store store, int index) {
		ListView categories = (ListView) store.findViewById(ContentStore.id_store_panel_listview);
		// Clicking the panel list routes through its item listener, so the store's main list
		// switches to that category just as a user tap would. The index doubles as the row id.
		categories.performItemClick(categories.getAdapter().getView(index, null, categories), index, index);
	}

	/** The item that shows the title, in whichever category has it. */
	static View item(Store store, String title) {
		// Categories are tried from index 0 in turn, so the store stays on the first category
		// holding the title. Later lookups through items(store) see that category.
		ListView categories = (ListView) store.findViewById(ContentStore.id_store_panel_listview);
		for (int category = 0; category < categories.getAdapter().getCount(); category++) {
			chooseCategory(store, category);
			for (View item : items(store)) {
				if (title.equals(text(item, ContentStore.id_store_issue_title))) {
					return item;
				}
			}
		}
		throw new AssertionError("no row shows " + title);
	}

	static Dialog openDetail(Store store, String title) {
		// The click goes to a view built fresh by the adapter, and ShadowDialog then returns
		// whatever dialog the store opened last.
		item(store, title).findViewById(ContentStore.id_store_issue_detail_read_button).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theStoreShowsItsRowsAndTheCategoryPanelFiltersThem() throws Exception {
		// With the default wide screen, category 0 shows its first issue with title, label, author
		// and price, and has exactly two visible issues.
		Store store = openStore(mServer);
		View first = items(store).get(0);
		assertEquals("Harbour Lights", text(first, ContentStore.id_store_issue_title));
		assertEquals("Issue 1", text(first, ContentStore.id_store_issue_label));
		assertEquals("Mara Quill", text(first, ContentStore.id_store_issue_author));
		assertEquals("Free", text(first, ContentStore.id_store_issue_price));
		assertEquals(2, items(store).size());

		chooseCategory(store, 1);
		// The panel header text comes from the decor view because it is not looked up through the
		// list.
		assertEquals("Reference", text(store.getWindow().getDecorView(), ContentStore.id_store_panel_header_cover_text));
		assertEquals("Eastern Scrolls", text(items(store).get(0), ContentStore.id_store_issue_title));
		assertEquals("Atlas of Tags", text(items(store).get(1), ContentStore.id_store_issue_title));
		// Two adapter rows for two issues means the category-1 list carries no promotion row.
		assertEquals(2, ((ListView) store.findViewById(ContentStore.id_store_listview)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-port-mdpi")
	public void aNarrowStoreShowsOneBookARowAndEachCategoryWhole() throws Exception {
		Store store = openStore(mServer);
		ListView list = (ListView) store.findViewById(ContentStore.id_store_listview);
		// On the narrow screen each row holds one book, so three rows are the promotion row plus
		// two single-book rows, matching the two visible items.
		assertEquals(3, list.getCount());
		assertEquals(2, items(store).size());
		// the next category has as many rows; the list, laid out as a frame does, shows them all
		chooseCategory(store, 1);
		// Lets any layout posted by the category change run before counting rows again.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
	}

	@Test
	public void anUnreachablePortalWithNoCacheEndsInTheErrorDialog() throws Exception {
		// A null launch result means no Store intent came out, and the latest alert carries the
		// index-load failure message.
		assertNull(PortalFixture.launch(PortalFixture.unreachableDomain()));
		assertEquals("Fail to access book store index file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aNewerVersionOnThePortalAsksToUpdate() throws Exception {
		// Lowers the running version string so the portal's latest version counts as newer and the
		// launch stops at the update alert.
		ContentStore.app_version_string = "0.2.9";
		assertNull(PortalFixture.launch(mServer.getBaseUrl()));
		assertEquals("E-Book Store Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void aPromotionOpensTheIssueDetailOrTheWebLink() throws Exception {
		Store store = openStore(mServer);
		ListView list = (ListView) store.findViewById(ContentStore.id_store_listview);
		// Row 0 of the main list is the promotion view.
		PromotionView promotions = (PromotionView) list.getAdapter().getView(0, null, list);
		List<View> buttons = new ArrayList<View>();
		collectButtons(promotions, buttons);
		// Buttons are gathered depth-first in child order. In this portal's data, index 1 opens
		// the issue detail dialog and index 2 starts the in-app browser.
		buttons.get(1).performClick();
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Midnight Carriage", ((TextView) detail.findViewById(ContentStore.id_bookdetail_book_title)).getText().toString());

		buttons.get(2).performClick();
		Intent browser = shadowOf(store).getNextStartedActivity();
		assertEquals(InAppBrowser.class.getName(), browser.getComponent().getClassName());
		// The browser's URL is the portal base plus the promotion's path, so it follows whichever
		// port the portal got.
		assertEquals(mServer.getBaseUrl() + "/files/web/harbour.html", browser.getStringExtra(InAppBrowser.URL));
	}

	/**
	 * Adds image buttons and does not descend into them, and recurses into every other ViewGroup
	 * in child order.
	 */
	private static void collectButtons(View view, List<View> buttons) {
		if (view instanceof android.widget.ImageButton) {
			buttons.add(view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectButtons(((android.view.ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	@Test
	public void theDetailPopupDownloadsThePreviewAndOpensIt() throws Exception {
		Store store = openStore(mServer);
		Dialog detail = openDetail(store, "Midnight Carriage");
		Button preview = (Button) detail.findViewById(ContentStore.id_bookdetail_book_preview_button);
		assertEquals("Buy", ((Button) detail.findViewById(ContentStore.id_bookdetail_book_purchase_button)).getText().toString());
		preview.performClick();
		// The download action group becomes visible synchronously on click, before any transfer
		// completes.
		assertTrue(detail.findViewById(ContentStore.id_bookdetail_page_preview_download_action_group).getVisibility() == View.VISIBLE);
		// The preview downloads off the main thread, so the test polls until Store has started the
		// reader activity.
		PortalFixture.waitFor("the preview to open", () -> shadowOf(store).peekNextStartedActivity() != null);
		Intent read = shadowOf(store).getNextStartedActivity();
		// The preview marks itself ready on the shared current issue, and its config lists only
		// the two preview pages.
		assertEquals(BookIssueData.PREVIEW_READY, ContentStore.mCurrentBookIssueData.getPreviewState());
		assertEquals(2, ContentStore.mCurrentBookIssueConfig.getTotalImage());

		// the preview's own header offers to buy; its last page asks to purchase
		PubReader reader = Robolectric.buildActivity(PubReader.class, read).setup().get();
		assertEquals("Preview: Midnight Carriage", text(reader.getWindow().getDecorView(), ContentStore.id_reader_preview_header_name));
		assertEquals("Buy", text(reader.getWindow().getDecorView(), ContentStore.id_reader_preview_right_download_or_purchase));
		ImageZoomView page = (ImageZoomView) reader.findViewById(ContentStore.id_reader_zoomview);
		PubReaderTest.draw(page);
		// Draws the first page so the zoom view has a size, then swipes past the last preview
		// page, which raises the purchase question.
		PubReaderTest.swipe(page, 400, 60);
		assertEquals("Would you like to purchase \"Midnight Carriage\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void buyingIsAnsweredUnpaidByTheBillingStandIn() throws Exception {
		Store store = openStore(mServer);
		Button buy = (Button) openDetail(store, "Midnight Carriage").findViewById(ContentStore.id_bookdetail_book_purchase_button);
		assertEquals("Buy", buy.getText().toString());
		// Waits for the toast because the billing answer arrives asynchronously.
		buy.performClick();
		PortalFixture.waitFor("the billing's answer", () -> "Purchase Cancelled".equals(ShadowToast.getTextOfLatestToast()));
		// Item 102 stays unavailable in full and no activity is started, so an unpaid answer
		// leaves the issue untouched.
		assertEquals(BookIssueData.FULL_UNAVAILABLE, ContentStore.getBookIssueDataByItemID("102").getFullState());
		assertNull(shadowOf(store).getNextStartedActivity());
	}
}
