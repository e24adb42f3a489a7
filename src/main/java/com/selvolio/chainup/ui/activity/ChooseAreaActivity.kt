/*
 * Fills a list from the countries.json asset, which Gson parses into CountryInfo objects. The
 * screen finishes as soon as one row is tapped.
 */
package com.selvolio.chainup.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.CountryInfo
import com.selvolio.chainup.ui.adapter.AreaAdapter
import kotlinx.android.synthetic.main.activity_choose_area.*
import org.greenrobot.eventbus.EventBus
import java.io.InputStreamReader
import java.util.Locale

/**
 * 选择国家和区号：选中的 CountryInfo 发到 EventBus，并以 "countryCode"（带 "+"）和 "area" 返回
 */
class ChooseAreaActivity : BaseActivity() {

    companion object {
        const val CHOOSE_COUNTRY_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_area)
        setTitle(getString(R.string.title_choose_area))

        // The asset is read and parsed on the main thread before the list is shown. The same
        // countries list backs both the adapter and the click lookup, so position indexes straight
        // into it.
        val reader = InputStreamReader(assets.open("countries.json"), "UTF-8")
        val countries: List<CountryInfo> = Gson().fromJson(reader, object : TypeToken<List<CountryInfo>>() {}.type)
        reader.close()

        val adapter = AreaAdapter(countries)
        rv_area.layoutManager = LinearLayoutManager(this)
        rv_area.adapter = adapter
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val area = countries[position]
                EventBus.getDefault().post(area)
                // Any default locale whose language code contains "zh" gets cnName, and every
                // other locale gets enName. For example, zh_TW picks cnName and en_US picks
                // enName.
                val name = if (Locale.getDefault().language.contains("zh")) area.cnName else area.enName
                setResult(Activity.RESULT_OK, Intent().putExtra("countryCode", area.dialingCode).putExtra("area", name))
                finish()
            }
        })
    }
}
