/*
 * Tests signing in through the portal fixture. A good account leads to the store, whose look comes
 * from the downloaded UI package even when one of its images has been deleted. Each of three
 * failures shows its own alert message.
 */
package com.lanritro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.ioutil.ImportUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LoginAndInitTest extends WithPortal {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGoodAccountOpensTheStoreDressedByTheUIPackage() throws Exception {
		Intent next = PortalFixture.signIn(mServer.getBaseUrl(), "reader@example.com", "letmein");
		// A successful sign-in returns the intent that opens the store.
		assertEquals(Store.class.getName(), next.getComponent().getClassName());
		// a package without the primary button's image: the detail's Buy button takes the bundled one
		assertTrue(ImportUtilities.getCurrentPortalCacheFileOrDirectory("ui_preference/drawable-hdpi/primrary_button_bg.9.png").delete());
		Store store = Robolectric.buildActivity(Store.class, next).setup().get();
		StoreTest.openDetail(store, "Harbour Lights");
		// The detail panel's cover header takes its background from the UI package as a plain
		// colour.
		ColorDrawable cover = (ColorDrawable) store.findViewById(ContentStore.id_store_panel_header_cover).getBackground();
		assertEquals(0xFF1F3A5F, cover.getColor());
		// The about page served through UIPreferenceFactory must contain the expected marker text.
		assertEquals(new String(UIPreferenceFactory.getAssetsFileBytebuffer("about.html")).contains("portal-key-0001"), true);
	}

	private static String failedSignIn(String domain, String email, String password) throws Exception {
		// A failed sign-in returns no next intent, and its reason is the message of the newest
		// alert dialog.
		assertNull(PortalFixture.signIn(domain, email, password));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aWrongPasswordAServerErrorAndNoNetworkGiveTheirMessages() throws Exception {
		assertEquals("Incorrect Username/Password", failedSignIn(mServer.getBaseUrl(), "reader@example.com", "wrong"));
		// Empty credentials get a server error from the fake server, not the wrong-password
		// message.
		assertEquals("Server Error", failedSignIn(mServer.getBaseUrl(), "", ""));
		// A domain that can't be reached gives the network message instead of a server reply.
		assertEquals("Please check your network connectivity.", failedSignIn(PortalFixture.unreachableDomain(), "reader@example.com", "letmein"));
	}
}
