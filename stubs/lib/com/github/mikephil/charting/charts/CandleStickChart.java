// Stand-in for MPAndroidChart's CandleStickChart (no registry serves it): a plain view that draws its
// candles through a CandleStickChartRenderer, moving-average lines over them, then the renderer's
// value labels. All entries are shown, scaled to the view; no axes, zoom or touch. Written from its
// callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.interfaces.dataprovider.CandleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;
import com.github.mikephil.charting.renderer.CandleStickChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Scales all entries and moving-average values to the view, then paints candles, the setMaLines
 * lines and the renderer's labels in that order; unlike the library chart it has no axes, legend,
 * zoom, touch, highlighting or animation, and the library has no setMaLines.
 */
public class CandleStickChart extends View implements CandleDataProvider {
    private final ChartAnimator mAnimator = new ChartAnimator();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mTransformer = new Transformer(mViewPortHandler);
    private CandleStickChartRenderer mRenderer = new CandleStickChartRenderer(this, mAnimator, mViewPortHandler);
    private CandleData mData;
    private List<? extends List<Float>> mMaLines = new ArrayList<>();
    private int[] mMaColors = new int[0];
    private final Paint mMaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CandleStickChart(Context context) {
        this(context, null);
    }

    public CandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaPaint.setStyle(Paint.Style.STROKE);
        mMaPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    public void setData(CandleData data) {
        mData = data;
        invalidate();
    }

    @Override
    public CandleData getCandleData() {
        return mData;
    }

    /**
     * Lines drawn over the candles, one value per entry of the first data set, in the same order;
     * NaN leaves a gap. Line i has colour i.
     */
    public void setMaLines(List<? extends List<Float>> lines, int... colors) {
        mMaLines = lines;
        mMaColors = colors;
        invalidate();
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public CandleStickChartRenderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(CandleStickChartRenderer renderer) {
        mRenderer = renderer;
        invalidate();
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        // The axis side is ignored: both sides share one transformer, where the library keeps one
        // per side, scaled to that side's axis.
        return mTransformer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data nothing is drawn, where the library chart paints its no-data text.
        if (mData == null || !prepareRange()) {
            return;
        }
        mRenderer.drawData(canvas);
        drawMaLines(canvas);
        mRenderer.drawValues(canvas);
    }

    /** Fits all entries and line values into the view, with a tenth of the height free above and below. */
    private boolean prepareRange() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ICandleDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                CandleEntry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getLow());
                yMax = Math.max(yMax, e.getHigh());
            }
        }
        if (xMin > xMax) {
            return false;
        }
        for (List<Float> line : mMaLines) {
            for (Float v : line) {
                if (v != null && !v.isNaN()) {
                    yMin = Math.min(yMin, v);
                    yMax = Math.max(yMax, v);
                }
            }
        }
        float yRange = yMax > yMin ? yMax - yMin : Math.max(Math.abs(yMax), 1f);
        mTransformer.prepareMatrixValuePx(xMin - 0.5f, xMax - xMin + 1f, yMin - yRange / 10f, yRange * 1.2f);
        return true;
    }

    private void drawMaLines(Canvas canvas) {
        if (mData.getDataSets().isEmpty()) {
            return;
        }
        ICandleDataSet set = mData.getDataSets().get(0);
        float[] pts = new float[4];
        for (int l = 0; l < mMaLines.size(); l++) {
            List<Float> line = mMaLines.get(l);
            mMaPaint.setColor(mMaColors[l % mMaColors.length]);
            int count = Math.min(line.size(), set.getEntryCount());
            for (int i = 1; i < count; i++) {
                Float a = line.get(i - 1), b = line.get(i);
                if (a == null || b == null || a.isNaN() || b.isNaN()) {
                    continue;
                }
                pts[0] = set.getEntryForIndex(i - 1).getX();
                pts[1] = a;
                pts[2] = set.getEntryForIndex(i).getX();
                pts[3] = b;
                mTransformer.pointValuesToPixel(pts);
                canvas.drawLine(pts[0], pts[1], pts[2], pts[3], mMaPaint);
            }
        }
    }
}
