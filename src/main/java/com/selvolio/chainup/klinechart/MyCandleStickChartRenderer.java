/*
 * Replaces the per-candle value labels of a candlestick chart with just two labels per data set:
 * the highest high and the lowest low among the visible entries. For each data set with values
 * enabled, it converts the visible range to pixel pairs and scans them for the extremes. It then
 * draws each number beside its candle, with an arrow pointing toward the candle. Which side each
 * label sits on depends on whether the high or the low comes later in the scan.
 */
package com.selvolio.chainup.klinechart;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.interfaces.dataprovider.CandleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;
import com.github.mikephil.charting.renderer.CandleStickChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class MyCandleStickChartRenderer extends CandleStickChartRenderer {


    public MyCandleStickChartRenderer(CandleDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }


    @Override
    public void drawValues(Canvas canvas) {
        List<ICandleDataSet> dataSets = mChart.getCandleData().getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            ICandleDataSet dataSet = dataSets.get(i);
            if (!dataSet.isDrawValuesEnabled() || dataSet.getEntryCount() == 0)
                continue;

            // apply the text-styling defined by the DataSet
            applyValueTextStyle(dataSet);

            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());


            // minx is the visible start clamped to zero, and is added to a point's pair number to
            // find its entry.
            int minx = Math.max(mXBounds.min, 0);
            int maxx = Math.min(mXBounds.max + 1, dataSet.getEntryCount());

            // Interleaved x,y pixel pairs for the visible range, where the k-th visible entry sits
            // at indices 2k and 2k+1.
            float[] valuePoints = trans.generateTransformedValuesCandle(
                    dataSet,
                    mAnimator.getPhaseX(),
                    mAnimator.getPhaseY(),
                    mXBounds.min,
                    mXBounds.max
            );

            float yOffset = Utils.convertDpToPixel(5f);

            // These hold even offsets into valuePoints, not entry indices, and halving them gives
            // the pair number used for the text colour.
            int lowIndex = 0;
            int highIndex = 0;

            CandleEntry highPoint = null;
            boolean isFirst = true;
            float low = 0, high = 0;
            // The scan stops at the first point past the right edge and skips points left of the
            // viewport or outside it vertically. For example, highs 10, 12, 11 at pairs 0, 1, 2
            // give high 12 and highIndex 2. Because the comparisons are strict, ties keep the
            // earlier entry.
            for (int j = 0; j < valuePoints.length; j += 2) {
                float x = valuePoints[j];
                float y = valuePoints[j + 1];

                if (!mViewPortHandler.isInBoundsRight(x))
                    break;

                // only consider points inside the visible area
                if (!mViewPortHandler.isInBoundsLeft(x) ||
                        !mViewPortHandler.isInBoundsY(y))
                    continue;

                CandleEntry entry = dataSet.getEntryForIndex(j / 2 + minx);
                // The first visible entry seeds both extremes, so when no point is visible, high
                // and low stay 0 and both indices stay 0.
                if (isFirst) {
                    isFirst = false;
                    high = entry.getHigh();
                    low = entry.getLow();
                    highPoint = entry;
                    highIndex = j;
                    lowIndex = j;
                } else {
                    if (entry.getHigh() > high) {
                        high = entry.getHigh();
                        highPoint = entry;
                        highIndex = j;
                    }
                    if (entry.getLow() < low) {
                        low = entry.getLow();
                        lowIndex = j;
                    }
                }

            }
            float lox = valuePoints[lowIndex];
            float loy = valuePoints[lowIndex + 1];
            String lowContent;
            // When the high comes later, the low label reads "← value" and is shifted right by
            // half its width; otherwise it reads "value →" and is shifted left. Its y is the pixel
            // of the low price, found by transforming (0, low).
            if (highIndex > lowIndex) {
                lowContent = "← " + Float.toString(low);
                int contentW = Utils.calcTextWidth(mValuePaint, lowContent);
                int contentH = Utils.calcTextHeight(mValuePaint, lowContent);
                float[] pts = new float[]{0, low};
                trans.pointValuesToPixel(pts);
                mValuePaint.setColor(dataSet.getValueTextColor(lowIndex / 2));
                canvas.drawText(lowContent, lox + contentW / 2, pts[1], mValuePaint);
            } else {
                lowContent = Float.toString(low) + " →";
                int contentW = Utils.calcTextWidth(mValuePaint, lowContent);
                int contentH = Utils.calcTextHeight(mValuePaint, lowContent);
                float[] pts = new float[]{0, low};
                trans.pointValuesToPixel(pts);
                mValuePaint.setColor(dataSet.getValueTextColor(lowIndex / 2));
                canvas.drawText(lowContent, lox - contentW / 2, pts[1], mValuePaint);
            }

            float hix = valuePoints[highIndex];
            float hiy = valuePoints[highIndex + 1];
            String highContent;
            // The high label mirrors the low label so the two face opposite ways. It is positioned
            // by transforming the high entry's own x and high rather than by reading valuePoints.
            if (highIndex > lowIndex) {
                highContent = Float.toString(high) + " →";
                int contentW = Utils.calcTextWidth(mValuePaint, highContent);
                int contentH = Utils.calcTextHeight(mValuePaint, highContent);

                float[] pts = new float[]{(highPoint == null) ? 0 : highPoint.getX(), (highPoint == null) ? 0 : highPoint.getHigh()};
                trans.pointValuesToPixel(pts);
                mValuePaint.setColor(dataSet.getValueTextColor((highIndex / 2)));
                canvas.drawText(highContent, pts[0] - (contentW / 2), pts[1], mValuePaint);
            } else {
                highContent = "← " + Float.toString(high);
                int contentW = Utils.calcTextWidth(mValuePaint, highContent);
                int contentH = Utils.calcTextHeight(mValuePaint, highContent);

                float[] pts = new float[]{(highPoint == null) ? 0 : highPoint.getX(), (highPoint == null) ? 0 : highPoint.getHigh()};
                trans.pointValuesToPixel(pts);
                mValuePaint.setColor(dataSet.getValueTextColor((highIndex / 2)));
                canvas.drawText(highContent, pts[0] + (contentW / 2), pts[1], mValuePaint);
            }
        }
    }
}
