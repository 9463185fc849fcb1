/*
 * Static helpers that fade a View out or in over the platform's medium animation duration,
 * switching its visibility so layout reflects the end state.
 */
package com.selrovan.googleinstaller;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewAnimationUtils {

   /** 透明度动画隐藏View */
   public static void animationGone(final View view) {
      // Views that are already INVISIBLE or GONE are left untouched; visibility becomes GONE only
      // after the fade ends, so the view keeps its space while fading.
      if (view.getVisibility() == View.VISIBLE) {
         AlphaAnimation anim = new AlphaAnimation(1, 0);
         anim.setDuration(view.getResources().getInteger(
               android.R.integer.config_mediumAnimTime));
         anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
               view.setVisibility(View.GONE);
            }
         });
         view.startAnimation(anim);
      }
   }

   /** 透明度动画显示View */
   public static void animationVisible(View view) {
      // Any running animation, such as an unfinished fade-out, is cleared before the visibility
      // check so it is not mixed with the new fade-in.
      view.clearAnimation();
      if (view.getVisibility() != View.VISIBLE) {
         AlphaAnimation anim = new AlphaAnimation(0, 1);
         anim.setDuration(view.getResources().getInteger(
               android.R.integer.config_mediumAnimTime));
         // Made visible before the animation starts so the fade from 0 to 1 is actually drawn.
         view.setVisibility(View.VISIBLE);
         view.startAnimation(anim);
      }
   }

}
