/*
 * Lists country dialing codes, one row per CountryInfo, with the name in one column and the
 * dialing code in the other.
 */
package com.selvolio.chainup.ui.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.CountryInfo;

import java.util.List;
import java.util.Locale;

/**
 * 国家区号
 */
public class AreaAdapter extends BaseQuickAdapter<CountryInfo, BaseViewHolder> {

    public AreaAdapter(@Nullable List<CountryInfo> data) {
        super(R.layout.item_list_counrty_code, data);
    }


    @Override
    protected void convert(BaseViewHolder helper, CountryInfo item) {

        // The locale is read on every bind: a language containing "zh" shows the Chinese name; any
        // other language shows the English name.
        if (Locale.getDefault().getLanguage().contains("zh")) {
            helper.setText(R.id.tv_area_name, item.getCnName());
        } else {
            helper.setText(R.id.tv_area_name, item.getEnName());
        }

        helper.setText(R.id.tv_area_code, item.getDialingCode());


    }
}
