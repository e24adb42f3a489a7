/*
 * Lets the user pick a coin and returns its name under SELECTED_COIN with RESULT_OK. Callers start
 * it through enter4Result, passing the current coin and whether to offer an all-coins row. The
 * rows come from the keys of the account balance's coin map, sorted, with the current coin marked.
 * Text typed into et_search goes to the adapter's filter.
 */
package com.selvolio.chainup.ui.newi.main1

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.coin.CoinBean
import com.selvolio.chainup.bean.fund.AccountInfo
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.SelectCoinAdapter
import com.selvolio.chainup.ui.newi.NewBaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coin.*

/**
 * 选择币种：返回 "selected_coin"；showAll 为 true 时第一项是全部币种（返回 ""）
 */
class CoinActivity : NewBaseActivity() {

    companion object {
        /**
         * This is the request code that the caller's onActivityResult should match.
         */
        const val CODE_SELECT_COIN = 2018
        const val SELECTED_COIN = "selected_coin"

        fun enter4Result(context: Context, coin: String, showAll: Boolean) {
            val intent = Intent(context, CoinActivity::class.java)
            intent.putExtra("coin", coin)
            // The context must be an Activity; any other context fails the cast below.
            intent.putExtra("show_all", showAll)
            (context as Activity).startActivityForResult(intent, CODE_SELECT_COIN)
        }
    }

    var list = ArrayList<CoinBean>()
    lateinit var adapter: SelectCoinAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin)
        v_title.setTitle(getString(R.string.title_select_coin))

        adapter = SelectCoinAdapter(list)
        rv_coin.layoutManager = LinearLayoutManager(this)
        adapter.bindToRecyclerView(rv_coin)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        // Any list that the adapter passes to this listener becomes its displayed data.
        adapter.setListener { adapter.setNewData(it) }
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // The coin is read from adapter.data rather than from list, so the position
                // matches the rows on screen even when they are filtered.
                val coin = adapter.data[position] as CoinBean
                // The all-coins row is recognised by its display text and returns "". For example,
                // picking the all-coins row returns "", and picking "BTC" returns "BTC".
                val name = if (coin.name == getString(R.string.all_coins)) "" else coin.name
                setResult(Activity.RESULT_OK, Intent().putExtra(SELECTED_COIN, name))
                finish()
            }
        })
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each edit filters again with the whole current text.
                adapter.filter.filter(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        getCoins()
    }

    private fun getCoins() {
        // A missing coin extra counts as "", meaning no current coin.
        val curCoin = intent.getStringExtra("coin") ?: ""
        HttpClient.instance.accountBalance()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<AccountInfo>() {
                    override fun onHandleSuccess(t: AccountInfo?) {
                        if (t == null) return
                        // The all-coins row goes first and is checked only when no current coin
                        // was passed in.
                        if (intent.getBooleanExtra("show_all", false)) {
                            list.add(CoinBean(getString(R.string.all_coins), curCoin.isEmpty()))
                        }
                        // Keys are sorted in natural String order, which is case-sensitive.
                        // Selection ignores case, so a current coin of "btc" marks the key "BTC".
                        t.allCoinMap.keys.sorted().forEach {
                            list.add(CoinBean(it, it.equals(curCoin, true)))
                        }
                        // The rows are added to list before this call, and a null response returns
                        // before anything is added.
                        adapter.setNewData(list)
                    }

                    override fun onHandleError(e: String?) {
                        // A null error message shows an empty toast.
                        showToast(e ?: "")
                    }
                })
    }
}
