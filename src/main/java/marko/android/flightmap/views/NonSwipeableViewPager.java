package marko.android.flightmap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Blocks swipes in one direction on specific pages and leaves map drags to the map.
 */
public class NonSwipeableViewPager extends ViewPager {

    float lastX = -1;
    float lastXMainScreen = -1;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On the last page, any leftward finger movement (x decreasing) is consumed and the page
        // stays. On page 0, rightward movement is consumed. Each touch-down starts a new
        // baseline, since a consumed drag scrolls nothing and leaves its own behind.
        if (this.getCurrentItem() == getAdapter().getCount() - 1) {
            if (lastX < 0 || event.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
            }

            float newX = event.getX();
            if ((lastX - newX) > 0) {
                this.setCurrentItem(this.getCurrentItem());
                return true;
            } else {
                lastX = event.getX();
            }
        } else if (this.getCurrentItem() == 0) {//Main Map View
            if (lastXMainScreen < 0 || event.getAction() == MotionEvent.ACTION_DOWN) {
                lastXMainScreen = event.getX();
            }

            float newX = event.getX();
            if ((lastXMainScreen - newX) < 0) {
                return true;
            } else {
                lastXMainScreen = event.getX();
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Baselines reset after every scroll, so the next gesture measures from its own first
        // event.
        lastX = -1;

        lastXMainScreen = -1;
    }

    //Block swipe over the map
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Return true if the view is a MapView, so the pager does not take the swipe
        if (v.getClass().getName().contains("MapView")) return true;

        // Otherwise make the default behavior
        return super.canScroll(v, checkV, dx, x, y);
    }
}
