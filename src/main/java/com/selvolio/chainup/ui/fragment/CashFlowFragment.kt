/*
 * Shows one category of cash-flow records, fetched from HttpClient.cashFlow with the "type"
 * argument and an optional coin filter. The request runs on the io scheduler, and the result is
 * delivered on the main thread, where it replaces the adapter data. The subscription is bound to
 * the fragment lifecycle. A coin returned from CoinActivity through onActivityResult is stored and
 * triggers a new fetch.
 */
package com.selvolio.chainup.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.bean.fund.CashFlowBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.CashFlowAdapter
import com.selvolio.chainup.ui.newi.main1.CoinActivity
import com.selvolio.chainup.util.ToastUtils
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_cash_flow.*

/**
 * 资金流水的一类：0 充值，1 提币，2 其他；可按币种过滤
 */
class CashFlowFragment : BaseFragment() {

    companion object {
        /**
         * type is read back from these arguments in onViewCreated; a fragment made without them
         * falls back to type 0.
         */
        fun newInstance(title: String, type: Int): Fragment {
            val fragment = CashFlowFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    var type = 0
    var coin = ""
    var list = ArrayList<CashFlowBean.Finance>()
    lateinit var adapter: CashFlowAdapter

    override fun setLayoutId(): Int {
        return R.layout.fragment_cash_flow
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        type = arguments?.getInt("type") ?: 0
        adapter = CashFlowAdapter(list)
        // The adapter gets the category before the first fetch, so rows are bound with the right
        // type from the start.
        adapter.index = type
        rv_cash_flow.layoutManager = LinearLayoutManager(context)
        adapter.bindToRecyclerView(rv_cash_flow)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        getCashFlow()
    }

    private fun getCashFlow() {
        HttpClient.instance.cashFlow(type, coin)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<CashFlowBean>() {
                    override fun onHandleSuccess(t: CashFlowBean?) {
                        // A null response or a null list becomes an empty list, which shows the
                        // empty view.
                        adapter.setNewData(t?.financeList ?: ArrayList())
                    }

                    override fun onHandleError(e: String?) {
                        ToastUtils.showToast(e)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 按选择的币种过滤
        if (requestCode == CoinActivity.CODE_SELECT_COIN && resultCode == Activity.RESULT_OK) {
            // A missing extra resets coin to an empty string.
            coin = data?.getStringExtra(CoinActivity.SELECTED_COIN) ?: ""
            // The result can come back before the view is recreated. In that case coin is only
            // stored, and the fetch in onViewCreated uses it.
            if (view != null) getCashFlow()
        }
    }
}
