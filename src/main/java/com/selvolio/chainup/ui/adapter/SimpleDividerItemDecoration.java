/*
 * Draws one shared divider view over the RecyclerView beneath every visible child. The view is
 * inflated once in the constructor. Each onDrawOver pass measures it to the list's padded width,
 * then lays it out and paints it at each child's bottom edge plus bottom margin.
 */
package com.selvolio.chainup.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selvolio.chainup.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private View view;

    public SimpleDividerItemDecoration(Context context) {
        // The FrameLayout parent with attachToRoot false keeps the XML layout params, which
        // onDrawOver reads for the divider height.
        view = LayoutInflater.from(context).inflate(R.layout.wide_divide_line, new FrameLayout(context), false);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // The height comes straight from the layout params, so the divider layout needs a fixed
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, View.MeasureSpec.EXACTLY));

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + view.getMeasuredHeight();
            // childLeft = left，Top = top，childRight = right，bottom = bottom
            view.layout(left, top, right, bottom);
            c.save();
            // view.draw paints at the view's own origin, so the canvas is shifted to the slot and
            // then restored before the next child.
            c.translate(left, top);
            view.draw(c);
            c.restore();
        }

    }
}
