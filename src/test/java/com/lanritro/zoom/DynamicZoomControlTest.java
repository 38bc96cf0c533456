/*
 * Robolectric tests that drive DynamicZoomControl and read the results back from its ZoomState,
 * starting from an aspect quotient updated with 480 by 800 for both size pairs. Pinch limits, pan
 * edges and flings are checked, and so is the mapping of a page rectangle to the screen. Animated
 * steps only finish when settle idles the main looper frame by frame until the control stops
 * reporting a fling.
 */
package com.lanritro.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicZoomControlTest {

	private DynamicZoomControl mControl;
	private ZoomState mState;

	@Before
	public void pageFillingAPortraitView() {
		AspectQuotient aspectQuotient = new AspectQuotient();
		mControl = new DynamicZoomControl();
		mControl.setAspectQuotient(aspectQuotient);
		aspectQuotient.updateAspectQuotient(480, 800, 480, 800, 0);
		aspectQuotient.notifyObservers();
		mState = mControl.getZoomState();
	}

	/**
	 * Advances simulated time 16 ms a frame, for at most 2000 frames (32 s), while a fling runs. A
	 * fling that never stops fails the assertion instead of hanging.
	 */
	private void settle() {
		for (int frame = 0; frame < 2000 && mControl.isFling(); frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		assertFalse(mControl.isFling());
	}

	@Test
	public void aPinchZoomIsHeldWithinItsLimits() {
		// With the last argument true, a request for 10 is held at 5. bounceBackZoom then animates
		// it down to a resting 4.
		mControl.zoom(10f, 0.5f, 0.5f, true);
		assertEquals(5f, mState.getZoom(), 0.001);
		mControl.bounceBackZoom();
		assertTrue(mControl.isFling());
		settle();
		assertEquals(4f, mState.getZoom(), 0.001);

		// With it false, a request for 0.01 stops at 1 at once, and a double tap from 1 proposes
		// 2.
		mControl.zoom(0.01f, 0.5f, 0.5f, false);
		assertEquals(1f, mState.getZoom(), 0.001);
		assertEquals(2f, mControl.getNewZoomOnDoubleTap(mState.getZoom()), 0.001);
	}

	@Test
	public void aPanStopsAtThePageEdgeAndADragSpringsBackToIt() {
		mControl.zoom(2f, 0.5f, 0.5f, false);
		mControl.pan(0f, 5f);
		// At zoom 2 the expected pan range is 0.25 to 0.75, so a pan of 5 stops at 0.75.
		assertEquals(0.75f, mState.getPanY(), 0.001);
		mControl.pan(5f, 0f);
		assertTrue(mState.getPanX() > 0.75f);
		// A fling with no speed pulls the overshooting x back to the edge.
		mControl.startFling(0f, 0f);
		settle();
		assertEquals(0.75f, mState.getPanX(), 0.001);
	}

	@Test
	public void aFlingComesToRestInsideTheLimits() {
		mControl.zoom(2f, 0.5f, 0.5f, false);
		// Both speeds carry the pan past an edge; it comes to rest on 0.25 in x and 0.75 in y.
		mControl.startFling(-3f, 2f);
		settle();
		assertEquals(0.25f, mState.getPanX(), 0.001);
		assertEquals(0.75f, mState.getPanY(), 0.001);
	}

	@Test
	public void aPageAreaFollowsZoomAndPan() {
		Rect area = new Rect(48, 80, 96, 160);
		Rect mapped = new Rect();
		mControl.getMappedRectOnScreen(area, mapped, 480, 800);
		assertEquals(area, mapped);

		// zooming about the area's corner keeps the corner in place
		mControl.zoom(2f, 0.1f, 0.1f, false);
		mControl.getMappedRectOnScreen(area, mapped, 480, 800);
		// The corner (0.1, 0.1) is screen point (48, 80), so it stays put while 48 by 80 doubles
		// to 96 by 160.
		assertEquals(new Rect(48, 80, 144, 240), mapped);
		// Screen x 96 is 48 px right of the fixed corner, which is 24 page px at zoom 2, so 48 +
		// 24 = 72.
		assertEquals(72, mControl.calcTapOnImageX(96, 480));

		mControl.pan(0.1f, 0f);
		mControl.getMappedRectOnScreen(area, mapped, 480, 800);
		// A pan of 0.1 moves the rect 48 screen px left: 48 becomes 0 and 144 becomes 96.
		assertEquals(new Rect(0, 80, 96, 240), mapped);
	}
}
