package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when the bottom of its content shows.
 */
public class CustomScrollView extends ScrollView {
    private EndEvent inter;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInter(EndEvent inter) {
        this.inter = inter;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical scroll offset.
        tellIfAtEnd(t);
    }

    /** Content whose bottom already shows when laid out has been seen to the end too. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        tellIfAtEnd(getScrollY());
    }

    /** A child with no height yet (a picture still loading) has not been seen. */
    private void tellIfAtEnd(int t) {
        View child = getChildAt(getChildCount() - 1);
        // The end shows when the last child's bottom is within the height plus the offset. For
        // example, a 1000 px view scrolled by 400 shows bottoms up to 1400. This fires on every
        // pass while the end shows, not once.
        if (inter != null && child != null && child.getHeight() > 0 && child.getBottom() <= getHeight() + t) {
            inter.endEvent();
        }
    }
}
