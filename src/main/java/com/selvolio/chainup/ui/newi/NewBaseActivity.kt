/*
 * A base activity that locks every subclass to portrait, tints the status bar, binds ButterKnife
 * views, and offers toast and loading-dialog helpers. The progress dialog is created on the first
 * showProgressDialog call and reused after that. cancelProgressDialog does nothing until a dialog
 * exists.
 */
package com.selvolio.chainup.ui.newi

import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import butterknife.ButterKnife
import com.selvolio.chainup.R
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.UIUtils

open class NewBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        UIUtils.translucentBar(this, ContextCompat.getColor(this, R.color.bg_top_bottom))
        // The binding runs here, before a subclass calls setContentView.
        ButterKnife.bind(this)

    }

    fun showToast(msg: String) {
        // An empty message is dropped, so no blank toast appears.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showToast(msg)
        }
    }

    private var mProgressDialog: ProgressDialog? = null
    fun showProgressDialog(msg: String = "") {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this)
            // Cancelable, so the user can close the dialog with the back key.
            mProgressDialog!!.setCancelable(true)
        }
        var message = msg
        // An empty msg, which is also the default, shows the loading string instead.
        if (TextUtils.isEmpty(msg)) {
            message = getString(R.string.loading)
        }
        mProgressDialog!!.setMessage(message)
        mProgressDialog!!.show()
    }

    fun cancelProgressDialog() {
        if (null != mProgressDialog) {
            mProgressDialog!!.cancel()
        }
    }

}
