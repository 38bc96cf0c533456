/*
 * Checks that the application, created by the runner before the test, has filled the static fields
 * of ContentStore and XBookPortalProtocol from the app's resources: a sign-in path, a view id, a
 * styleable entry and a 48-pixel error bitmap.
 */
package com.eltedor.vampirehunterd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VampireHunterDApplicationTest {

	@Test
	public void applicationFillsTheStaticsFromTheResources() {
		assertEquals("/xbook/sign_in", XBookPortalProtocol.API_SIGN_IN);
		assertEquals(R.id.store_listview, ContentStore.id_store_listview);
		assertEquals(0x7f060037, ContentStore.id_store_listview);
		assertEquals(R.styleable.Panel[R.styleable.Panel_handle], ContentStore.styleable_Panel[ContentStore.styleable_Panel_handle]);
		assertNotNull(ContentStore.mErrorBitmap);
		assertEquals(48, ContentStore.mErrorBitmap.getWidth());
	}
}
