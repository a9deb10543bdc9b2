/*
 * Boots MainActivity through Robolectric's full create, start, resume and visible sequence and
 * runs the main-thread work this queues. It then walks the window's view tree and prints the text
 * of every TextView that shows on screen. The test asserts nothing and only reports.
 */
package com.torlalor.toastfilter;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the system does (create, start, resume, visible) and prints what the main
 * screen shows: mvn -B -ntp -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, so text set by posted work is printed in its final
        // state.
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // getGlobalVisibleRect is false for a view that is gone, invisible or clipped away, so
        // only on-screen text is printed. Plain views that hold no text end the walk on their
        // branch.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
