package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when the user has scrolled to the bottom.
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
        View child = getChildAt(getChildCount() - 1);
        if (inter != null && child != null && child.getBottom() <= getHeight() + t) {
            inter.endEvent();
        }
    }
}
