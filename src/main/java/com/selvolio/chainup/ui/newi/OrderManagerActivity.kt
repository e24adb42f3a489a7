/*
 * Shows the orders that getNewEntrust returns for one trading symbol, with a header, a symbol
 * picker and a title button that opens OrderHistoryActivity for the same symbol. The symbol comes
 * from the Intent, or else from the first entry of SymbolManager's market map. onCreate resolves
 * it to a CoinMapBean, fills the header, fetches the orders and shows the list. Each successful
 * response replaces list, and initView then builds a new CurAdapter over it. A symbol chosen in
 * SelectCoinMapActivity replaces selectedCoinMap and selectedSymbol and triggers a new fetch.
 */
package com.selvolio.chainup.ui.newi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.ImageView

import com.selvolio.chainup.R
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.bean.trade.EntrustBean
import com.selvolio.chainup.bean.trade.Order
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.CurAdapter
import com.selvolio.chainup.ui.newi.main1.SelectCoinMapActivity
import com.selvolio.chainup.util.GlideUtils
import com.selvolio.chainup.util.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order_manager.*

class OrderManagerActivity : NewBaseActivity() {
    var TAG = OrderManagerActivity::class.java.simpleName
    // Starts empty; the 10 is only the initial capacity.
    var list: ArrayList<Order> = ArrayList(10)
    lateinit var selectedSymbol: String
    // Kept in step with selectedSymbol; both are replaced together when the picker returns.
    lateinit var selectedCoinMap: CoinMapBean
    lateinit var context: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_order_manager)
        // Wiring the listeners before selectedSymbol is set works because the click lambdas read
        // selectedSymbol only when clicked.
        initClickListener()
        // Takes the first entry of market, then the first entry of that entry's value, and uses
        // its symbol; a null anywhere on the way gives null.
        val defaultSymbol = SymbolManager.getInstance().market?.firstEntry()?.value?.firstEntry()?.value?.symbol
        // Prefers the Intent's "symbol", then the default above; if both are null, onCreate
        // throws.
        selectedSymbol = intent.getStringExtra("symbol") ?: defaultSymbol ?: throw NullPointerException()
        // An unknown symbol throws, so the block below always runs on a non-null map.
        selectedCoinMap = SymbolManager.getInstance().getCoinMapBySymbol(selectedSymbol) ?: throw NullPointerException()
        selectedCoinMap?.run {
            // names without a "/" leave the rest of the setup undone
            if (!selectedCoinMap.name.contains("/")) return
            val coinName = selectedCoinMap.name.split("/")
            tv_coin_name_selected.text = coinName[0]
            tv_coin_market_selected.text = "/" + coinName[1]
            GlideUtils.loadCoinIcon(context,coinName[0],iv_coin)
        }
        getCurrentEntrust()
        initView()
    }

    // Called at start and after every successful fetch, each time with a fresh adapter over the
    // current list.
    fun initView() {
        val mAdapter = CurAdapter(list)
        rv_cur_entrust.layoutManager = LinearLayoutManager(context)
        mAdapter.bindToRecyclerView(rv_cur_entrust)
        //设置empty view 布局
        mAdapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        rv_cur_entrust.adapter = mAdapter
    }

    private fun initClickListener() {
        // The right-hand icon of the title view opens the history screen for the symbol selected
        // at click time.
        v_title.findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            startActivity(Intent(this@OrderManagerActivity, OrderHistoryActivity::class.java)
                    .putExtra("symbol", selectedSymbol))
        }
        rl_select_coin.setOnClickListener {
            startActivityForResult(Intent(context, SelectCoinMapActivity::class.java).putExtra("curSymbol", selectedSymbol),
                    SelectCoinMapActivity.CODE_CHOOSE_SYMBOL)
        }
    }

    private fun getCurrentEntrust() {
        HttpClient.instance.getNewEntrust(selectedSymbol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<EntrustBean>() {
                    override fun onHandleSuccess(t: EntrustBean?) {
                        // list is given a new list rather than updated, so initView must run again
                        // to show the new orders.
                        list = ArrayList(t?.orderList)
                        initView()
                    }

                    // A failed fetch keeps the orders already shown and shows the server message
                    // as a toast.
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
            // A missing result Intent makes the method return without changes.
            selectedCoinMap = data?.getSerializableExtra("symbol") as CoinMapBean ?: return
            selectedSymbol = selectedCoinMap.symbol
            selectedCoinMap?.run {
                // Here selectedCoinMap and selectedSymbol are already replaced, so a name without
                // "/" keeps the new symbol but skips the header update and the fetch.
                if (!selectedCoinMap.name.contains("/")) return
                val coinName = selectedCoinMap.name.split("/")
                tv_coin_name_selected.text = coinName[0]
                tv_coin_market_selected.text = "/" + coinName[1]
                GlideUtils.loadCoinIcon(context,coinName[0],iv_coin)
            }
            Log.d(TAG, "=====return symbole:====" + selectedCoinMap.toString())
            // Fetches the orders for the newly chosen symbol.
            getCurrentEntrust()
        }
    }

}
