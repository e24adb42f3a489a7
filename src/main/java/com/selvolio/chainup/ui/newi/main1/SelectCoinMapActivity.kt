/*
 * Shows a tab and pager page for each market name held by SymbolManager, with a favorites tab put
 * at the front, and each page is a CoinMapFragment given the current symbol. onCreate reads the
 * "curSymbol" extra and builds the tabs only when that extra is present. initTab fills fragments
 * and titles in the same order, so page index and tab index match, and passes both lists to the
 * pager adapter.
 */
package com.selvolio.chainup.ui.newi.main1

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log

import com.selvolio.chainup.R
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.ui.adapter.CoinMapPagerAdapter
import com.selvolio.chainup.ui.fragment.CoinMapFragment
import com.selvolio.chainup.ui.newi.NewBaseActivity
import kotlinx.android.synthetic.main.activity_select_coin_map.*

class SelectCoinMapActivity: NewBaseActivity() {
    // Assigned only when the intent carries "curSymbol"; initTab reads it, so it must run after
    // this is set.
    lateinit var curSymbol : String

    val TAG = SelectCoinMapActivity ::class.java.simpleName

    val fragments = ArrayList<Fragment>()

    var titles = arrayListOf<String>()

    companion object {
        val CODE_CHOOSE_SYMBOL = 1000


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_coin_map)
        intent.getStringExtra("curSymbol")?.let {
            curSymbol = it
            Log.d(TAG,"=======当前选中的币种：====$curSymbol"+"size:${SymbolManager.getInstance().likes.size}")
            for (like in SymbolManager.getInstance().likes) {
                Log.d(TAG,"********SSS****"+like.toString())
            }

            initTab()
        }
    }
    private fun initTab() {
        Log.d(TAG,"==marketName===="+SymbolManager.getInstance().marketNames)
        if (SymbolManager.getInstance().marketName == null)
            return
        titles = SymbolManager.getInstance().marketName!!
        // The favorites title is inserted only if it is absent, so the list never holds it twice.
        if (!titles.contains(getString(R.string.title_favorite)))
            titles.add(0, getString(R.string.title_favorite))
        Log.d(TAG,"==titles===="+titles)
        // One fragment per title, in title order, so fragments[i] belongs to titles[i].
        titles.forEachIndexed { index, _ ->
            fragments.add(CoinMapFragment.newInstance(titles[index],curSymbol))
        }
        // For example, 6 titles give scrollable tabs, while 5 or fewer share the width as fixed
        // tabs.
        if (titles.size > 5) {
            tl_market.tabMode = TabLayout.MODE_SCROLLABLE
        } else {
            tl_market.tabMode = TabLayout.MODE_FIXED
        }
        titles.forEachIndexed { index, _ ->
            tl_market.addTab(tl_market.newTab().setText(titles[index]))
        }
        val marketAdapter = CoinMapPagerAdapter(supportFragmentManager,fragments,titles)
        vp_market.adapter = marketAdapter
        // With no liked symbols the pager opens on index 1, the first page after favorites.
        if (SymbolManager.getInstance().likes.isEmpty()) vp_market.currentItem = 1
        else vp_market.currentItem = 0
        vp_market.offscreenPageLimit = 0
        tl_market.setupWithViewPager(vp_market)
        vp_market.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                vp_market.currentItem = position
                val fragment = fragments[position]
                // Records the selected index in that fragment's arguments, only when the fragment
                // has an arguments bundle.
                fragment.arguments?.putInt("cur_index", position)
            }
        })
    }
}
