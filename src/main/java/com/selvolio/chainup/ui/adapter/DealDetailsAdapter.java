/*
 * Lists the trades behind one order, one row each, copying the bean's time, deal price, volume,
 * price and fee strings into the row's text views.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.trade.OrderDetailBean;

import java.util.List;

public class DealDetailsAdapter extends BaseQuickAdapter<OrderDetailBean.Trade, BaseViewHolder> {
    public DealDetailsAdapter(@Nullable List<OrderDetailBean.Trade> data) {
        super(R.layout.item_deal_details, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OrderDetailBean.Trade item) {
        // Values go in as given with no formatting or null handling, so the bean must already hold
        // display-ready text.
        helper.setText(R.id.tv_date, item.getCtime());
        helper.setText(R.id.tv_deal_price, item.getDealPrice());
        helper.setText(R.id.tv_volume, item.getVolume());
        helper.setText(R.id.tv_price, item.getPrice());
        helper.setText(R.id.tv_fee, item.getFee());
    }
}
