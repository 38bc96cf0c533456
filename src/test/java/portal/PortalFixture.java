/*
 * Puts the app into a fresh state and drives it against a local PortalServer. Static state is
 * reset by reflection and XBookPortalProtocol is configured. An activity is built through
 * Robolectric, and the main looper is polled until the app starts another activity or shows a
 * dialog that is not a progress dialog. pointAppAt, launch and signIn all call freshProcess first,
 * because statics outlive a single test in the same JVM.
 */
package portal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanritro.activity.LoginAndInit;
import com.lanritro.activity.SplashAndInit;
import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.inappbilling.BillingService;
import com.lanritro.ioutil.IOUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** A loopback address where nothing listens. */
	public static String unreachableDomain() throws Exception {
		// Binds a free port and releases it when the try block ends, so nothing listens at the
		// returned address unless another process takes that port later.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	/**
	 * A fresh process: ContentStore keeps the first context it was given, IOUtilities the cache
	 * folder, UIPreferenceFactory whether a UI package was unpacked, and the billing stand-in what
	 * tests approved.
	 */
	public static void freshProcess() throws Exception {
		Field instance = ContentStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Cleared before the new ContentStore below is made, so the store cannot hold an earlier
		// test's context.
		instance.set(null, null);
		Field approved = BillingService.class.getDeclaredField("sApproved");
		approved.setAccessible(true);
		((java.util.Set<?>) approved.get(null)).clear();
		Field unpacked = UIPreferenceFactory.class.getDeclaredField("mUnzipPreviewerUIPackageSuccess");
		unpacked.setAccessible(true);
		unpacked.set(null, false);
		IOUtilities.mKeepExternalStorageDir = null;
		new ContentStore(RuntimeEnvironment.getApplication());
		// Without this reset, getLatestAlertDialog could return an earlier test's dialog, and
		// waitForNextScreen would end at once.
		ShadowAlertDialog.reset();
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
		// The portal key is appended to the cache folder name, so each portal gets its own cache
		// folder.
		ContentStore.mCACHE_DIRECTORY = ContentStore.mBASE_CACHE_DIRECTORY + "_" + XBookPortalProtocol.getCurrentPortalKey();
	}

	/**
	 * Starts the app as the launcher does, against the portal at domain, and waits for its
	 * loading: returns the intent of the screen it opens, or null when it shows a dialog instead.
	 */
	public static Intent launch(String domain) throws Exception {
		freshProcess();
		// Unlike pointAppAt, only the domain field is set here; SplashAndInit then does the
		// initialisation itself.
		XBookPortalProtocol.XBOOK_DOMAIN = domain;
		return waitForNextScreen(Robolectric.buildActivity(SplashAndInit.class).setup().get());
	}

	/** The previewer's start: signs in on LoginAndInit and waits as launch does. */
	public static Intent signIn(String domain, String email, String password) throws Exception {
		freshProcess();
		XBookPortalProtocol.XBOOK_DOMAIN = domain;
		LoginAndInit login = Robolectric.buildActivity(LoginAndInit.class).setup().get();
		((EditText) login.findViewById(ContentStore.id_login_email_edit)).setText(email);
		((EditText) login.findViewById(ContentStore.id_login_password_edit)).setText(password);
		login.findViewById(ContentStore.id_login_button).performClick();
		return waitForNextScreen(login);
	}

	/** Waits until the activity starts another screen, returning its intent, or shows a dialog (null). */
	public static Intent waitForNextScreen(final Activity activity) throws InterruptedException {
		// ProgressDialog is itself an AlertDialog. The loading spinner is excluded so that the
		// wait does not end while loading is still going on.
		waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null
				|| (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		// This consumes the started intent. It is null when the wait ended on a dialog.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the posted click handling before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The 20 s deadline is measured on the wall clock, because the portal's answers come from
		// real threads.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs the work that other threads posted to the main thread; the sleep then gives
			// those threads time to make progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// One last check after the deadline. If the condition is still false, the test fails with
		// the waited-for name in the message.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
