/*
 * Shows the quotes screen: a pager of market pages with a favorites page first, plus an ad banner
 * and a notice line fetched from the server. Once the activity is created, it registers on the
 * event bus, wires the search icon, builds the tabs and requests the banner data. Any String event
 * later rebuilds the tabs, and onDestroy unregisters. Each rebuild reads the market names again
 * and makes a fresh child page per title and a new adapter. The page listener stores the selected
 * index in that page's arguments.
 */
package com.selvolio.chainup.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cn.bingoogolapple.bgabanner.BGABanner
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.bean.market.MarketImgBean
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.activity.CoinMapActivity
import com.selvolio.chainup.ui.activity.WebViewActivity
import com.selvolio.chainup.ui.adapter.CoinMapPagerAdapter
import com.selvolio.chainup.ui.newi.NoticeActivity
import com.selvolio.chainup.util.GlideUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_new_mark.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 说明：行情fragment
 */
class NewMarkFragment : BaseFragment() {

    /**
     * Read from the arguments bundle that newInstance fills.
     */
    private var param1: String? = null
    private var param2: String? = null
    val TAG: String = NewMarkFragment::class.java.simpleName

    private var titles = arrayListOf<String>()
    private val fragments = java.util.ArrayList<Fragment>()

    override fun setLayoutId() = R.layout.fragment_new_mark

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    /**
     * Inflates the same layout that setLayoutId names.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_mark, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This registration is paired with the unregister in onDestroy; without it the bus would
        // keep delivering to this fragment.
        EventBus.getDefault().register(this)
        initOnClicker()
        initTab()
        initImgsData()
    }

    private fun initOnClicker() {
        iv_search.setOnClickListener {
            CoinMapActivity.enter2(context!!,"search_coin_map")
        }
    }

    private fun initTab() {

        // With no market names the method returns before touching any view, so tabs from an
        // earlier run stay as they were.
        titles = SymbolManager.instance.marketName ?: return
        // The check stops a rebuild from inserting the favorites title again when the list already
        // holds it; inserting at index 0 makes it the first tab.
        if(! titles .contains(getString(R.string.title_favorite))) {
            titles.add(0,getString(R.string.title_favorite))
        }
        Log.d(TAG,"==titles===="+titles)
        // Clearing drops the pages of the previous run so page indices line up with the new
        // titles.
        fragments.clear()
        titles.forEachIndexed { index, item ->
            fragments.add(MarketDetailFragment.newInstance(item, index))
        }
        if (titles.size > 5) {
            tl_market.tabMode = TabLayout.MODE_SCROLLABLE
        } else {
            tl_market.tabMode = TabLayout.MODE_FIXED
        }

        // setupWithViewPager below refills the tabs from the adapter's page titles.
        for (i in titles.indices){
            tl_market.addTab(tl_market.newTab().setText(titles[i]))
        }

        val adapter = CoinMapPagerAdapter(childFragmentManager, fragments, titles)
        vp_market.adapter = adapter

        // 没有自选时默认显示第二页
        if(SymbolManager.instance.likes.isEmpty()){
            // Index 1 is the first market after favorites, e.g. titles [favorites, A, B] open on
            // A.
            vp_market.currentItem = 1
        }else {
            vp_market.currentItem = 0
        }
        // A limit equal to the page count keeps every page alive while swiping, e.g. with 4 titles
        // all 4 pages stay created.
        vp_market.offscreenPageLimit = titles.size
        // A rerun replaces the page listener of the run before; setupWithViewPager adds the tabs' own again.
        vp_market.clearOnPageChangeListeners()
        tl_market.setupWithViewPager(vp_market)
        vp_market.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position:Int) {
                Log.d(TAG,"=====onPageSelected======"+position)
                // 判断哪一项被选中了
                vp_market.currentItem =  position
                // Replaces the page's whole arguments bundle, so cur_index is the only value left
                // in it.
                val bundle = Bundle().apply { putInt("cur_index",position) }
                fragments[position].arguments=bundle
            }

        })

    }


    /**
     * Any String posted on the default bus triggers a rebuild on the main thread, whatever its
     * content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        initTab()
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }
    private fun initImgsData(){
        // The request runs on the io scheduler and its result is delivered on the main thread. The
        // binding disposes it with this fragment's lifecycle.
        HttpClient.instance.marketImgs()
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<MarketImgBean>(){
                override fun onHandleSuccess(marketImgBean: MarketImgBean?) {
                    // A null body throws here.
                    initImgsAndNotice(marketImgBean!!)
                }
            })
    }

    private fun initImgsAndNotice(bean: MarketImgBean) {
        val options = RequestOptions()
            .fitCenter()
        // Each model is an image URL, which Glide loads with fit-center scaling.
        banner_guide_content.setAdapter(BGABanner.Adapter<ImageView, String> { banner, itemView, model, position ->
            GlideUtils.load(context, model, itemView, options)
        })
        val imgsUrl = mutableListOf<String>()
        bean.cmsAdvertList.forEach {
            imgsUrl.add(it.imageUrl)
        }

        // The same list is passed as both models and tips. Banner positions line up with
        // cmsAdvertList because imgsUrl was filled in that list's order.
        banner_guide_content.setData(imgsUrl, imgsUrl)
        banner_guide_content.setDelegate(BGABanner.Delegate<ImageView, String> { banner, itemView, model, position ->
            if (bean.cmsAdvertList[position].httpUrl.indexOf("t.me")!=-1){
                val intent = Intent();
                intent.action = Intent.ACTION_VIEW;
                intent.data = Uri.parse(bean.cmsAdvertList[position].httpUrl);
                startActivity(intent)
            }else {
                WebViewActivity.enter2(context!!, bean.cmsAdvertList[position].title, bean.cmsAdvertList[position].httpUrl)
            }
        })

        // The notice title must be present in the bean; tapping the row opens the full notice
        // list.
        notice_tv.text = bean.noticeInfo.title

        notice_ll.setOnClickListener {
            val intent = Intent(activity, NoticeActivity::class.java)
            startActivity(intent)
        }

    }


    companion object {

        /**
         * Stores both params in the arguments bundle so onCreate can read them back, including
         * after the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NewMarkFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
