/*
 * Binds finished orders into history rows: a coloured buy/sell label, the pair, a formatted time,
 * a status that opens OrderDetailsActivity for the order, and six amount fields whose titles carry
 * their unit coin. Every row is bound the same way, with the status always shown as a completed
 * trade.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.fengniao.news.util.DateUtils;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.trade.Order;
import com.selvolio.chainup.ui.newi.OrderDetailsActivity;

import java.util.List;

public class HistoryAdapter extends BaseQuickAdapter<Order, BaseViewHolder> {

    public HistoryAdapter(@Nullable List<Order> data) {
        super(R.layout.item_history_order, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Order item) {
        //买入卖出
        if (item.getSide().equalsIgnoreCase("BUY")) {
            // Only a side equal to BUY, ignoring case, shows as buy in green; any other value
            // shows as sell in red. getSide must not be null.
            helper.setText(R.id.tv_side, mContext.getString(R.string.buy));
            ((TextView) helper.getView(R.id.tv_side)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
        } else {
            helper.setText(R.id.tv_side, mContext.getString(R.string.sell));
            ((TextView) helper.getView(R.id.tv_side)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }
        helper.setText(R.id.tv_coinMap, item.getBaseCoin() + "/" + item.getCountCoin());
        // getTimeLong is passed to DateUtils with a seconds-precision pattern, so rows show the
        // full date and time to the second.
        helper.setText(R.id.tv_date, DateUtils.INSTANCE.longToString("yyyy-MM-dd HH:mm:ss", item.getTimeLong()));
        //订单状态固定按“完成交易”显示
        switch (2) {
            // The switch value is the constant 2, so this branch runs for every order: the status
            // becomes tappable, gets a right arrow 4dp from the text and reads as a completed
            // transaction.
            case 2://完成交易  点击进入订单详情
                helper.getView(R.id.tv_status).setOnClickListener(v -> {
                    OrderDetailsActivity.Companion.enter2(mContext, item);
                });
                ((TextView) helper.getView(R.id.tv_status)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_white_arrow, 0);
                ((TextView) helper.getView(R.id.tv_status)).setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.dp_4));
                helper.setText(R.id.tv_status, mContext.getString(R.string.order_status_complete_transaction));
                break;
            case 4://已撤销
                helper.setText(R.id.tv_status, mContext.getString(R.string.order_status_has_withdrawn));
                break;
            default:
                break;
        }
        helper.setText(R.id.tv_total_price, item.getTotalPrice());//委托额
        // For a BTC/USDT order, the volume, remaining and dealt titles end with "(BTC)", while total,
        // price and average titles end with "(USDT)".
        helper.setText(R.id.tv_total_price_title, mContext.getString(R.string.gmv) + "(" + item.getCountCoin() + ")");
        helper.setText(R.id.tv_volume, item.getVolume());//委托量 amount
        helper.setText(R.id.tv_volume_title, mContext.getString(R.string.trust_quantity) + "(" + item.getBaseCoin() + ")");
        helper.setText(R.id.tv_price, item.getPrice());//委托价
        helper.setText(R.id.tv_price_title, mContext.getString(R.string.trust_price) + "(" + item.getCountCoin() + ")");
        // tv_fee and its title show the remaining unfilled volume in the base coin, not a fee.
        helper.setText(R.id.tv_fee, item.getRemainVolume());//剩余量 amount
        helper.setText(R.id.tv_fee_title, mContext.getString(R.string.order_status_unfinished) + "(" + item.getBaseCoin() + ")");
        helper.setText(R.id.tv_deal_volume, item.getDealVolume());//dealVolume  已成交
        helper.setText(R.id.tv_deal_volume_title, mContext.getString(R.string.real_deal) + "(" + item.getBaseCoin() + ")");
        helper.setText(R.id.tv_avg_price, item.getAvgPrice());//成交均价  avgPrice
        helper.setText(R.id.tv_avg_price_title, mContext.getString(R.string.average_transaction_price) + "(" + item.getCountCoin() + ")");

    }
}
