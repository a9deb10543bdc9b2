/*
 * Tests ViewPropertyAnimatorSet on two views in a running activity. A sequence gets chained start
 * delays plus the set's shared duration and interpolator, and the set's listener hears one start
 * and one end for the whole group. Cancel stops every animator, and changes made while the set
 * runs wait. starts and ends are one-element arrays so the anonymous listener in a field
 * initializer can count into them.
 */
package support.animation;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewPropertyAnimatorSetTest {

    private final int[] starts = new int[1];
    private final int[] ends = new int[1];
    private View first;
    private View second;
    private final ViewPropertyAnimatorSet set = new ViewPropertyAnimatorSet().setListener(new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(View view) {
            starts[0]++;
        }

        @Override
        public void onAnimationEnd(View view) {
            ends[0]++;
        }
    });

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        first = new View(activity);
        second = new View(activity);
        root.addView(first);
        root.addView(second);
        activity.setContentView(root);
    }

    @Test
    public void runsTheGroupAsOne() {
        ViewPropertyAnimatorCompat fade = ViewCompat.animate(first).alpha(0).setDuration(300);
        ViewPropertyAnimatorCompat move = ViewCompat.animate(second).translationX(100);
        LinearInterpolator linear = new LinearInterpolator();
        // move waits 300 ms, which is fade's duration when addSequence ran, although
        // setDuration(200) then gives both 200 ms.
        set.addSequence(fade, move).setDuration(200).setInterpolator(linear).start();
        assertEquals(300, move.getStartDelay());
        assertEquals(200, fade.getDuration());
        assertEquals(200, move.getDuration());
        assertEquals(linear, move.getInterpolator());

        // One second covers 300 + 200 ms, so both animations finish and the listener counts a
        // single start and a single end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, starts[0]);
        assertEquals(1, ends[0]);
        assertEquals(0, first.getAlpha(), 0);
        assertEquals(100, second.getTranslationX(), 0);
    }

    @Test
    public void cancelStopsThemAllAndSettersWaitWhileItRuns() {
        set.addAnimator(ViewCompat.animate(first).alpha(0)).addAnimator(ViewCompat.animate(second).alpha(0)).setDuration(1000).start();
        // Added while the set runs, the third animator and the 1 ms duration are held back, so
        // animators still holds two.
        set.addAnimator(ViewCompat.animate(second).translationX(100)).setDuration(1);
        assertEquals(2, set.animators.size());

        set.cancel();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Alpha stays 1 after two seconds, because cancel came before any frame ran.
        assertEquals(1, first.getAlpha(), 0);
        assertEquals(1, second.getAlpha(), 0);

        set.start();
        // After the restart, second's animator has the set's 1000 ms, not the 1 ms given while it
        // ran.
        assertEquals(1000, ViewCompat.animate(second).getDuration());
    }
}
