/*
 * Computes simple moving averages of closing prices over a list of KLineBean candles. The
 * constructor stores one value per candle, while getLastMA computes only the most recent average.
 */
package com.selvolio.chainup.klinechart.bean;

import java.util.ArrayList;

/**
 * @desc 均线(MA)数据
 */
public class KMAEntity {
    private ArrayList<Float> MAs = new ArrayList<>();

    /**
     * 计算MA
     *
     * @param kDatas K线数据集合
     * @param n      n日MAn线
     */
    public KMAEntity(ArrayList<KLineBean> kDatas, int n) {
        this(kDatas, n, Float.NaN);
    }

    /**
     * 计算MA
     *
     * @param kDatas          K线数据集合
     * @param n               n日MAn线
     * @param placeHolderData 占位值
     */
    public KMAEntity(ArrayList<KLineBean> kDatas, int n, float placeHolderData) {
        // The first n-1 candles lack a full window, so each gets placeHolderData (NaN by default).
        // From index n-1 on, the entry is the mean of closes i-n+1 through i. For example, n=3
        // with closes 1, 2, 3, 4 gives NaN, NaN, 2, 3.
        int lableDay = n - 1;
        if (kDatas != null && kDatas.size() > 0) {
            for (int i = 0; i < kDatas.size(); i++) {
                if (i >= lableDay) {
                    float ma = getSum(i - lableDay, i, kDatas) / n;
                    MAs.add(ma);
                } else {
                    MAs.add(placeHolderData);
                }
            }
        }
    }

    private static float getSum(Integer begin, Integer end, ArrayList<KLineBean> kDatas) {
        float n = 0f;
        for (int i = begin; i <= end; i++) {
            n += kDatas.get(i).close;
        }
        return n;
    }

    /**
     * Returns NaN for a null or empty list, or for one shorter than n.
     */
    public static float getLastMA(ArrayList<KLineBean> kDatas, int n) {
        if (kDatas == null || kDatas.size() <= 0) {
            return Float.NaN;
        }
        int index = kDatas.size() - 1;
        int lableDay = n - 1;
        if (kDatas.size() >= n) {
            return getSum(index - lableDay, index, kDatas) / n;
        }
        return Float.NaN;
    }

    public ArrayList<Float> getMAs() {
        return MAs;
    }


}
