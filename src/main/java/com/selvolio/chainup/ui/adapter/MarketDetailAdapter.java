/*
 * Turns market ticks into quote rows: pair name, 24h volume, percentage change, last close, and
 * the close converted by the quote coin's rate into the display currency from SymbolManager. The
 * rounded change also picks the colours: green above zero, gray at zero and red below.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.QuotesData;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.util.BigDecimalUtils;

import java.util.List;

/**
 * 币币 行情适配器
 */
public class MarketDetailAdapter extends BaseQuickAdapter<QuotesData.Tick, BaseViewHolder> {
    public static final String TAG = "MarketDetailAdapter";

    public MarketDetailAdapter(@Nullable List<QuotesData.Tick> data) {
        super(R.layout.item_market_detail, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, QuotesData.Tick item) {
        Log.d(TAG, "======Tick======" + item.toString());

        String name = item.getName();
        // Rows with no name, or a name without '/', are left unbound, since the split below needs
        // two parts.
        if (TextUtils.isEmpty(name)){
            return;
        }
        if (!name.contains("/")){
            return;
        }
        String[] split = name.split("/");
        helper.setText(R.id.tv_coin_name, split[0]);
        helper.setText(R.id.tv_market_name, "/" +split[1]);
        //24h成交量
        if (TextUtils.isEmpty(item.getVol())) {
            helper.setText(R.id.tv_volume, mContext.getString(R.string.vol_24h) + "--");
        } else {
            helper.setText(R.id.tv_volume,mContext.getString(R.string.vol_24h)+ BigDecimalUtils.subZeroAndDot(item.getVol()));
        }
        //涨跌幅
        Float rose = Float.valueOf(item.getRose());
        // getRose is a fraction; multiplying by 10000, rounding to an int and dividing by 100
        // gives a percent with two decimals: 0.012345 becomes 123.45, rounds to 123 and shows
        // "1.23%", while -0.0051 shows "-0.51%". A null or non-numeric rose throws in
        // Float.valueOf.
        rose = Math.round(rose * 10000) / 100f;
        helper.setText(R.id.tv_rose, rose + "%");
        //收盘价
        if (TextUtils.isEmpty(item.getClose())) {
            helper.setText(R.id.tv_close_price, "--");
        }else {
            helper.setText(R.id.tv_close_price, BigDecimalUtils.showSNormal(item.getClose()));
        }
        //按计价币汇率折合
        String coinUnit = split[1];
        // The rate is looked up by the quote coin, the part after '/'; a missing rate falls back
        // to "0.0", making the converted price zero rather than failing.
        String rate = SymbolManager.Companion.getInstance().getRateByCoinName(coinUnit);
        if (TextUtils.isEmpty(rate)){
            rate="0.0";
        }
        Log.d(TAG,"===========rate:"+rate+"coin:"+split[0]+split[1]);
        String precision = SymbolManager.Companion.getInstance().getCoinPrecision();
        String coinLogo=SymbolManager.Companion.getInstance().getCoinLogo();
        if (TextUtils.isEmpty(item.getClose())){
            helper.setText(R.id.tv_close_price_rmb, coinLogo+"--");
        }else {
            // Multiplies close by rate and hands the product to BigDecimalUtils.intercept with the
            // precision parsed as an int, which throws if getCoinPrecision is not a whole number.
            helper.setText(R.id.tv_close_price_rmb, "≈ "+coinLogo+BigDecimalUtils.intercept(BigDecimalUtils.mul(item.getClose(),rate).toString(),Integer.parseInt(precision)).toString());
        }
        // Compares the rounded value, so a change under 0.005% that rounds to 0 is styled as flat.
        if (rose > 0) {
            helper.getView(R.id.tv_rose).setBackgroundResource(R.drawable.bg_green_rose);
            ((TextView) helper.getView(R.id.tv_close_price)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
        } else if (rose == 0) {
            helper.getView(R.id.tv_rose).setBackgroundResource(R.color.gray);
            ((TextView) helper.getView(R.id.tv_close_price)).setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
        } else {
            helper.getView(R.id.tv_rose).setBackgroundResource(R.drawable.bg_red_rose);
            ((TextView) helper.getView(R.id.tv_close_price)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }
    }
}
