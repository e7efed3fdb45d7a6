// Stand-in for ViewAnimator 1.x (com.github.florent37.viewanimator.AnimationListener) because it is not served here.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
