/*
 * Lists message categories, one row per MessageBean.Type, showing only its title.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.dev.MessageBean;

import java.util.List;

public class MsgTypeAdapter extends BaseQuickAdapter<MessageBean.Type, BaseViewHolder> {
    public MsgTypeAdapter(@Nullable List<MessageBean.Type> data) {
        super(R.layout.item_msg_type, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageBean.Type item) {
        // Only the title is bound; no click listener is set here.
        helper.setText(R.id.tv_msg_type,item.getTitle());
    }
}
