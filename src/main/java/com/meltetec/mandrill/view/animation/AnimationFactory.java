/*
 * Builds an endless linear spin, reading screen density from Util's application context, which
 * must be set first.
 */
package com.meltetec.mandrill.view.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.meltetec.mandrill.util.Util;

public class AnimationFactory {

	  public static Animation rotationAnimation() {
          float scale = Util.appContext.getResources().getDisplayMetrics().density;
          // The pivot sits 11 dp from the top-left corner; at density 2 that is (22, 22) pixels.
          RotateAnimation rotateAnimation = new RotateAnimation(0, 360, 11*scale, 11*scale);
          rotateAnimation.setInterpolator(new LinearInterpolator());
          rotateAnimation.setRepeatCount(Animation.INFINITE);
          rotateAnimation.setDuration(700);
          return rotateAnimation;
      }
}
