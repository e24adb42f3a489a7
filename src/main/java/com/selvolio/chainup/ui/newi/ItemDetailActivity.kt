/*
 * Shows either a notice or a help-center article in a web view under a title bar. Callers start it
 * through enter2, which puts the content, the title and the mode flag into the intent; onCreate
 * reads them back and branches on the flag. In notice mode the html_url extra is taken as HTML
 * markup and rendered directly. Otherwise it is sent as the key of a help-center request, and the
 * content that comes back is rendered on the main thread.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.HelpCenterDetail
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_item_detail.*

class ItemDetailActivity : NewBaseActivity() {
    val TAG = ItemDetailActivity::class.java.simpleName

    var isNotice = true
    var htmlUrl = ""
    companion object {
        private const val IS_NOTICE = "is_notice"
        private const val HTML_URL = "html_url"
        private const val TITLE = "title"
        fun enter2(context: Context,url :String, title: String, isNotice: Boolean) {
            val intent = Intent(context, ItemDetailActivity::class.java)
            intent.putExtra(HTML_URL, url)
            intent.putExtra(TITLE, title)
            intent.putExtra(IS_NOTICE, isNotice)
            context.startActivity(intent)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)
        // Falls back to notice mode when the caller did not set the flag.
        isNotice = intent.getBooleanExtra(IS_NOTICE,true)

        htmlUrl = intent.getStringExtra(HTML_URL)

        if(isNotice){
            v_title.setTitle(getString(R.string.title_notice_detail))
            // loadData renders the string itself as the page body rather than fetching it as an
            // address.
            web_view.loadData(htmlUrl,"text/html; charset=UTF-8",null)
        }else{
            val title = intent.getStringExtra(TITLE)
            v_title.setTitle(title)

            // The request runs on the io scheduler, and its result is delivered on the main thread
            // so the callbacks can touch web_view.
            HttpClient.getInstance().getHelpCenterItemDestail(htmlUrl).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(object : NetObserver<HelpCenterDetail>() {
                override fun onHandleSuccess(t: HelpCenterDetail) {
                    web_view.loadData(t.content,"text/html; charset=UTF-8",null)
                }
                // On failure the web view stays blank; the parent handler runs first, then the
                // message is shown as a toast and logged.
                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    ToastUtils.showToast(msg)
                    Log.d(TAG, "=====帮助中心：error====$code:$msg===")
                }
            })
        }
    }
}
