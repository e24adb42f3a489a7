/*
 * Shows the past orders for one trading symbol and lets the user switch to another symbol.
 * onCreate looks up the symbol's CoinMapBean through SymbolManager, fills the header from its name
 * and icon, then wires the picker, starts the history request and shows the list. Each successful
 * response replaces orderList, and initView then builds a new HistoryAdapter over it. A symbol
 * chosen in SelectCoinMapActivity comes back through onActivityResult, which updates the header
 * and requests the history again.
 */
package com.selvolio.chainup.ui.newi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log

import com.selvolio.chainup.R
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.bean.trade.EntrustBean
import com.selvolio.chainup.bean.trade.Order
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.HistoryAdapter
import com.selvolio.chainup.ui.newi.main1.SelectCoinMapActivity
import com.selvolio.chainup.util.GlideUtils
import com.selvolio.chainup.util.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_history.*

class OrderHistoryActivity : NewBaseActivity() {
    val TAG = OrderHistoryActivity::class.java.simpleName
    lateinit var selectedSymbol: String
    lateinit var context: Context
    var orderList: ArrayList<Order> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        context = this
        // The launching Intent must carry a "symbol" extra, since selectedSymbol is a non-null
        // String.
        selectedSymbol = intent.getStringExtra("symbol")
        // A symbol unknown to SymbolManager throws here, so coinMapBean below is never null.
        val coinMapBean = SymbolManager.getInstance().getCoinMapBySymbol(selectedSymbol)
                ?: throw NullPointerException()
        coinMapBean?.let {
            // names without a "/" leave the rest of the setup undone
            if (!it.name.contains("/")) return
            // A name such as "BTC/USDT" splits into ["BTC", "USDT"], so the header shows "BTC" and
            // "/USDT"; any further "/" parts are not shown.
            val coinName = it.name.split("/")
            tv_coin_name_selected.text = coinName[0]
            tv_coin_market_selected.text = "/" + coinName[1]
            GlideUtils.loadCoinIcon(context,coinName[0],iv_coin)
        }
        initClickListener()
        // The request is asynchronous, so initView below first shows the empty list with its empty
        // view, and the response rebuilds it later.
        getHistoryEntrust()
        initView()
    }

    fun initClickListener() {
        rl_select_coin.setOnClickListener {
            startActivityForResult(Intent(context, SelectCoinMapActivity::class.java).putExtra("curSymbol", selectedSymbol),
                    SelectCoinMapActivity.CODE_CHOOSE_SYMBOL)
        }
    }

    // Each call creates a new adapter over whatever list orderList refers to at that moment,
    // replacing the one already on rv_history.
    fun initView() {
        val mAdapter = HistoryAdapter(orderList)
        rv_history.layoutManager = LinearLayoutManager(context)
        rv_history.adapter = mAdapter
        mAdapter.bindToRecyclerView(rv_history)
        //设置empty view 布局
        mAdapter.setEmptyView(R.layout.ly_empty_withdraw_address)
    }

    private fun getHistoryEntrust() {
        HttpClient.instance.getHistoryEntrust(selectedSymbol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<EntrustBean>() {
                    override fun onHandleSuccess(t: EntrustBean?) {
                        Log.d(TAG, "======获取历史订单：=====" + t)
                        // orderList is given a new list rather than filled in place, so the
                        // adapter already shown still holds the old list; initView is called again
                        // to show the new one.
                        orderList = ArrayList(t?.orderList)
                        initView()
                    }

                    // On failure the previously shown orders stay on screen and the server message
                    // is shown as a toast.
                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        ToastUtils.showToast(msg)
                        Log.d(TAG, "======error:==" + code + ":msg+" + msg)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SelectCoinMapActivity.CODE_CHOOSE_SYMBOL && resultCode == Activity.RESULT_OK) {
            // The picker returns its choice as a serializable CoinMapBean under "symbol"; with no
            // data the method returns.
            val selectedCoinMap = data?.getSerializableExtra("symbol") as CoinMapBean ?: return
            // The symbol is stored before the name check, so a name without "/" keeps the new
            // symbol but returns before the header is updated and before the reload.
            this.selectedSymbol = selectedCoinMap.symbol
            selectedCoinMap?.run {
                if (!selectedCoinMap.name.contains("/")) return
                val coinName = selectedCoinMap.name.split("/")
                tv_coin_name_selected.text = coinName[0]
                tv_coin_market_selected.text = "/" + coinName[1]
                GlideUtils.loadCoinIcon(context,coinName[0],iv_coin)
            }
            Log.d(TAG, "=====return symbole:====" + selectedCoinMap.toString())
            // Reloads the history for the newly chosen symbol.
            getHistoryEntrust()
        }
    }

}
