/*
 * Each draw clips the view's whole output to the largest circle centred in its bounds, and save
 * and restore keep the clip off later drawing.
 */
package com.telverel.file.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn clipped to a circle, background included (the video thumbnail on the video page).
 */
public class RoundImageView extends ImageView {
	private final Path mClip = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		mClip.reset();
		// A 100 x 60 view gets radius 30 centred at (50, 30); rebuilding the path each draw lets
		// it follow size changes.
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.draw(canvas);
		canvas.restore();
	}
}
