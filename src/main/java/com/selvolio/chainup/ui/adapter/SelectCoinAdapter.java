/*
 * Shows coins to pick from, each row with an icon, its name and a tick whose visibility follows
 * the bean's selected flag. The filter narrows coins by name and passes the matches to the
 * FilterListener. Selection state is read from the beans, so changing it means updating isSelected
 * and refreshing the rows.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Filterable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.coin.CoinBean;
import com.selvolio.chainup.util.GlideUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 币选择列表页
 */
public class SelectCoinAdapter extends BaseQuickAdapter<CoinBean, BaseViewHolder> implements Filterable {

    public SelectCoinAdapter(@Nullable List<CoinBean> data) {
        super(R.layout.item_select_coin, data);
        // Runs after the field initializer below, so list points at data rather than at a fresh
        // ArrayList; the filter built later searches this list.
        this.list = data;
    }

    //数据
    private List<CoinBean> list = new ArrayList<>();

    /**
     * 设置过滤后的数据
     *
     * @param filterListener 过滤接口
     */
    public void setListener(FilterListener filterListener) {
        listener = filterListener;
    }

    //过滤
    private MyFilter filter = null;
    private FilterListener listener = null;

    @Override
    protected void convert(BaseViewHolder helper, CoinBean item) {

        if (item == null)
            return;
        //填充数据
        GlideUtils.loadCoinIcon(mContext, item.getName(), helper.getView(R.id.iv_coin));

        helper.setText(R.id.tv_coin, item.getName());
        // Set on every bind so a recycled row never keeps the tick of a coin bound there before.
        helper.setVisible(R.id.iv_selected,item.isSelected());

    }

    //获取过滤
    @Override
    public android.widget.Filter getFilter() {
        if (filter == null) {
            // Created on the first call from the list at that time; reassigning list in
            // publishResults leaves it untouched, so each query searches the full original coins.
            filter = new MyFilter(list);
        }
        return filter;
    }

    public interface FilterListener {
        void getFilterData(List<CoinBean> list);
    }

    class MyFilter extends android.widget.Filter {
        private List<CoinBean> originalData = new ArrayList<>();

        public MyFilter(List<CoinBean> originalData) {
            this.originalData = originalData;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            //没有过滤的内容，则使用源数据
            if (TextUtils.isEmpty(constraint)) {
                result.values = originalData;
                result.count = originalData.size();
            } else {
                List<CoinBean> filterData = new ArrayList<>();
                for (CoinBean data : originalData) {
                    // Case-insensitive substring match on the name with the query trimmed: "bt "
                    // matches both "BTC" and "wbtc".
                    if (data.getName().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
                        filterData.add(data);
                    }
                }
                result.values = filterData;
                result.count = filterData.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Stores the result and passes it to the listener; an empty query hands back the
            // source list itself, not a copy.
            list = (List<CoinBean>) results.values;
            if (listener != null) {
                listener.getFilterData(list);
            }
            Log.d(TAG, "publishResults===" + list.size());
            notifyDataSetChanged();
            notifyItemRangeChanged(0, list.size());
        }
    }
}
