/*
 * Shows a list screen whose loadData adds five empty-string rows and then sets the adapter; each
 * row inflates a fixed item layout with nothing bound and no click handling.
 */
package com.selvolio.chainup.ui.activity

import android.view.View
import android.view.ViewGroup
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseListActivity
import com.selvolio.chainup.base.FNAdapter

class PriceRemindActivity : BaseListActivity<Any>() {
    override fun loadData() {
        mList.add("")
        mList.add("")
        mList.add("")
        mList.add("")
        mList.add("")
        setListAdapter()
    }

    /**
     * Whatever layout id the base class passes is ignored in favour of the price-remind layout.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_price_remind)
    }

    override fun getView(parent: ViewGroup?, viewType: Int): View {
        return layoutInflater.inflate(R.layout.item_list_price_remind, parent, false)
    }

    override fun onItemClick(holder: FNAdapter.MyViewHolder?, position: Int) {

    }

    override fun bindDataToView(holder: FNAdapter.MyViewHolder?, position: Int) {

    }
}
