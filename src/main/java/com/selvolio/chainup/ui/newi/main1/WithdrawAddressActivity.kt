/*
 * Lets the user pick a saved withdrawal address for one coin and returns it to the calling screen.
 * enter4Result starts this activity for a result and passes the coin symbol as an extra. onCreate
 * reads the symbol and loads the addresses on an IO thread, then shows them in a list that has an
 * empty view. Tapping a row returns that AddressBean.Address under the "address" key with
 * RESULT_OK. The caller reads it in onActivityResult with request code 2088.
 */
package com.selvolio.chainup.ui.newi.main1

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.address.AddressBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.adapter.WithdrawAddressAdapter
import com.selvolio.chainup.ui.newi.NewBaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_withdraw_address.*

/**
 * 选择提币地址：返回 "address"（AddressBean.Address）
 */
class WithdrawAddressActivity : NewBaseActivity() {

    companion object {
        const val CODE_SELECT_ADDRESS = 2088
        const val ADDRESS = "address"

        /**
         * Callers must handle onActivityResult with CODE_SELECT_ADDRESS; the "symbol" extra set
         * here is read back in onCreate.
         */
        fun enter4Result(activity: Activity, symbol: String) {
            val intent = Intent(activity, WithdrawAddressActivity::class.java)
            intent.putExtra("symbol", symbol)
            activity.startActivityForResult(intent, CODE_SELECT_ADDRESS)
        }
    }

    var list = ArrayList<AddressBean.Address>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_address)
        v_title.setTitle(getString(R.string.title_withdraw_address))

        val adapter = WithdrawAddressAdapter(list)
        rv_address.layoutManager = LinearLayoutManager(this)
        adapter.bindToRecyclerView(rv_address)
        adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // Reads the row from the adapter's current data, which after a load is the list
                // handed to setNewData.
                val address = adapter.data[position] as AddressBean.Address
                setResult(Activity.RESULT_OK, Intent().putExtra(ADDRESS, address))
                finish()
            }
        })

        // A missing symbol is sent as an empty string, and a null addressList in the response
        // gives an empty list, so the empty layout shows.
        HttpClient.instance.addressList(intent.getStringExtra("symbol") ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<AddressBean>() {
                    override fun onHandleSuccess(t: AddressBean?) {
                        adapter.setNewData(t?.addressList ?: ArrayList())
                    }

                    override fun onHandleError(e: String?) {
                        // On failure the list stays as it was, so the empty layout remains and
                        // only the toast explains why.
                        showToast(e ?: "")
                    }
                })
    }
}
