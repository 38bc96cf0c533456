/*
 * A manual runner that boots the app in Robolectric against a portal on port 8470, or against one
 * already listening there. It reaches either the screen SplashAndInit opens or the one reached by
 * signing in on LoginAndInit, through PortalFixture. If a screen is reached, it is built from the
 * returned intent and its view tree is printed as readable text. If a dialog is shown instead, its
 * title and message are printed.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;

import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.customui.PromotionView;

import java.io.File;
import java.net.BindException;

import org.junit.Test;
import org.miscwidgets.widget.Panel;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalFixture;
import portal.PortalServer;

/**
 * The start: runs the app as a phone of its day would, in Robolectric (its host), against the
 * portal stand-in where xbook_domain points (started here unless one runs there already). Without
 * -Demail and -Dpassword it launches SplashAndInit, as the launcher does; with them, LoginAndInit,
 * signing in. It prints the screen that the app reaches, or the dialog it shows. Not a test: CI
 * does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class AppStart {

	@Test
	public void run() throws Exception {
		PortalServer portal = null;
		try {
			// A BindException means the port is taken, which is treated as a portal that is
			// already running. portal stays null, so the finally block leaves that portal alone.
			portal = new PortalServer(8470, new File("stubs/portal"));
			portal.start();
		} catch (BindException alreadyRunning) {
			portal = null;
		}
		try {
			String email = System.getProperty("email");
			// XBOOK_DOMAIN is read before freshProcess runs and is then written back unchanged. If
			// email is given without a password, signIn receives a null password.
			Intent next = email == null ? PortalFixture.launch(XBookPortalProtocol.XBOOK_DOMAIN)
					: PortalFixture.signIn(XBookPortalProtocol.XBOOK_DOMAIN, email, System.getProperty("password"));
			if (next == null) {
				// next is null only when waitForNextScreen ended on a dialog, so the latest dialog
				// is the one that ended it.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			} else {
				// Robolectric records the started intent but does not run it, so the target
				// activity is built here from the intent's component class.
				Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				// The condition always holds, so this idles the main looper once, letting posted
				// work finish before the screen is printed.
				PortalFixture.waitFor("the screen", () -> true);
				System.out.println("Screen: " + screen.getClass().getSimpleName());
				print(screen.getWindow().getDecorView(), "");
			}
		} finally {
			if (portal != null) {
				portal.stop();
			}
		}
	}

	/** Prints what a person reads on the screen: its texts, each list's rows and the promotions. */
	private static void print(View view, String indent) {
		// The Panel check comes before the visibility check because Panel hides its content until
		// it is opened; the categories are printed anyway.
		if (view instanceof Panel) {
			System.out.println(indent + "Categories (the panel's handle opens them):");
			print(((Panel) view).getContent().findViewById(ContentStore.id_store_panel_listview), indent + "  ");
			print(((Panel) view).getHandle(), indent);
		} else if (view.getVisibility() != View.VISIBLE) {
			return;
		} else if (view instanceof PromotionView) {
			// Promotions are read from ContentStore's data rather than from the view's children.
			for (int i = 0; i < ContentStore.mPromotionData.getPromotionCount(); i++) {
				System.out.println(indent + "[promotion " + (i + 1) + ": " + ContentStore.mPromotionData.getSource(i) + "]");
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println(indent + text);
			}
		} else if (view instanceof AdapterView) {
			// each row, whether or not it is scrolled into view
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// The adapter can be null before any data arrives. getView with no convertView builds
			// a fresh view for every row.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.println(indent + "- row " + (i + 1));
				print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
