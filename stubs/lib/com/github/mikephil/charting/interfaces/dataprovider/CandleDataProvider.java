// Stand-in for MPAndroidChart's CandleDataProvider (no registry serves it), written from its callers:
// what a candle renderer reads from its chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.utils.Transformer;

public interface CandleDataProvider {
    CandleData getCandleData();

    Transformer getTransformer(YAxis.AxisDependency axis);
}
