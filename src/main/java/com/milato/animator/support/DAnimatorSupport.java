/*
 * Fades a view's alpha from its current value to fully opaque or fully transparent over the given
 * milliseconds, each method wrapping one ObjectAnimator in an AnimatorSet.
 */
package com.milato.animator.support;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class DAnimatorSupport {
	public static void fadeIn(View v, int time){
		ObjectAnimator alpha=ObjectAnimator.ofFloat(v, "alpha", 1.0f);
		 alpha.setDuration(time);
		 AnimatorSet as=new AnimatorSet();
		 as.play(alpha);
		 as.start();
	}
	public static void fadeOut(View v, int time){
		ObjectAnimator alpha=ObjectAnimator.ofFloat(v, "alpha", 0.0f);
		 alpha.setDuration(time);
		 AnimatorSet as=new AnimatorSet();
		 as.play(alpha);
		 as.start();
	}
}
