/*
 * A single instance is shared by every animator of a ViewPropertyAnimatorSet, and it reports to
 * the set's listener with a null view. After the last animator ends, it resets its own counters
 * and clears the set's started flag, so the set can be started again.
 */
package support.animation;

import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;

// Forwards the first start and the end of the last animation to the set's listener.
class AnimatorSetListener extends ViewPropertyAnimatorListenerAdapter {

    private boolean started = false;
    private int endedCount = 0;
    final ViewPropertyAnimatorSet set;

    AnimatorSetListener(ViewPropertyAnimatorSet set) {
        this.set = set;
    }

    void reset() {
        this.endedCount = 0;
        this.started = false;
        this.set.clearRunning();
    }

    @Override
    public void onAnimationEnd(View view) {
        // With three animators, the third end callback raises endedCount to 3, which equals the
        // list size and triggers the end report.
        if (++this.endedCount == this.set.animators.size()) {
            if (this.set.listener != null) {
                this.set.listener.onAnimationEnd(null);
            }
            this.reset();
        }
    }

    @Override
    public void onAnimationStart(View view) {
        // Each animator fires its own start, and only the first of them is passed on.
        if (this.started) {
            return;
        }
        this.started = true;
        if (this.set.listener != null) {
            this.set.listener.onAnimationStart(null);
        }
    }
}
