// Stand-in for MPAndroidChart's CandleData (no registry serves it), written from its callers: the
// series a candle chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

import java.util.Arrays;
import java.util.List;

public class CandleData {
    private final List<ICandleDataSet> dataSets;

    public CandleData(ICandleDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<ICandleDataSet> getDataSets() {
        return dataSets;
    }
}
