/*
 * Lists notices in a RecyclerView. The adapter is built on list itself, so the request callback
 * refills that same list on the main thread and then notifies the adapter. Tapping a row opens
 * ItemDetailActivity with that notice's content and title.
 */
package com.selvolio.chainup.ui.newi

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.market.MarketImgBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_notice.*

/**
 * 公告列表，点击进入公告详情
 */
class NoticeActivity : NewBaseActivity() {

    val TAG = NoticeActivity::class.java.simpleName
    val list = ArrayList<MarketImgBean.Notice>()
    lateinit var adapter: NoticeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        // The adapter keeps this same list object as its data, so a change to list shows up after
        // a notify.
        adapter = NoticeAdapter(list)
        rv_notice.layoutManager = LinearLayoutManager(this)
        adapter.bindToRecyclerView(rv_notice)
        // The empty layout shows while list has no items, including before the response arrives.
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        // The position indexes list directly; this works because list is the adapter's data and
        // there are no header rows.
        adapter.setOnItemClickListener { _, _, position ->
            ItemDetailActivity.enter2(this, list[position].content, list[position].title, true)
        }
        HttpClient.instance.noticeList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<List<MarketImgBean.Notice>>() {
                    override fun onHandleSuccess(t: List<MarketImgBean.Notice>?) {
                        list.clear()
                        // On a null response the list has already been cleared, and the method
                        // returns before notifying.
                        list.addAll(t ?: return)
                        adapter.notifyDataSetChanged()
                    }
                })
    }

    // Each row binds only the notice title into tv_title.
    class NoticeAdapter(data: List<MarketImgBean.Notice>) : BaseQuickAdapter<MarketImgBean.Notice, BaseViewHolder>(R.layout.item_notice, data) {
        override fun convert(helper: BaseViewHolder, item: MarketImgBean.Notice) {
            helper.setText(R.id.tv_title, item.title)
        }
    }
}
