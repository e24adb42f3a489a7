/*
 * Shows the logged-in user's fund account: the total balance, its converted value and a searchable
 * list of per-coin balances. getAccountBalance fetches the data off the main thread, stores it in
 * accountInfo on the main thread and calls initView, which rebuilds the adapter and moves the
 * search watcher onto it. hideLittleAssets switches between the full list and one without
 * zero-balance coins, and isLittleAssetsShow records which is showing. After each reload the
 * zero-balance filter is applied again if the switch is on.
 */
package com.selvolio.chainup.ui.newi.main1

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View

import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.bean.fund.AccountFundCoinMapBean
import com.selvolio.chainup.bean.fund.AccountInfo
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.AccountBalanceAdapter
import com.selvolio.chainup.ui.newi.CashFlowActivity
import com.selvolio.chainup.ui.newi.OrderManagerActivity
import com.selvolio.chainup.util.BigDecimalUtils
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_fund.*

class FundFragment : BaseFragment() {
    val TAG = FundFragment::class.java.simpleName
    // True while zero-balance coins are filtered out; only hideLittleAssets flips it, at its end.
    private var isLittleAssetsShow = false
    // Passed to Utils.isShowAssets before being flipped, so each tap hands over the opposite state
    // to the previous tap.
    private var isPwdShow = false
    // Set only in the balance request's success callback; initView and hideLittleAssets return
    // early until then.
    lateinit var accountInfo: AccountInfo
    private var searchWatcher: TextWatcher? = null

    companion object {
        const val RECHANGE = 0
        const val WITHDRAW = 1
        const val TRADE = 2
        @JvmStatic
        fun newInstance(): FundFragment {
            return FundFragment()
        }
    }
    // Starts empty, so the first adapter shows the empty view until initView replaces the adapter.
    var list=ArrayList<AccountFundCoinMapBean>()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = AccountBalanceAdapter(list)

        rv_fund.layoutManager = LinearLayoutManager(context)
        adapter.bindToRecyclerView(rv_fund)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        rv_fund.adapter = adapter
        initOnClickListener()
        //请求数据
        if (LoginManager.checkLogin(this, false))
            // Nothing is requested when checkLogin fails, so the list stays empty.
            getAccountBalance()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "============onResume=====")
        //请求数据
        if (LoginManager.checkLogin(this, false))
            // onResume repeats the request, so the balances reload each time the fragment comes
            // back to the foreground.
            getAccountBalance()
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_fund
    }

    private fun initOnClickListener() {
        //订单管理
        btn_order_manager.setOnClickListener {
            val intent = Intent(activity, OrderManagerActivity::class.java)
            startActivity(intent)
        }
        //资金流水
        btn_cash_flow.setOnClickListener {
            val intent = Intent(activity, CashFlowActivity::class.java)
            startActivity(intent)
        }
        //隐藏资产
        iv_hide_assets.setOnClickListener {
            // Both amount views get the same flag, so they are hidden and shown together.
            Utils.isShowAssets(isPwdShow, iv_hide_assets, tv_assets)
            Utils.isShowAssets(isPwdShow, iv_hide_assets, tv_assets_rmb)
            isPwdShow = !isPwdShow
        }
        //隐藏小额资产
        iv_hide_little_assets.setOnClickListener {
            hideLittleAssets()
        }
        //隐藏小额资产
        btn_hide_little_assets.setOnClickListener {
            hideLittleAssets()
        }
    }

    // If accountInfo is not loaded yet or its map is empty, this returns after the icon changes
    // but before the switch flips, so the next tap tries to filter again.
    private fun hideLittleAssets() {
        //过滤数据
        if (!isLittleAssetsShow) {
            iv_hide_little_assets.setImageResource(R.mipmap.ic_hide_pwd)
            //隐藏余额为0的资产
            if (!::accountInfo.isInitialized) return
            val beanMap = accountInfo.allCoinMap
            if (beanMap.isEmpty()) return
            val coins = beanMap.keys
            val utilsCoin = beanMap.values
            var list = ArrayList<AccountFundCoinMapBean>()
            coins.forEach {

                // The !! is safe only because each key comes from the same map.
                val  bean = AccountFundCoinMapBean(it, beanMap[it]!!)

                //过滤数据
                if (bean.fundCoinMapBean.totalBalance.toDouble()!=0.0)
                list.add(bean)
            }
            // This adapter gets no filter listener, and et_search keeps the watcher bound to the
            // adapter built in initView.
            val adapter = AccountBalanceAdapter(list)

            rv_fund.layoutManager = LinearLayoutManager(context)
            adapter.bindToRecyclerView(rv_fund)
            adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
            rv_fund.adapter = adapter
        } else {
            iv_hide_little_assets.setImageResource(R.mipmap.ic_show_pwd)

            // Restores the full list by rebuilding everything from the stored accountInfo.
            initView()
        }
        isLittleAssetsShow = !isLittleAssetsShow
    }

    // Fills the header, converted value and list, then rebinds search; the safe calls and the
    // rv_fund check cover a response that arrives after the view is gone.
    fun initView() {
        if (!::accountInfo.isInitialized)
            return
        Log.d(TAG, "==========view===${tv_all_assets_title==null}:info=${accountInfo.totalBalanceSymbol}")
        tv_all_assets_title?.text = "${getString(R.string.total_assets_valuation)}(${accountInfo.totalBalanceSymbol})"
        tv_assets?.text = accountInfo.totalBalance
        var rate=SymbolManager.instance.getRateByCoinName(accountInfo.totalBalanceSymbol)
        // Without a rate the converted value shows as zero rather than failing in the
        // multiplication.
        val showRate = if (TextUtils.isEmpty(rate)) "0.0" else rate
        Log.d(TAG,"=====rate:===========${showRate}")
        val precision = SymbolManager.instance.coinPrecision
        val coinLogo = SymbolManager.instance.coinLogo
        // For example, totalBalance "2.5" and rate "7" multiply to 17.5, which intercept limits to
        // precision decimal places before it is shown after "≈ " and coinLogo.
        val showPrice =
            BigDecimalUtils.intercept(
                BigDecimalUtils.mul(
                    accountInfo.totalBalance,
                    showRate
                ).toString(), precision.toInt()
            )
        tv_assets_rmb?.text = "≈ " + coinLogo + showPrice.toString()
        val beanMap = accountInfo.allCoinMap
        if (beanMap.isEmpty()) return
        val coins = beanMap.keys
        val utilsCoin = beanMap.values
        var list =  ArrayList<AccountFundCoinMapBean>()
        coins.forEach {

            val  bean = AccountFundCoinMapBean(it, beanMap[it]!!)
            list.add(bean)
        }
        if (rv_fund == null)
            return
        val adapter = AccountBalanceAdapter(list)

        rv_fund.layoutManager = LinearLayoutManager(context)
        adapter.bindToRecyclerView(rv_fund)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        rv_fund.adapter = adapter
        // Filter results are pushed back into this same adapter through setNewData.
        adapter.setListener(object : AccountBalanceAdapter.FilterListener {
            override fun getFilterData(list: List<AccountFundCoinMapBean>?) {
                adapter.setNewData(list)
            }
        })
        // The watcher of the list shown before goes, so only the new adapter is filtered.
        et_search.removeTextChangedListener(searchWatcher)
        searchWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d(TAG, "=========${adapter == null}${adapter.filter == null}")
                // The watcher filters the adapter it captured when it was created, which is why a
                // stale watcher must be removed.
                adapter?.filter?.filter(s)
            }

        }
        et_search.addTextChangedListener(searchWatcher)
    }

    private fun getAccountBalance() {
        HttpClient.instance.accountBalance()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<AccountInfo>() {
                override fun onHandleSuccess(t: AccountInfo?) {
                    // The !! throws if a success arrives with a null body; saveFundCoins runs
                    // before the fragment keeps the data.
                    SymbolManager.instance.saveFundCoins(t!!)
                    Log.d(TAG, "=====资金账户信息：=====${t.toString()}")
                    accountInfo = t
                    initView()
                    // Small assets stay hidden while the switch says so.
                    if (isLittleAssetsShow && rv_fund != null) {
                        isLittleAssetsShow = false
                        hideLittleAssets()
                    }
                }

                // On failure accountInfo and the shown list keep their previous values, and the
                // message is shown as a toast.
                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    ToastUtils.showToast(msg)
                    Log.d(TAG, "=======资金账户信息：=====${msg}")
                }
            })
    }
}
