/*
 * Runs a two-step gesture setup. A PatternView added in code over the layout's frame turns each
 * finished drag into a string of dot indices and hands it to onPattern. onPattern keeps the first
 * long-enough pattern in firstPattern and asks for it again. It saves the pattern through
 * LoginManager with RESULT_OK only when the second drawing equals the first; a mismatch clears
 * firstPattern so setup starts over.
 */
package com.selvolio.chainup.wedegit.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.base.BaseActivity;
import com.selvolio.chainup.manager.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the gesture password: the user draws a pattern over 3x3 dots, then draws it again; when the
 * two match it is kept in LoginManager.
 */
public class GestureEditActivity extends BaseActivity {

    /**
     * Patterns hold one digit per dot, so this means at least four dots: "0125" passes and "012"
     * is rejected.
     */
    private static final int MIN_POINTS = 4;

    private TextView tvTip;
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        tvTip = findViewById(R.id.tv_gesture_tip);
        tvTip.setText(R.string.gesture_draw);
        findViewById(R.id.tv_gesture_cancel).setOnClickListener(v -> finish());
        ((FrameLayout) findViewById(R.id.fl_gesture)).addView(new PatternView(this));
    }

    /** Handles one finished drawing. */
    void onPattern(String pattern) {
        // A too-short drawing keeps firstPattern, so on the second step the user simply tries
        // again.
        if (pattern.length() < MIN_POINTS) {
            tvTip.setText(R.string.gesture_too_short);
        } else if (firstPattern == null) {
            firstPattern = pattern;
            tvTip.setText(R.string.gesture_draw_again);
        } else if (firstPattern.equals(pattern)) {
            LoginManager.getInstance().saveGesturePass(pattern);
            showToast(getString(R.string.gesture_set_success));
            setResult(RESULT_OK);
            finish();
        } else {
            firstPattern = null;
            tvTip.setText(R.string.gesture_not_match);
        }
    }

    /** Nine dots; a drag joins them, and lifting the finger hands the joined indices on. */
    private class PatternView extends View {

        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<Integer> selected = new ArrayList<>();
        private float touchX, touchY;

        PatternView(Context context) {
            super(context);
            linePaint.setColor(Color.parseColor("#3F7EF4"));
            linePaint.setStrokeWidth(8);
        }

        /**
         * Dot i sits in column i % 3 and row i / 3, at the centre of each third: on a 600x600
         * view, dot 5 (column 2, row 1) is at (500, 300).
         */
        private float cx(int i) {
            return getWidth() * (i % 3 * 2 + 1) / 6f;
        }

        private float cy(int i) {
            return getHeight() * (i / 3 * 2 + 1) / 6f;
        }

        /**
         * On a 600x600 view the radius is 50, and a touch within 1.5 times that, 75 px, of a
         * centre selects the dot.
         */
        private float radius() {
            return Math.min(getWidth(), getHeight()) / 12f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < 9; i++) {
                dotPaint.setColor(selected.contains(i) ? Color.parseColor("#3F7EF4") : Color.parseColor("#8A94A6"));
                canvas.drawCircle(cx(i), cy(i), radius(), dotPaint);
            }
            // Segments join dots in the order they were picked, and a loose line then follows the
            // finger from the last dot.
            for (int k = 1; k < selected.size(); k++) {
                int a = selected.get(k - 1), b = selected.get(k);
                canvas.drawLine(cx(a), cy(a), cx(b), cy(b), linePaint);
            }
            if (!selected.isEmpty()) {
                int last = selected.get(selected.size() - 1);
                canvas.drawLine(cx(last), cy(last), touchX, touchY, linePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            switch (event.getAction()) {
                // Falls through to ACTION_MOVE so the dot under the first touch is selected at
                // once.
                case MotionEvent.ACTION_DOWN:
                    selected.clear();
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < 9; i++) {
                        // Each dot is taken once, in the order the finger reaches it; a drag down
                        // the left column gives 0, 3, 6.
                        if (!selected.contains(i) && Math.hypot(touchX - cx(i), touchY - cy(i)) < radius() * 1.5) {
                            selected.add(i);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    StringBuilder pattern = new StringBuilder();
                    for (int i : selected) pattern.append(i);
                    selected.clear();
                    // The list is cleared before reporting, so the redraw after onPattern shows
                    // every dot idle.
                    onPattern(pattern.toString());
                    break;
                default:
                    // Any other action, such as a cancel, drops the drawing without reporting it.
                    selected.clear();
            }
            invalidate();
            return true;
        }
    }
}
