/*
 * Builds the market screen as a pager with one page per key of the symbol manager's market map,
 * plus tabs bound to the pager and a search icon that opens the coin map. onViewCreated runs the
 * setup after the base class has handled the view, so the synthetic view references can be found.
 * The tab setup builds the titles, then the child pages, the adapter and the page listener, in
 * that order. The listener writes the chosen index into the selected page's arguments.
 */
package com.selvolio.chainup.ui.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.ui.activity.CoinMapActivity
import com.selvolio.chainup.ui.adapter.CoinMapPagerAdapter
import kotlinx.android.synthetic.main.fragment_market.*

class MarketFragment : BaseFragment() {

    val TAG: String = MarketFragment::class.java.simpleName

    private var titles = mutableListOf<String>()
    private val fragments = java.util.ArrayList<Fragment>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG,"===onViewCreated====")
        initTab()
        initOnClicker()
    }

    override fun setLayoutId() = R.layout.fragment_market


    private fun initOnClicker() {
        iv_search.setOnClickListener {
            CoinMapActivity.enter2(context!!,"search_coin_map")
        }
    }

    private fun initTab() {
        // The market map must be non-null here, since the !! throws otherwise; its key order sets
        // the tab order.
        titles = SymbolManager.instance.getMarket()!!.keys.toMutableList()
        Log.d(TAG,"==titles===="+titles)
        titles.forEachIndexed { index, item ->
            fragments.add(MarketDetailFragment.newInstance(item, index))
        }
        // Six or more markets make the tabs scroll; with five or fewer, e.g. 5 titles, the tabs
        // share the width.
        if (titles.size > 5) {
            tl_market.tabMode = TabLayout.MODE_SCROLLABLE
        } else {
            tl_market.tabMode = TabLayout.MODE_FIXED
        }

        for (i in titles.indices){
            tl_market.addTab(tl_market.newTab().setText(titles[i]))
        }

        val adapter = CoinMapPagerAdapter(childFragmentManager, fragments, titles)
        vp_market.adapter = adapter
        // Resets this fragment's own saved index to the first page, which matches the currentItem
        // set below.
        if(arguments!=null) {
            arguments!!.putInt("cur_index",0)
        }

        vp_market.currentItem = 0
        vp_market.offscreenPageLimit = 0
        tl_market.setupWithViewPager(vp_market)
        vp_market.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                vp_market.currentItem = position
                // The null-safe call means a page that has no arguments bundle gets no index.
                fragments[position].arguments?.putInt("cur_index",position)
            }

        })



    }



}
