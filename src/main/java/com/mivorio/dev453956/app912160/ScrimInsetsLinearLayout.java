/*
 * Linear layout that draws a scrim drawable over the strips reserved by system windows, configured
 * from the same styleable as the frame variant. fitSystemWindows records the insets and turns
 * drawing on when a drawable exists. draw then paints four strips over the children. The
 * drawable's callback is tied to the window attachment.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;
	private Rect scrimBounds = new Rect();
	private Rect insets;
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}
	
	/**
	 * Only insetForeground is read; drawing stays off until fitSystemWindows supplies insets.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Get styled attributes
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes != null) {
			scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			
			attributes.recycle();

			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if ((insets != null) && (scrimDrawable != null) ) {
			final int drawingState = canvas.save();
			// Offsetting by the scroll pins the strips to the visible area instead of the scrolled
			// content.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(drawingState);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insetsRect) {
		// The passed rect is copied before storing; returning true consumes the insets, so
		// children do not receive them.
		insets = new Rect(insetsRect);
		
		// With no drawable there is nothing to paint, so the view skips its own draw pass.
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		
		return true;
	}
	
	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registering this view as callback lets the drawable request redraws; it is removed
			// when the view leaves the window.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	/**
	 * The callback is only stored.
	 */
	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
		
	}

}
