/*
 * Common controls for action areas: halting playback, shutting down serving, attaching zoom.
 */
package com.lanritro.zoom;

public interface AreaTapAndPause {

	public void 	stopAndRecordPause();
	public void 	stopPlayback();
	public void 	stopServer();
	public void 	setZoomControl(DynamicZoomControl control);
}
