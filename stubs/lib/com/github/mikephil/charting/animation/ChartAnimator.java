// Stand-in for MPAndroidChart's ChartAnimator (no registry serves it), written from its callers: the
// share of the x range and of each y value that is drawn. Charts here do not animate, so both stay 1.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
