/*
 * Shows one trade order's details: onCreate reads the Order handed over by enter2, fills the
 * header views from it, then asks the server for that order's trades by id and symbol and lists
 * them in a RecyclerView. order, orderId and symbol must be set before the header is filled or the
 * request is sent. The list is built twice: once straight away with the empty tradeLis so the
 * empty view shows, and again in the success callback with the fetched trades.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.widget.TextView

import com.fengniao.news.util.DateUtils
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.trade.Order
import com.selvolio.chainup.bean.trade.OrderDetailBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.DealDetailsAdapter
import com.selvolio.chainup.util.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_deal_destails.*

class OrderDetailsActivity : NewBaseActivity() {

    val TAG = OrderDetailsActivity::class.java.simpleName
    lateinit var context: Context
    lateinit var order: Order
    var orderId : Int =0
    lateinit var symbol: String
    var tradeLis: ArrayList<OrderDetailBean.Trade> = ArrayList()

    companion object {
        // onCreate reads the extra back with getSerializableExtra and casts it to Order, so a
        // missing extra or one of another type makes that cast throw.
        fun enter2(context: Context, order: Order) {
            val intent = Intent(context, OrderDetailsActivity::class.java)
            intent.putExtra(ORDER, order)
            context.startActivity(intent)
        }

        const val ORDER = "order"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this@OrderDetailsActivity
        setContentView(R.layout.activity_deal_destails)
        order = intent.getSerializableExtra(ORDER) as Order
        // The request symbol is both coin codes lowercased and joined, e.g. baseCoin "BTC" and
        // countCoin "USDT" give "btcusdt".
        symbol = order.baseCoin.toLowerCase() + order.countCoin.toLowerCase()
        orderId=order.id

        initHeader()
        // The request is asynchronous, so initView below runs first with the still-empty list and
        // the callback later rebuilds the list.
        getOrderDetailById()
        initView()
    }

    private fun initHeader() {
        // Any side other than "BUY", compared without case, is shown as sell in red.
        if (order.side.equals("BUY", ignoreCase = true)) {
            tv_side.text = getString(R.string.buy)
            tv_side.setTextColor(ContextCompat.getColor(context, R.color.green))
        } else {
            tv_side.text = getString(R.string.sell)
            tv_side.setTextColor(ContextCompat.getColor(context, R.color.red))
        }
        tv_coinMap.text = order.baseCoin + "/" + order.countCoin
        tv_date.text = DateUtils.longToString("yyyy-MM-dd HH:mm:ss", order.timeLong)
        tv_total_price.text = order.totalPrice
        tv_total_price_title.text = getString(R.string.gmv) + '(' + order.countCoin + ')'

        tv_volume.text = order.volume
        tv_volume_title.text = getString(R.string.trust_quantity) + '(' + order.baseCoin + ')'

        tv_price.text = order.price
        tv_price_title.text = getString(R.string.trust_price) + '(' + order.countCoin + ')'

        tv_fee.text = order.remainVolume
        tv_fee_title.text = getString(R.string.order_status_unfinished) + '(' + order.baseCoin + ')'
        tv_deal_volume.text = order.dealVolume
        tv_deal_volume_title.text = getString(R.string.real_deal) + '(' + order.baseCoin + ')'
        tv_avg_price.text = order.avgPrice
        tv_avg_price_title.text = getString(R.string.average_transaction_price) + '(' + order.countCoin + ')'
        tv_status.text = order.statusText
    }

    // Each call makes a new adapter over the current tradeLis; reassigning tradeLis does not
    // update an earlier adapter, which is why the success callback calls this again.
    fun initView() {
        val adapter = DealDetailsAdapter(tradeLis)
        rv_deal.layoutManager = LinearLayoutManager(context)
        adapter.bindToRecyclerView(rv_deal)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        rv_deal.adapter = adapter
    }

    /**
     * 获取订单详情
     */
    private fun getOrderDetailById() {
        HttpClient.instance.getDealByOrderId(orderId.toString(), symbol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<OrderDetailBean>() {
                    override fun onHandleSuccess(t: OrderDetailBean?) {
                        // A null response or null tradeList becomes an empty list, so the empty
                        // view is shown.
                        tradeLis = ArrayList(t?.tradeList ?: emptyList())
                        initView()
                    }

                    // On error the toast and log are the only reaction; the list keeps whatever it
                    // showed before.
                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        ToastUtils.showToast(msg)
                        Log.d(TAG, "======error:==" + code + ":msg+" + msg)
                    }
                })
    }
}
