/*
 * A JUnit base class that starts a fresh PortalServer on a free port before each test and stops it
 * after the test, exposing it to subclasses as mServer.
 */
package portal;

import org.junit.After;
import org.junit.Before;

/** Test helper: each test gets the portal stand-in on a free port. */
public abstract class WithPortal {
	protected PortalServer mServer;

	@Before
	public void startPortal() throws Exception {
		mServer = PortalFixture.start();
	}

	@After
	public void stopPortal() {
		mServer.stop();
	}
}
