/*
 * A scrolling-view behaviour for CoordinatorLayout that keeps the usual app-bar handling and also
 * makes the scrolling child depend on floating action buttons. Because of that dependency,
 * onNestedScroll can find the buttons through getDependencies and hide them when content scrolls
 * down or show them when it scrolls up.
 */
package ml.usefulappx.tspro.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class FABAwareScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    private final int initialOffset = 0;

    /**
     * This two-argument constructor is the one CoordinatorLayout calls when the behaviour is named
     * in a layout file.
     */
    public FABAwareScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Making the child depend on floating action buttons puts them in getDependencies, which
        // onNestedScroll relies on.
        return super.layoutDependsOn(parent, child, dependency)
            || dependency instanceof FloatingActionButton;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts every vertical nested scroll, and defers to the parent class for any other axis.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
            || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Calling the parent first keeps the normal app-bar scrolling.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Positive dyConsumed hides every floating action button this child depends on, and
        // negative shows them. Zero leaves them untouched.
        if (dyConsumed > 0) {

            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View view : dependencies) {
                if (view instanceof FloatingActionButton)
                    ((FloatingActionButton) view).hide();
            }
        } else if (dyConsumed < 0) {

            List<View>dependencies = coordinatorLayout.getDependencies(child);
            for (View view : dependencies) {
                if (view instanceof FloatingActionButton)
                    ((FloatingActionButton) view).show();
            }
        }
    }
}
