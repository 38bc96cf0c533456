package org.miscwidgets.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.lanritro.content.ContentStore;

/**
 * Replacement for android-misc-widgets' sliding panel (served by no registry): a handle and a
 * content view, named by the layout's attributes; the handle opens and shuts the content, which
 * slides in from the side that position gives.
 */
public class Panel extends LinearLayout {
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}

	private final int mHandleId;
	private final int mContentId;
	private final int mPosition;
	private final int mDuration;
	private final boolean mLinearFlying;
	private final float mWeight;
	private final Drawable mOpenedHandle;
	private final Drawable mClosedHandle;
	private View mHandle;
	private View mContent;
	private Interpolator mInterpolator;
	private OnPanelListener mOnPanelListener;
	private boolean mOpen;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ContentStore.styleable_Panel);
		mDuration = a.getInteger(ContentStore.styleable_Panel_animationDuration, 750);
		mPosition = a.getInteger(ContentStore.styleable_Panel_position, BOTTOM);
		mLinearFlying = a.getBoolean(ContentStore.styleable_Panel_linearFlying, false);
		mWeight = a.getFloat(ContentStore.styleable_Panel_weight, 0f);
		mOpenedHandle = a.getDrawable(ContentStore.styleable_Panel_openedHandle);
		mClosedHandle = a.getDrawable(ContentStore.styleable_Panel_closedHandle);
		mHandleId = a.getResourceId(ContentStore.styleable_Panel_handle, 0);
		mContentId = a.getResourceId(ContentStore.styleable_Panel_content, 0);
		a.recycle();
		if (mHandleId == 0 || mContentId == 0) {
			throw new IllegalArgumentException("Panel needs both a handle and a content attribute");
		}
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		// Only a click toggles the panel here, whereas the android-misc-widgets Panel also follows
		// drags and flings on the handle.
		mHandle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOpen(!isOpen(), true);
			}
		});
		mContent.setVisibility(GONE);
		showHandleState();
	}

	public void setOnPanelListener(OnPanelListener onPanelListener) {
		mOnPanelListener = onPanelListener;
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public View getHandle() {
		return mHandle;
	}

	public View getContent() {
		return mContent;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Opens or shuts the content, sliding it when animate is set; the interpolator given, else a
	 * linear one with linearFlying. Returns false when the panel is already that way.
	 */
	public boolean setOpen(boolean open, boolean animate) {
		if (open == isOpen()) {
			return false;
		}
		if (open && mWeight > 0 && getParent() != null) {
			View parent = (View) getParent();
			ViewGroup.LayoutParams params = mContent.getLayoutParams();
			if (getOrientation() == VERTICAL) {
				params.height = (int) (parent.getHeight() * mWeight);
			} else {
				params.width = (int) (parent.getWidth() * mWeight);
			}
			mContent.setLayoutParams(params);
		}
		mOpen = open;
		showHandleState();
		if (open) {
			mContent.setVisibility(VISIBLE);
		}
		if (animate) {
			Animation animation = slide(open);
			if (!open) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation a) {
					}

					public void onAnimationRepeat(Animation a) {
					}

					public void onAnimationEnd(Animation a) {
						mContent.setVisibility(mOpen ? VISIBLE : GONE);
					}
				});
			}
			mContent.startAnimation(animation);
		} else if (!open) {
			mContent.setVisibility(GONE);
		}
		if (mOnPanelListener != null) {
			if (open) {
				mOnPanelListener.onPanelOpened(this);
			} else {
				mOnPanelListener.onPanelClosed(this);
			}
		}
		return true;
	}

	private Animation slide(boolean open) {
		float dx = 0, dy = 0;
		int width = Math.max(mContent.getWidth(), getWidth());
		int height = Math.max(mContent.getHeight(), 1);
		switch (mPosition) {
		case TOP:
			dy = -height;
			break;
		case BOTTOM:
			dy = height;
			break;
		case LEFT:
			dx = -width;
			break;
		default:
			dx = width;
		}
		Animation animation = open ? new TranslateAnimation(dx, 0, dy, 0) : new TranslateAnimation(0, dx, 0, dy);
		animation.setDuration(mDuration);
		if (mInterpolator != null) {
			animation.setInterpolator(mInterpolator);
		} else if (mLinearFlying) {
			animation.setInterpolator(new LinearInterpolator());
		}
		return animation;
	}

	private void showHandleState() {
		Drawable background = isOpen() ? mOpenedHandle : mClosedHandle;
		if (background != null) {
			mHandle.setBackgroundDrawable(background);
		}
	}
}
