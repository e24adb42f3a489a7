/*
 * Binds cash-flow records, with index choosing one of three display modes. Every mode shows the
 * date, currency, amount and status text, then colors the status by its code. Modes 0 and 1 read
 * createdAt and symbol; mode 2 reads createTime and coinSymbol. A status code not listed for the
 * current mode leaves the color a recycled row already had.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.fund.CashFlowBean;

import java.util.List;

public class CashFlowAdapter extends BaseQuickAdapter<CashFlowBean.Finance, BaseViewHolder> {

    /**
     * Must be set before rows are bound; setIndex does not refresh the list, and a value outside 0
     * to 2 binds nothing.
     */
    int index = 0;


    public CashFlowAdapter(@Nullable List<CashFlowBean.Finance> data) {
        super(R.layout.item_cashflow_com, data);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected void convert(BaseViewHolder helper, CashFlowBean.Finance item) {
        if (item == null) {
            return;
        }
        Log.d(TAG, "=====item:==" + item.toString());

        switch (index) {

            case 0:
                helper.setText(R.id.tv_date, item.getCreatedAt());
                helper.setText(R.id.tv_currency, item.getSymbol());
                helper.setText(R.id.tv_count, item.getAmount());
                helper.setText(R.id.tv_status, item.getStatusText());
                // Mode 0: statuses 0 and 2 are red, 1 is green.
                switch (item.getStatus()) {
                    case 0:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        break;
                    case 1:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        break;
                    case 2:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        break;
                }

                break;
            case 1:
                helper.setText(R.id.tv_date, item.getCreatedAt());
                helper.setText(R.id.tv_currency, item.getSymbol());
                helper.setText(R.id.tv_count, item.getAmount());
                helper.setText(R.id.tv_status, item.getStatusText());

                // Mode 1: status 0 uses the main font color, 1, 5 and 6 are green, and 2, 3 and 4
                // are red.
                switch (item.getStatus()) {
                    case 0:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                        break;
                    case 1:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        break;
                    case 2:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        break;
                    case 3:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        break;
                    case 4:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        break;
                    case 5:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        break;
                    case 6:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        break;
                }


                break;
            case 2:

                // Mode 2 reads different date and currency getters from the same Finance type.
                helper.setText(R.id.tv_date, item.getCreateTime());
                helper.setText(R.id.tv_currency, item.getCoinSymbol());
                helper.setText(R.id.tv_count, item.getAmount());
                helper.setText(R.id.tv_status, item.getStatusText());
                // Mode 2: status 0 is red, 1 is green.
                switch (item.getStatus()) {
                    case 0:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        break;
                    case 1:
                        ((TextView) helper.getView(R.id.tv_status)).setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        break;

                }

                break;
        }


    }
}
