/*
 * A full-screen dialog that asks for the login password and a Google authenticator code, then asks
 * the server to turn Google verification off. When the server succeeds, the user saved by
 * LoginManager is marked as not bound to Google and the dialog closes. Every close goes through
 * dismiss, which calls the optional CertificationListener.
 */
package com.selvolio.chainup.ui.dialog

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.trello.rxlifecycle2.components.support.RxDialogFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.BitmapUtils
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.UIUtils
import com.selvolio.chainup.wedegit.ClearEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GoogleCertDialogFragment : RxDialogFragment() {
    /**
     * Uses the listener type declared in MobileCertDialogFragment. While it is null, closing the
     * dialog notifies no one.
     */
    var mListener: MobileCertDialogFragment.CertificationListener? = null
    fun setCertificationListener(listener: MobileCertDialogFragment.CertificationListener) {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = activity?.layoutInflater
        val contentView = layoutInflater?.inflate(R.layout.fragment_goolge_cert_dialog, null)
        contentView?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener { dismiss() }
        contentView?.findViewById<Button>(R.id.btn_confirm)?.setOnClickListener {
            val pass = contentView.findViewById<ClearEditText>(R.id.et_pass)?.text.toString().trim()
            val googleCode = contentView.findViewById<ClearEditText>(R.id.et_google)?.text.toString().trim()
            // If StringUtils.checkPass rejects the password, the click ends before the code is
            // checked and no request is sent.
            if (!StringUtils.checkPass(pass)) {
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(googleCode)) {
                UIUtils.showToast(getString(R.string.hint_google_certification_code))
                return@setOnClickListener
            }
            closeGoogleCode(pass, googleCode)
        }
        val dialog = Dialog(activity, R.style.LoginDialogStyle)
        dialog.setContentView(contentView)
        dialog.show()
        // The back key dismisses the dialog, which fires the listener. The listener returns false,
        // so the key event is not consumed here.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
            }
            false
        }
        val window = dialog.window!!

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The background is a blurred bitmap that BitmapUtils builds from the host activity, so
        // that activity must still be attached.
        window.setBackgroundDrawable(BitmapDrawable(resources, BitmapUtils.getBlurBackgroundDrawer(activity)))
        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        attributes.dimAmount = 1.0f
        window.attributes = attributes
        // Touches outside the dialog's window are passed on to the windows behind it instead of
        // being held by the dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        return dialog
    }

    fun closeGoogleCode(loginPwd: String, googleCode: String) {
        // bindToLifecycle ties the call to this fragment's lifecycle, so the result is dropped
        // once the fragment ends. onHandleError is not overridden, so failures go to NetObserver's
        // own handling and the dialog stays open.
        HttpClient.getInstance().closeGoogleCode(loginPwd, googleCode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(data: String?) {
                        val loginManager = LoginManager.getInstance(context)
                        val userInfo = loginManager.user
                        if (userInfo != null) {
                            // Only the stored copy is changed, to status 0. If no user is saved,
                            // nothing is stored, but the dialog still closes.
                            userInfo.user.google_authenticator_status = 0
                            LoginManager.getInstance(context).saveUser(userInfo)
                        }
                        dismiss()
                    }
                })
    }

    /**
     * The close icon, the back key and a successful request all end here. certFinish therefore
     * runs after a cancel just as after success.
     */
    override fun dismiss() {
        super.dismiss()
        if (mListener != null) {
            mListener?.certFinish()
        }
    }
}
