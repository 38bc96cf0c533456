package org.miscwidgets.interpolator;

import android.view.animation.Interpolator;

/** Replacement for android-misc-widgets (served by no registry): exponential easing. */
public class ExpoInterpolator implements Interpolator {
	private final EasingType.Type mType;

	public ExpoInterpolator(EasingType.Type type) {
		mType = type;
	}

	public float getInterpolation(float t) {
		switch (mType) {
		case IN:
			return t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1));
		case OUT:
			return t == 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
		default:
			if (t == 0 || t == 1) {
				return t;
			}
			return t < 0.5f ? (float) Math.pow(2, 20 * t - 10) / 2 : (2 - (float) Math.pow(2, -20 * t + 10)) / 2;
		}
	}
}
