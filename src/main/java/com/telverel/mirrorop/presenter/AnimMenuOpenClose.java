/*
 * Animates a view's width linearly between two pixel values by rewriting its layout params on
 * every frame; the duration, a linear interpolator and fill-after are applied when the animation
 * is initialized, not in the constructor.
 */
package com.telverel.mirrorop.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class AnimMenuOpenClose extends Animation {

	private View mViewTarget;
	private int mDuration;
	private int mFromWidth;
	private int mToWidth;
	private Context mContext;

	public AnimMenuOpenClose(Context context, View target, int duration, int fromWidth, int toWidth) {
		mViewTarget = target;
		mDuration = duration;
		mFromWidth = fromWidth;
		mToWidth = toWidth;
		mContext = context;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		ViewGroup.LayoutParams params = mViewTarget.getLayoutParams();
			
		// With fromWidth 100, toWidth 300 and interpolatedTime 0.25 this gives 100 + 0.25 × 200 =
		// 150; the int cast truncates fractions, and a smaller toWidth shrinks the view the same
		// way.
		params.width = (int) (mFromWidth + interpolatedTime*(mToWidth - mFromWidth));
		mViewTarget.setLayoutParams(params);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {

		super.initialize(width, height, parentWidth, parentHeight);
		// Because the duration is set here, any setDuration call made on the object before it
		// starts is replaced by the constructor's value.
		setDuration(mDuration);
		setFillAfter(true);
		setInterpolator(new LinearInterpolator());

	}
}
