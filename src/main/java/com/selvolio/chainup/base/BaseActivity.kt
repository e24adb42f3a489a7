/*
 * Shared activity helpers: starting screens by Intent or class, showing a toast only for non-empty
 * text, and one progress dialog per activity that is built on first show and reused after that.
 */
package com.selvolio.chainup.base

import android.app.ProgressDialog
import android.content.Intent
import android.text.TextUtils
import com.selvolio.chainup.R
import com.selvolio.chainup.util.ToastUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

open class BaseActivity : RxAppCompatActivity() {

    private var mProgressDialog: ProgressDialog? = null

    fun jumpToActivity(intent: Intent) {
        startActivity(intent)
    }

    fun jumpToActivity(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
    }

    fun showToast(msg: String?) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showToast(msg)
        }
    }

    /**
     * An empty msg falls back to the loading string, so calling with no argument shows that text;
     * later calls only replace the message on the same dialog.
     */
    fun showProgressDialog(msg: String = "") {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog!!.setCancelable(true)
        }
        mProgressDialog!!.setMessage(if (TextUtils.isEmpty(msg)) getString(R.string.loading) else msg)
        mProgressDialog!!.show()
    }

    fun cancelProgressDialog() {
        // Before the first showProgressDialog the dialog is null, so this call does nothing.
        mProgressDialog?.cancel()
    }
}
