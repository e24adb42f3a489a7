/*
 * Lists the pairs of one market, or the favourites when the market name equals the favourites
 * title string, and marks the pair whose symbol equals curSymbol. Arguments are read in onCreate,
 * before the view is built. Tapping a row puts that CoinMapBean in the "symbol" extra with
 * RESULT_OK and finishes the host activity.
 */
package com.selvolio.chainup.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.ui.adapter.ChangeCoinMapAdapter
import kotlinx.android.synthetic.main.fragment_coin_map.*

/**
 * 一个市场（或自选）的币对列表，选中后把币对返回给 SelectCoinMapActivity
 */
class CoinMapFragment : BaseFragment() {

    val TAG = CoinMapFragment::class.java.simpleName
    private var marketName: String = ""
    private var curSymbol: String = ""

    override fun setLayoutId() = R.layout.fragment_coin_map

    companion object {
        @JvmStatic
        fun newInstance(market: String, curSymbol: String) =
                CoinMapFragment().apply {
                    arguments = Bundle().apply {
                        putString("market_name", market)
                        putString("cur_symbol", curSymbol)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument becomes an empty string; an empty curSymbol then selects no row.
            marketName = it.getString("market_name") ?: ""
            curSymbol = it.getString("cur_symbol") ?: ""
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Favourites are chosen by comparing with the localized title string. An unknown market
        // gives a null from getCoinMapByMarket, which becomes an empty list and the empty view.
        val list = if (marketName == getString(R.string.title_favorite)) ArrayList(SymbolManager.getInstance().likes)
        else SymbolManager.getInstance().getCoinMapByMarket(marketName) ?: ArrayList()
        // Only an exact symbol match is selected; every other row has isSelected cleared, so no
        // earlier selection survives.
        list.forEach { it.isSelected = it.symbol == curSymbol }
        val adapter = ChangeCoinMapAdapter(list)
        rv_coin_map.layoutManager = LinearLayoutManager(context)
        adapter.bindToRecyclerView(rv_coin_map)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        adapter.setOnItemClickListener { _, _, position ->
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("symbol", list[position]))
            activity?.finish()
        }
    }
}
