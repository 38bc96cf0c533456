package org.miscwidgets.interpolator;

/** Replacement for android-misc-widgets (served by no registry): the easing of an interpolator. */
public class EasingType {
	public enum Type {
		IN, OUT, INOUT
	}
}
