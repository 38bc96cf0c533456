/*
 * Holds the page's zoom factor, its pan centre and a one-finger zoom flag with its start point, as
 * an Observable that views can watch. The setters only raise the changed flag and nothing here
 * calls notifyObservers, so a caller can apply several setters and then notify once.
 */
package com.lanritro.zoom;

import java.util.Observable;

/**
 * The zoom and pan of the page on screen. Pan x and y are the point of the page at the centre of
 * the view, as fractions of the page (0.5 centred). Setters mark the state changed; the caller
 * notifies the observers.
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;
	/**
	 * Set only together with its start point, through setOneFingerZoomMode.
	 */
	private boolean mOneFingerZoomMode;
	private float mOneFingerZoomStartX;
	private float mOneFingerZoomStartY;

	public float getZoom() {
		return mZoom;
	}

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	/**
	 * The zoom across the view's width. A page relatively narrower than the view (aspect quotient
	 * below 1) fills less of the width: zoom 1 and quotient 0.5 give 0.5.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/** The zoom across the view's height, the counterpart of getZoomX. */
	public float getZoomY(float aspectQuotient) {
		// Zoom 1 and quotient 2, a relatively wider page, give min(1, 0.5) = 0.5; a quotient of 0
		// makes the division infinite for a positive zoom, so the min keeps mZoom.
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public boolean isOneFingerZoomMode() {
		return mOneFingerZoomMode;
	}

	public float getOneFingerZoomStartX() {
		return mOneFingerZoomStartX;
	}

	public float getOneFingerZoomStartY() {
		return mOneFingerZoomStartY;
	}

	public void setZoom(float zoom) {
		// Setting the value it already holds leaves the changed flag alone, so a later
		// notifyObservers with nothing new reaches no observer.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setOneFingerZoomMode(boolean on, float startX, float startY) {
		mOneFingerZoomMode = on;
		mOneFingerZoomStartX = startX;
		mOneFingerZoomStartY = startY;
		// Unlike the other setters, this raises the changed flag even when nothing differs.
		setChanged();
	}
}
