/*
 * Groups ViewPropertyAnimatorCompat instances so they start together with one optional duration,
 * interpolator and listener. The configuration setters are ignored once the set has started; start
 * pushes the stored settings onto each animator before starting it. The set's listener is never
 * attached directly: each animator gets the shared AnimatorSetListener, which merges the callbacks
 * and calls clearRunning after the last end. cancel clears the started flag itself.
 */
package support.animation;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class ViewPropertyAnimatorSet {
    /**
     * A value of -1 means no set-wide duration, so each animator keeps its own.
     */
    private long duration = -1L;
    ViewPropertyAnimatorListener listener;
    private Interpolator interpolator;
    private final ViewPropertyAnimatorListenerAdapter listenerAdapter = new AnimatorSetListener(this);
    private boolean started;
    /**
     * Package-visible so that AnimatorSetListener can compare its end count with the list size.
     */
    final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<ViewPropertyAnimatorCompat>();

    public ViewPropertyAnimatorSet setDuration(final long duration) {
        if (!this.started) {
            this.duration = duration;
        }
        return this;
    }

    public ViewPropertyAnimatorSet addAnimator(final ViewPropertyAnimatorCompat animator) {
        if (!this.started) {
            this.animators.add(animator);
        }
        return this;
    }

    // The second animator is delayed by the first one's duration.
    public ViewPropertyAnimatorSet addSequence(final ViewPropertyAnimatorCompat animator1, final ViewPropertyAnimatorCompat animator2) {
        this.animators.add(animator1);
        // The delay is read at this moment from animator1's current duration; a duration that
        // start() applies later does not change it.
        animator2.setStartDelay(animator1.getDuration());
        this.animators.add(animator2);
        return this;
    }

    public ViewPropertyAnimatorSet setListener(final ViewPropertyAnimatorListener listener) {
        if (!this.started) {
            this.listener = listener;
        }
        return this;
    }

    public ViewPropertyAnimatorSet setInterpolator(final Interpolator interpolator) {
        if (!this.started) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public void cancel() {
        if (!this.started) {
            return;
        }
        for (final ViewPropertyAnimatorCompat animator : this.animators) {
            animator.cancel();
        }
        this.started = false;
    }

    void clearRunning() {
        this.started = false;
    }

    public void start() {
        if (this.started) {
            return;
        }
        for (final ViewPropertyAnimatorCompat animator : this.animators) {
            // Any negative value leaves each animator's own duration alone, while zero is applied.
            if (this.duration >= 0L) {
                animator.setDuration(this.duration);
            }
            if (this.interpolator != null) {
                animator.setInterpolator(this.interpolator);
            }
            // Without a listener the adapter is not attached, so nothing calls clearRunning and
            // started stays true after the animations end until cancel runs.
            if (this.listener != null) {
                animator.setListener(this.listenerAdapter);
            }
            animator.start();
        }
        this.started = true;
    }
}
