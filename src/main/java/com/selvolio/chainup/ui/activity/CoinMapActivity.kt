/*
 * Lists every trading pair from SymbolManager's market map, marks the ones already in the
 * favourites, and narrows the list as the user types. The "type" extra chooses the mode.
 * "search_coin_map" makes a tap open the pair's detail screen. Any other value sets the favourites
 * title and adds no item-click handler here. The adapter's filter hands its result back through
 * setListener, which replaces the shown data.
 */
package com.selvolio.chainup.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import com.chad.library.adapter.base.BaseQuickAdapter
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.ui.adapter.CoinMapAdapter
import kotlinx.android.synthetic.main.activity_coin_map.*

/**
 * 币对搜索 / 添加自选
 */
class CoinMapActivity : BaseActivity() {

    val TAG = CoinMapActivity::class.java.simpleName
    lateinit var adapter: CoinMapAdapter

    companion object {
        /**
         * type must be exactly "search_coin_map" for search mode; every other string, or a missing
         * extra, gives the favourites mode.
         */
        fun enter2(context: Context, type: String) {
            context.startActivity(Intent(context, CoinMapActivity::class.java).putExtra("type", type))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin_map)
        val isSearch = intent.getStringExtra("type") == "search_coin_map"
        if (!isSearch) v_title.setTitle(getString(R.string.title_favorite))
        val likes = SymbolManager.getInstance().likes
        val list = ArrayList<CoinMapBean>()
        // market is a map of maps, and the inner values are flattened into one list; a null market
        // leaves the list empty, so the empty view shows.
        SymbolManager.getInstance().market?.values?.forEach { list.addAll(it.values) }
        // The match uses likes.contains, so CoinMapBean equality decides which rows are marked as
        // added.
        list.forEach { it.isAdd = likes.contains(it) }
        adapter = CoinMapAdapter(list)
        adapter.setSearch(isSearch)
        rv_coin_map.layoutManager = LinearLayoutManager(this)
        adapter.bindToRecyclerView(rv_coin_map)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        // The filter result arrives here and replaces the adapter data, so clearing the search box
        // restores whatever the filter yields for empty text.
        adapter.setListener { adapter.setNewData(it) }
        if (isSearch) {
            // 搜索结果点击进入币对详情
            adapter.setOnItemClickListener { quickAdapter, _, position ->
                val bean = quickAdapter.data[position] as CoinMapBean
                startActivity(Intent(this, QuotesDetailActivity::class.java)
                        .putExtra("symbol", bean.symbol).putExtra("name", bean.name))
            }
        }
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                adapter.filter.filter(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
