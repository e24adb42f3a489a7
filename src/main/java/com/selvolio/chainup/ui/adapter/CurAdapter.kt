/*
 * Shows the user's current orders as list rows and lets each row cancel its order on the server.
 * convert fills a row from one Order and wires the status label's click to deleteOrder. After a
 * successful cancel, deleteOrder edits the adapter's own data list and refreshes the rows, so the
 * list on screen and the adapter's data stay the same list.
 */
package com.selvolio.chainup.ui.adapter

import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.trade.Order
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CurAdapter(data: MutableList<Order>?) : BaseQuickAdapter<Order, BaseViewHolder>(R.layout.item_cur_entrust, data) {

    override fun convert(helper: BaseViewHolder?, item: Order?) {
        if(item == null) {
            return
        }
        Log.d(TAG, "==========")

        // The side must equal "BUY" exactly. Any other value, including null or "buy", shows as a
        // sell in red.
        if(item.side == "BUY") {
            helper!!.itemView.findViewById<TextView>(R.id.tv_side)?.text = mContext.getString(R.string.tab_buy)
            helper.itemView.findViewById<TextView>(R.id.tv_side)?.setTextColor(ContextCompat.getColor(mContext!!, R.color.green))
        } else {
            helper!!.itemView.findViewById<TextView>(R.id.tv_side)?.text = mContext.getString(R.string.tab_sell)
            helper.itemView.findViewById<TextView>(R.id.tv_side)?.setTextColor(ContextCompat.getColor(mContext!!, R.color.red))
        }
        helper.itemView.findViewById<TextView>(R.id.tv_date)?.text = item.createdAt
        // The status cell always shows this fixed label, whatever item.status holds, and it serves
        // as the cancel button.
        helper.itemView.findViewById<TextView>(R.id.tv_status)?.text = "撤销"
        helper.itemView.findViewById<TextView>(R.id.tv_status)?.setOnClickListener {
            // An order with status 2 gets no request when tapped. Every other status value sends a
            // cancel.
            if (item.status != 2) {
                // The market symbol is base plus quote, lowercased: baseCoin "BTC" and countCoin
                // "USDT" give "btcusdt".
                deleteOrder(item.id.toString(), (item.baseCoin+item.countCoin).toLowerCase())
            }
        }
        helper.itemView.findViewById<TextView>(R.id.tv_price)?.text = item.price
        // The unit in brackets comes from the order itself. With countCoin "USDT" the price title
        // reads the price string followed by "(USDT)".
        helper.itemView.findViewById<TextView>(R.id.tv_price_name)?.text = mContext.getString(R.string.price) + "(" + item.countCoin + ")"
        // Quantity and filled amount are both counted in the base coin. A "BTCUSDT" order shows
        // "(BTC)" on both titles.
        helper.itemView.findViewById<TextView>(R.id.tv_volume_title)?.text = mContext.getString(R.string.quantity) + "(" + item.baseCoin + ")"
        helper.itemView.findViewById<TextView>(R.id.tv_volume)?.text = item.volume
        helper.itemView.findViewById<TextView>(R.id.tv_deal_title)?.text = mContext.getString(R.string.real_deal) + "(" + item.baseCoin + ")"
        helper.itemView.findViewById<TextView>(R.id.tv_deal)?.text = item.dealVolume
    }

    /**
     * The request runs on the io scheduler and its result comes back on the main thread. The row
     * list can therefore be changed safely in the callbacks. order_id must match a row's
     * id.toString() for that row to be found again later.
     */
    fun deleteOrder(order_id: String, symbol: String) {
        HttpClient.getInstance()
                .cancelOrder(order_id, symbol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(any: Any?) {
                        // On success the order's row, wherever it is now, is removed locally. The
                        // list is not fetched again.
                        val position = data.indexOfFirst { it.id.toString() == order_id }
                        // If no row still has this id, nothing is removed, but the full refresh
                        // and the success toast still happen.
                        if (position >= 0) {
                            data.removeAt(position)
                            notifyItemRemoved(position)
                        }
                        notifyDataSetChanged()
                        ToastUtils.showToast(mContext.getString(R.string.withdraw_order_success))
                    }

                    // The base handler runs first, then the server's message is shown. The row
                    // stays in the list.
                    override fun onHandleError(msg: String?) {
                        super.onHandleError(msg)
                        ToastUtils.showToast(msg)
                    }
                })
    }


}
