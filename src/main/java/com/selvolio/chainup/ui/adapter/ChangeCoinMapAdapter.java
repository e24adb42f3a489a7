/*
 * Shows trading-pair rows by splitting each name at "/": for example, "BTC/USDT" shows "BTC" and
 * "/USDT" and loads the BTC icon. A check mark is shown only for the selected pair.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.coin.CoinMapBean;
import com.selvolio.chainup.util.GlideUtils;

import java.util.List;

public class ChangeCoinMapAdapter extends BaseQuickAdapter<CoinMapBean, BaseViewHolder> {
    public static final String TAG = "ChangeCoinMapAdapter";

    public ChangeCoinMapAdapter(@Nullable List<CoinMapBean> data) {
        super(R.layout.item_change_coin_map, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CoinMapBean item) {
        if(item==null){
            return;
        }

        Log.d(TAG,"==symbol:===" + item.toString());

        // The name must contain "/", or reading coin[1] throws ArrayIndexOutOfBoundsException.
        String[] coin=item.getName().split("/");

        helper.setText(R.id.tv_coin, coin[0]);
        helper.setText(R.id.tv_market, "/" + coin[1]);
        GlideUtils.loadCoinIcon(mContext, coin[0], helper.getView(R.id.iv_coin));


        // Both branches set visibility so that recycled rows do not keep an old check mark.
        if(item.isSelected()){
            helper.getView(R.id.iv_selected).setVisibility(View.VISIBLE);
        }else {
            helper.getView(R.id.iv_selected).setVisibility(View.GONE);
        }




    }
}
