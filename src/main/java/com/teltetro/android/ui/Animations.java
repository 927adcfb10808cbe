/*
 * Helpers that start the platform fade-in and fade-out animations on a view, overriding their
 * durations to 500 ms in and 250 ms out. They only animate and leave the view's visibility
 * unchanged.
 */
package com.teltetro.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Animations {
  public static void fadeIn(final View toFadeIn) {
    Animation fadeIn = AnimationUtils.loadAnimation(toFadeIn.getContext(), android.R.anim.fade_in);
    fadeIn.setDuration(500l);
    toFadeIn.startAnimation(fadeIn);
  }

  public static void fadeOut(final View toFadeOut) {
    Animation fadeOut = AnimationUtils.loadAnimation(toFadeOut.getContext(), android.R.anim.fade_out);
    fadeOut.setDuration(250l);
    toFadeOut.startAnimation(fadeOut);
  }
}
