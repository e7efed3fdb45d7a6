// Stand-in for ViewAnimator 1.x (com.github.florent37.viewanimator.AnimationBuilder) because it is not served here.
// Collects property animations for its views; the values of each run from the first to the last.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnimationBuilder {

    private final ViewAnimator viewAnimator;
    private final View[] views;
    private final Map<String, float[]> properties = new LinkedHashMap<>();
    private Float pivotX;
    private Float pivotY;
    private Long duration;
    private Interpolator interpolator;

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    private AnimationBuilder property(String name, float... values) {
        // Setting the same property again replaces its values here, whereas the library adds one
        // more animator for every call.
        properties.put(name, values);
        return this;
    }

    public AnimationBuilder alpha(float... alpha) {
        return property("alpha", alpha);
    }

    public AnimationBuilder scaleX(float... scaleX) {
        return property("scaleX", scaleX);
    }

    public AnimationBuilder scaleY(float... scaleY) {
        return property("scaleY", scaleY);
    }

    public AnimationBuilder translationY(float... y) {
        return property("translationY", y);
    }

    public AnimationBuilder rotation(float... rotation) {
        return property("rotation", rotation);
    }

    /** Set on the views when the animation starts. */
    public AnimationBuilder pivotX(float pivotX) {
        this.pivotX = pivotX;
        return this;
    }

    public AnimationBuilder pivotY(float pivotY) {
        this.pivotY = pivotY;
        return this;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        viewAnimator.startDelay(startDelay);
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start startListener) {
        viewAnimator.onStart(startListener);
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        viewAnimator.onStop(stopListener);
        return this;
    }

    /** Gives the whole animation an accelerating pace and returns it unstarted. */
    public ViewAnimator accelerate() {
        return viewAnimator.interpolator(new AccelerateInterpolator());
    }

    public ViewAnimator start() {
        return viewAnimator.start();
    }

    List<Animator> createAnimators(long defaultDuration) {
        List<Animator> animators = new ArrayList<>();
        for (View view : views) {
            if (pivotX != null) {
                view.setPivotX(pivotX);
            }
            if (pivotY != null) {
                view.setPivotY(pivotY);
            }
            for (Map.Entry<String, float[]> property : properties.entrySet()) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, property.getKey(), property.getValue());
                animator.setDuration(duration != null ? duration : defaultDuration);
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }
                animators.add(animator);
            }
        }
        return animators;
    }
}
