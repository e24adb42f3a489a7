/*
 * Binds each help-centre entry to a row of item_help_center and shows only its title. A null item
 * sets a null title.
 */
package com.selvolio.chainup.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.HelpCenterBean

class HelpCenterAdapter(data: MutableList<HelpCenterBean>?) : BaseQuickAdapter<HelpCenterBean, BaseViewHolder>(R.layout.item_help_center, data) {

    override fun convert(helper: BaseViewHolder?, item: HelpCenterBean?) {
        helper!!.setText(R.id.tv_title, item?.title)
    }
}
