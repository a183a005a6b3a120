package com.talvetro.notebook.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.talvetro.notebook.R;

/**
 * A sliding panel: a handle (attribute handle) that opens and closes a content view (attribute
 * content), both children of the panel. The content slides in from the side named by position;
 * the layout puts it on that side of the handle. The panel starts closed.
 */
public class Panel extends LinearLayout {

	public interface OnPanelListener {
		public void onPanelOpened(Panel panel);

		public void onPanelClosed(Panel panel);
	}

	private static final int TOP = 0;
	private static final int BOTTOM = 1;
	private static final int LEFT = 2;

	private final int mDuration;
	private final int mPosition;
	private final int mHandleId;
	private final int mContentId;
	private final Drawable mOpenedHandle;
	private final Drawable mClosedHandle;
	private View mHandle;
	private View mContent;
	private boolean mOpen;
	private OnPanelListener mListener;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 500);
		mPosition = a.getInteger(R.styleable.Panel_position, BOTTOM);
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		mContent.setVisibility(GONE);
		showHandle();
		mHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setOpen(!mOpen, true);
			}
		});
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void setOpen(boolean open, boolean animate) {
		if (open == mOpen) {
			return;
		}
		mOpen = open;
		showHandle();
		if (open) {
			mContent.setVisibility(VISIBLE);
			if (animate) {
				mContent.startAnimation(slide(true));
			}
		} else if (animate) {
			// The content stays visible while it slides out, then hides unless it was opened again
			Animation out = slide(false);
			out.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					if (!mOpen) {
						mContent.setVisibility(GONE);
					}
				}
			});
			mContent.startAnimation(out);
		} else {
			mContent.clearAnimation();
			mContent.setVisibility(GONE);
		}
		if (mListener != null) {
			if (open) {
				mListener.onPanelOpened(this);
			} else {
				mListener.onPanelClosed(this);
			}
		}
	}

	private void showHandle() {
		Drawable d = mOpen ? mOpenedHandle : mClosedHandle;
		if (d != null) {
			mHandle.setBackgroundDrawable(d);
		}
	}

	/**
	 * Moves the content by its own size from (or towards) the side it comes from.
	 */
	private Animation slide(boolean in) {
		float hidden = mPosition == TOP || mPosition == LEFT ? -1f : 1f;
		float from = in ? hidden : 0f;
		float to = in ? 0f : hidden;
		boolean vertical = getOrientation() == VERTICAL;
		Animation a = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, vertical ? 0f : from, Animation.RELATIVE_TO_SELF, vertical ? 0f : to,
				Animation.RELATIVE_TO_SELF, vertical ? from : 0f, Animation.RELATIVE_TO_SELF, vertical ? to : 0f);
		a.setDuration(mDuration);
		return a;
	}
}
