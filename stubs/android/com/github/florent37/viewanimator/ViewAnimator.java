// Stand-in for florent37 ViewAnimator: fades the given views in (alpha 0 -> 1) with an AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {
    private final AnimatorSet set;

    private ViewAnimator(AnimatorSet set) {
        this.set = set;
    }

    public static AnimationBuilder animate(View... views) {
        return new AnimationBuilder(views);
    }

    public void cancel() {
        set.cancel();
    }

    public static class AnimationBuilder {
        private final View[] views;
        private long duration = 3000;

        AnimationBuilder(View[] views) {
            this.views = views;
        }

        public AnimationBuilder duration(long ms) {
            duration = ms;
            return this;
        }

        public ViewAnimator start() {
            List<Animator> animators = new ArrayList<>();
            for (View v : views) {
                // Every view gets a fade-in whatever was asked for, unlike the library, where
                // start plays only the animations chained on the builder.
                animators.add(ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f));
            }
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.setDuration(duration);
            set.start();
            return new ViewAnimator(set);
        }
    }
}
