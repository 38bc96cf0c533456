package portal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.inappbilling.BillingService;
import com.lanritro.ioutil.IOUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the portal stand-in on a free port and readies the app as SplashAndInit
 * does, pointed at it.
 */
public final class PortalFixture {

	private PortalFixture() {
	}

	public static PortalServer start() throws Exception {
		PortalServer server = new PortalServer(0, new File("stubs/portal"));
		server.start();
		return server;
	}

	/**
	 * A fresh process: ContentStore keeps the first context it was given, IOUtilities the cache
	 * folder, and the billing stand-in what tests approved.
	 */
	public static void freshProcess() throws Exception {
		Field instance = ContentStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field approved = BillingService.class.getDeclaredField("sApproved");
		approved.setAccessible(true);
		((java.util.Set<?>) approved.get(null)).clear();
		IOUtilities.mKeepExternalStorageDir = null;
		new ContentStore(RuntimeEnvironment.getApplication());
		ContentStore.mScreenWidth = 480;
		ContentStore.mScreenHeight = 800;
	}

	/** What SplashAndInit does before it loads the store, with the domain given. */
	public static void pointAppAt(String domain) throws Exception {
		freshProcess();
		XBookPortalProtocol.init(false, true, false, XBookPortalProtocol.PaymentMethod.INAPPBILLING_METHOD);
		UIPreferenceFactory.loadAndUnzipUIPreferencePackage(RuntimeEnvironment.getApplication(), null, null);
		XBookPortalProtocol.setDomain(domain);
		XBookPortalProtocol.setPortalKey(UIPreferenceFactory.getPortalKey());
		ContentStore.mCACHE_DIRECTORY = ContentStore.mBASE_CACHE_DIRECTORY + "_" + XBookPortalProtocol.getCurrentPortalKey();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
