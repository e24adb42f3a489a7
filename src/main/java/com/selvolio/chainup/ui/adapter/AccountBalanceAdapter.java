/*
 * Binds one row per coin balance, showing normal and locked balances, the coin name and an icon,
 * and wires deposit, withdraw and trade buttons on each row. Each button first reports click 0 and
 * the row position to the optional OnViewClickListener, then checks the coin's flags or markets
 * before it opens a screen or shows a toast. The adapter is Filterable: MyFilter is created once
 * on the first getFilter call with the constructor's list. It matches item keys
 * case-insensitively, stores the result in the list field, passes it to the FilterListener and
 * refreshes the rows.
 */
package com.selvolio.chainup.ui.adapter;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.fund.AccountFundCoinMapBean;
import com.selvolio.chainup.bean.fund.FundCoinInfoBean;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.ui.fragment.TransactionFragment;
import com.selvolio.chainup.ui.newi.NewReChargeActivity;
import com.selvolio.chainup.ui.newi.main1.NewMainActivity;
import com.selvolio.chainup.ui.newi.main1.WithdrawActivity;
import com.selvolio.chainup.util.GlideUtils;
import com.selvolio.chainup.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountBalanceAdapter extends BaseQuickAdapter<AccountFundCoinMapBean, BaseViewHolder> implements Filterable {
    public static final String TAG = "AccountBalanceAdapter";

    /**
     * Starts as the same list reference passed to the base adapter; filtering later replaces it
     * with the filter result.
     */
    private List<AccountFundCoinMapBean> list = new ArrayList<>();

    private MyFilter filter = null;
    private FilterListener listener = null;
    private OnViewClickListener clickListener;




    public AccountBalanceAdapter(@Nullable List<AccountFundCoinMapBean> data) {
        super(R.layout.item_account_balance, data);
        this.list = data;
    }

    public void setClickListener(OnViewClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, AccountFundCoinMapBean item) {
        FundCoinInfoBean fundCoinMapBean = item.getFundCoinMapBean();

        helper.setText(R.id.tv_normal_balance, fundCoinMapBean.getNormalBalance());
        helper.setText(R.id.tv_lock_balance, fundCoinMapBean.getLockBalance());

        helper.setText(R.id.tv_coin_name, fundCoinMapBean.getCoinName());

        GlideUtils.loadCoinIcon(mContext, fundCoinMapBean.getCoinName(), helper.getView(R.id.iv_coin));

        //充值
        helper.getView(R.id.tv_recharge).setOnClickListener(v -> {

            if(clickListener != null){
                // All three buttons report 0 as the first argument, so the listener cannot tell
                // the buttons apart by it.
                clickListener.onItemClick(0,helper.getLayoutPosition());
            }
            int isDeposit = fundCoinMapBean.getDepositOpen();
            // Only the value 1 means deposits are open; any other value shows the unsupported
            // toast.
            if(isDeposit == 1){
                Intent intent = new Intent(mContext, NewReChargeActivity.class);
                intent.putExtra("coinName",fundCoinMapBean.getCoinName());
                mContext.startActivity(intent);
            }else {
                ToastUtils.showToast(mContext.getString(R.string.warn_no_support_recharge));
            }

        });

        //提币
        helper.getView(R.id.tv_withdraw).setOnClickListener(v -> {

            if(clickListener != null){
                clickListener.onItemClick(0,helper.getLayoutPosition());
            }

            // The balance text must parse as a double, or valueOf throws; "0.00" parses to 0.0 and
            // shows the too-low toast.
            Double balance = Double.valueOf(fundCoinMapBean.getNormalBalance());
            if(balance==0){
                ToastUtils.showToast(mContext.getString(R.string.asset_withdraw_too_low));
            }else {
                int isWithdraw = fundCoinMapBean.getWithdrawOpen();
                if(isWithdraw == 1){
                    Intent intent = new Intent(mContext, WithdrawActivity.class);
                    // Passes the whole FundCoinInfoBean as the "bean" extra to the withdraw
                    // screen.
                    intent.putExtra("bean",item.getFundCoinMapBean());
                    mContext.startActivity(intent);
                }else {
                    ToastUtils.showToast(mContext.getString(R.string.warn_no_support_withdraw));
                }
            }



        });

        //交易
        String coinName = fundCoinMapBean.getCoinName();
        helper.getView(R.id.tv_trade).setOnClickListener(v -> {

            if(clickListener != null){
                clickListener.onItemClick(0,helper.getLayoutPosition());
            }

            String name = SymbolManager.Companion.getInstance().isExistMarket(fundCoinMapBean.getCoinName());
            Log.d(TAG, "=========name:" + name);

            // An empty or null market name means the coin has no trading pair.
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast(mContext.getString(R.string.warn_no_support_trade));
            } else {
                ((AHBottomNavigation) ((NewMainActivity) mContext).findViewById(R.id.bottom_navigation_bar_container)).setCurrentItem(1, true);
                SymbolManager.Companion.getInstance().saveTradeSymbol(name, TransactionFragment.TYPE_BUY);
            }

        });


    }

    @Override
    public Filter getFilter() {
        // Created lazily and kept, so it always filters the list held when getFilter was first
        // called.
        if (filter == null)
            filter = new MyFilter(list);
        return filter;
    }

    public interface FilterListener {
        void getFilterData(List<AccountFundCoinMapBean> list);
    }




    class MyFilter extends Filter {

        private List<AccountFundCoinMapBean> originalData = new ArrayList<>();

        public MyFilter(List<AccountFundCoinMapBean> data) {
            originalData = data;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty query restores the full original list.
            if (TextUtils.isEmpty(constraint)) {
                results.values = originalData;
                results.count = originalData.size();
            } else {
                List<AccountFundCoinMapBean> newData = new ArrayList<>();
                for (AccountFundCoinMapBean item : originalData) {
                    // The query is trimmed and lowercased; for example " btc" matches the key
                    // "BTC".
                    if (item.getKey().toLowerCase().contains(constraint.toString().trim().toLowerCase())){
                        newData.add(item);
                    }
                }
                results.values = newData;
                results.count = newData.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only this class's list field is replaced; originalData keeps the full list, so every
            // query searches all items.
            list = (List<AccountFundCoinMapBean>) results.values;
            if (listener != null)
                listener.getFilterData(list);
            Log.d(TAG, "publishResults===" + list.size());
            notifyDataSetChanged();
            notifyItemRangeChanged(0, list.size());
        }
    }


    public interface OnViewClickListener {
        void onItemClick(int click, int postion);
    }
}
