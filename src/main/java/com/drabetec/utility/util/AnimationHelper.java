/*
 * Static helpers that show, hide and scale views with property animations, mostly on the alpha and
 * scale properties. Each call builds a fresh animator that runs from the view's current value to a
 * fixed target, and when the caller passes false for animate or chooses DONT_ANIMATE, the duration
 * is set to zero so the view lands on its final state at once. The hide and swap methods do their
 * work in an end callback, so a visibility change or a runnable only takes effect after the fade
 * completes. A private no-op listener lets those callbacks override just the end event.
 */
package com.drabetec.utility.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.BounceInterpolator;

import java.util.ArrayList;
import java.util.List;

public class AnimationHelper {

    /**
     * Picks how popIn starts: DONT_ANIMATE snaps to full size, RE_ANIMATE first shrinks the view
     * to zero so the bounce is always visible, and NORMAL animates from whatever scale the view
     * already has.
     */
    public static enum Type {DONT_ANIMATE, RE_ANIMATE, NORMAL};

    public static void fadeIn(View view, boolean animate){
        // Visibility is set before the fade starts, so a GONE or INVISIBLE view can show its fade
        // rather than staying hidden at full alpha.
        view.setVisibility(View.VISIBLE);
        // With only the end value given, the fade starts from the current alpha, so a view already
        // at 1 shows no change.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 1f);
        if (!animate) anim.setDuration(0);
        anim.start();
    }

    /**
     * Fades out and sets visibility to GONE.
     * @param animate set to false to skip the animation
     */
    public static void fadeOutGone(final View view, boolean animate){
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 0f);
        // GONE is applied only when the fade ends, so the view keeps its layout space while it
        // fades.
        anim.addListener(new MyAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        if (!animate) anim.setDuration(0);
        anim.start();
    }

    /**
     * Fades out and sets visibility to INVISIBLE.
     * @param animate set to false to skip the animation
     */
    public static void fadeOutInvisible(final View view, boolean animate){
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 0f);
        anim.addListener(new MyAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        if (!animate) anim.setDuration(0);
        anim.start();
    }

    /**
     * Scales the view in with a bounce.
     * @param type the type of animation.
     */
    public static void popIn(View view, Type type){
        // Both scale animators run together under one bounce interpolator that the set applies to
        // each child, so X and Y stay in step.
        AnimatorSet set = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<Animator>();
        animatorList.add(ObjectAnimator.ofFloat(view, View.SCALE_X.getName(), 1f));
        animatorList.add(ObjectAnimator.ofFloat(view, View.SCALE_Y.getName(), 1f));
        set.setInterpolator(new BounceInterpolator());
        set.playTogether(animatorList);
        switch (type){
            case DONT_ANIMATE:
                set.setDuration(0);
                break;
            case RE_ANIMATE:
                // Resetting the scale to 0 before start makes the set animate from 0 to 1; under
                // NORMAL, a view already at scale 1 would not move.
                view.setScaleX(0f);
                view.setScaleY(0f);
                break;
            case NORMAL:
                break;
        }
        set.start();
    }


    /**
     * Fades to transparent, runs runInBetween while the view is invisible (for example to change
     * its content), then fades back to 1; runInBetween must not be null, because it is run without
     * a check.
     */
    public static void fadeOutIn(final View view, final Runnable runInBetween) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 0f);
        anim.addListener(new MyAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                runInBetween.run();
                ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 1f).start();
            }
        });
        anim.start();
    }

    /**
     * Empty implementations of all four callbacks, so anonymous subclasses above override only
     * onAnimationEnd.
     */
    private static class MyAnimatorListener implements Animator.AnimatorListener{
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {}
        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    }
}
