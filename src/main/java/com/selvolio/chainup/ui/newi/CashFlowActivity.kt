/*
 * Shows cash-flow records in three tabs (recharge, withdraw, other), each backed by its own
 * CashFlowFragment inside a ViewPager tied to a TabLayout. The title bar's right icon opens
 * CoinActivity for a result. The activity remembers which page is selected so that any activity
 * result can be passed on to the fragment on that page.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.widget.ImageView
import com.selvolio.chainup.R
import com.selvolio.chainup.ui.adapter.CoinMapPagerAdapter
import com.selvolio.chainup.ui.fragment.CashFlowFragment
import com.selvolio.chainup.ui.newi.main1.CoinActivity
import kotlinx.android.synthetic.main.activity_cash_flow.*

class CashFlowActivity : NewBaseActivity() {

    val TAG = CashFlowActivity::class.java.simpleName
    lateinit var context: Context

    // Holds the three tab fragments in page order; index i matches tabTitles[i] and the page index
    // given to newInstance.
    var fragments = ArrayList<Fragment>(3)
    var tabTitles = ArrayList<String>()
    // Follows the selected page through onPageSelected; onActivityResult uses it as the index into
    // fragments, so it has to stay within 0..2.
    var curPosition = 0
    var selectedCoin: String =""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_cash_flow)
        initView()

        var vTitle = findViewById<ComTitleView>(R.id.v_title)
        // Launches CoinActivity for a result with the current selectedCoin; the result arrives in
        // onActivityResult below.
        vTitle.findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            CoinActivity.enter4Result(context, selectedCoin, true)
        }
    }

    private fun initView() {
        tabTitles.add(getString(R.string.recharge))
        tabTitles.add(getString(R.string.withdraw))
        tabTitles.add(getString(R.string.other))
        // The second argument, 0, 1 or 2, is the same position the fragment takes in the pager.
        fragments.add(CashFlowFragment.newInstance(tabTitles[0],0))
        fragments.add(CashFlowFragment.newInstance(tabTitles[1],1))
        fragments.add(CashFlowFragment.newInstance(tabTitles[2],2))

        tl_types.setTabMode(TabLayout.MODE_SCROLLABLE)
        val adapter = CoinMapPagerAdapter(supportFragmentManager, fragments, tabTitles.toMutableList())
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        viewPager.offscreenPageLimit = 0
        tl_types.setupWithViewPager(viewPager)
        // Only onPageSelected does any work; it keeps curPosition in step with swipes and tab
        // taps.
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                curPosition = position
            }

        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Sends the result only to the fragment of the selected tab. For example, with the
        // withdraw tab open, curPosition is 1 and fragments[1] gets the result.
        fragments[curPosition].onActivityResult(requestCode,resultCode,data)

    }
}
