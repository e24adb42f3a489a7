/*
 * Shows trading pairs as rows with a coin icon, the base and quote names, and an add/cancel button
 * that moves the pair in or out of the favourites list held by SymbolManager. Each tap reads the
 * bean's add flag at click time, flips it, restyles the button in place and saves the whole likes
 * list. A filter built on first use narrows the pairs by symbol text and hands the result to the
 * FilterListener, which is how a screen receives the filtered list. setSearch hides the button for
 * search screens and takes effect on the next bind.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Filterable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.coin.CoinMapBean;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.util.GlideUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 币币行情列表页
 */
public class CoinMapAdapter extends BaseQuickAdapter<CoinMapBean, BaseViewHolder> implements Filterable {
    public static final String TAG = "CoinMapAdapter";
    /**
     * Read in convert on every bind, so rows already on screen only change after the list is
     * refreshed.
     */
    boolean isSearch;//是否是搜索

    public CoinMapAdapter(@Nullable List<CoinMapBean> data) {
        super(R.layout.item_coin_map, data);
        // Field initializers run after super() and before this line, so the ArrayList default on
        // list is replaced by data here; a null data leaves list null.
        this.list = data;
    }

    //数据
    private List<CoinMapBean> list = new ArrayList<>();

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


    //获取过滤
    @Override
    public android.widget.Filter getFilter() {
        if (filter == null) {
            // Built once from whatever list holds on the first call; publishResults later
            // reassigns list but not this filter's copy of the reference, so every search runs
            // against that first list rather than the last result.
            filter = new MyFilter(list);
        }
        return filter;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }

    @Override
    protected void convert(BaseViewHolder helper, CoinMapBean item) {

        if (item == null)
            return;
        // The name must hold a '/': "ETH/BTC" gives split[0] "ETH" for the coin text and icon and
        // "/BTC" for the market text; a name without one makes split[1] throw.
        String[] split = item.getName().split("/");
        helper.setText(R.id.tv_coin, split[0]);
        helper.setText(R.id.tv_market, "/" +split[1]);
        //填充数据
        GlideUtils.loadCoinIcon(mContext, split[0], helper.getView(R.id.iv_coin));

        // Both branches are needed because row views are recycled and may still carry the other
        // visibility.
        if (isSearch) {
            helper.getView(R.id.tv_add_coin).setVisibility(View.GONE);
        } else {
            helper.getView(R.id.tv_add_coin).setVisibility(View.VISIBLE);
        }

        // Styles the button from the stored flag: a pair already in favourites shows gray cancel
        // text with no background or icon, others show the main-colour add label with its blue
        // plus icon.
        if (item.isAdd()) {
            helper.setText(R.id.tv_add_coin, mContext.getString(R.string.cancel_add));
            ((TextView) helper.getView(R.id.tv_add_coin)).setTextColor(ContextCompat.getColor(mContext, R.color.gray));
            helper.getView(R.id.tv_add_coin).setBackgroundResource(R.color.transparent);
            ((TextView) helper.getView(R.id.tv_add_coin)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            helper.setText(R.id.tv_add_coin, mContext.getString(R.string.add));
            ((TextView) helper.getView(R.id.tv_add_coin)).setTextColor(ContextCompat.getColor(mContext, R.color.main_color));
            helper.getView(R.id.tv_add_coin).setBackgroundResource(R.drawable.bg_add_coin);
            ((TextView) helper.getView(R.id.tv_add_coin)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_add_blue, 0, 0, 0);
        }

        // The listener is replaced on every bind and closes over this row's item; the flag is
        // checked when tapped, so repeated taps alternate between removing and adding.
        helper.getView(R.id.tv_add_coin).setOnClickListener(v -> {
            Log.d(TAG, "=======pos:===" + helper.getLayoutPosition() + ":" + item.isAdd());
            if (item.isAdd()) {
                helper.setText(R.id.tv_add_coin, mContext.getString(R.string.add));
                ((TextView) helper.getView(R.id.tv_add_coin)).setTextColor(ContextCompat.getColor(mContext, R.color.main_color));
                helper.getView(R.id.tv_add_coin).setBackgroundResource(R.drawable.bg_add_coin);
                ((TextView) helper.getView(R.id.tv_add_coin)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_add_blue, 0, 0, 0);
                // Removal uses the list's equals check on CoinMapBean, and the flag is cleared
                // before saving so the bean in memory matches the saved list.
                List<CoinMapBean> likes = SymbolManager.Companion.getInstance().getLikes();
                item.setAdd(false);
                likes.remove(item);
                SymbolManager.Companion.getInstance().saveLikes(likes);
                Log.d(TAG, "=====删除======" + likes.size());

            } else {
                helper.setText(R.id.tv_add_coin, mContext.getString(R.string.cancel_add));
                ((TextView) helper.getView(R.id.tv_add_coin)).setTextColor(ContextCompat.getColor(mContext, R.color.gray));
                helper.getView(R.id.tv_add_coin).setBackgroundResource(R.color.transparent);
                ((TextView) helper.getView(R.id.tv_add_coin)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The flag is set before adding, so the bean stored in the likes list carries
                // isAdd true when saveLikes persists it.
                item.setAdd(true);
                List<CoinMapBean> likes = SymbolManager.Companion.getInstance().getLikes();
                likes.add(item);
                SymbolManager.Companion.getInstance().saveLikes(likes);
                Log.d(TAG, "=====添加======" + likes.size());
            }
        });

    }

    /**
     * Called from publishResults with the filtered list, or with the full source list when the
     * query is empty.
     */
    public interface FilterListener {
        void getFilterData(List<CoinMapBean> list);
    }

    class MyFilter extends android.widget.Filter {
        private List<CoinMapBean> originalData = new ArrayList<>();

        public MyFilter(List<CoinMapBean> originalData) {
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
                List<CoinMapBean> filterData = new ArrayList<>();
                for (CoinMapBean data : originalData) {
                    // Case-insensitive substring test on getSymbol, not on the display name, with
                    // the query trimmed: " Btc " matches any symbol containing "btc" in any case.
                    if (data.getSymbol().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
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
            // Replaces list with the result; the rows the base adapter draws come from its own
            // data, so the notify calls re-bind those rows while the listener is what receives the
            // new list.
            list = (List<CoinMapBean>) results.values;
            if (listener != null) {
                listener.getFilterData(list);
            }
            Log.d(TAG, "publishResults===" + list.size());
            notifyDataSetChanged();
            notifyItemRangeChanged(0, list.size());
        }
    }
}
