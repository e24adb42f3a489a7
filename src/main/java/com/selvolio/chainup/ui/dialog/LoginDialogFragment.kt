/*
 * Shows a full-screen, bottom-anchored dialog over a blurred background that asks for the current
 * account's password and sends it to the server for checking. A tap on the login button first
 * checks the password's format with StringUtils.checkPass, then calls checkLoginPass; only a
 * successful response runs loginSuccess and dismisses the dialog. Every dismissal goes through the
 * overridden dismiss, which notifies mListener afterwards. The login helpers that store a token
 * follow the same pattern: the request runs on the io thread and its success is handled on the
 * main thread.
 */
package com.selvolio.chainup.ui.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import com.google.gson.JsonObject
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
import com.selvolio.chainup.wedegit.gesture.GestureEditActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 登录确认弹窗，只校验当前账户的登录密码
 */
@Suppress("DEPRECATION")
class LoginDialogFragment : RxDialogFragment() {

    /**
     * Receives loginFinished after every dismiss, not only after a successful check, so the caller
     * cannot tell success from cancel through this callback alone.
     */
    var mListener: LoginDialogListener? = null

    fun setLoginDialogListener(listener: LoginDialogListener) {
        mListener = listener
    }

    interface LoginDialogListener {
        fun loginFinished()
    }

    @SuppressLint("CheckResult")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater? = activity?.layoutInflater
        val rootView: View? = inflater?.inflate(R.layout.fragment_login_dialog, null)

        //关闭窗口
        rootView?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            dismiss()
        }

        //登陆
        rootView?.findViewById<Button>(R.id.btn_login)?.setOnClickListener {
            //只验证密码
            val pass = rootView.findViewById<ClearEditText>(R.id.et_pass).text.toString().trim()
            // A badly formatted password is rejected here with a toast and never reaches the
            // network.
            if (!StringUtils.checkPass(pass)) {
                UIUtils.showToast(getString(R.string.toast_pass_format_error))
                return@setOnClickListener
            }

            checkLoginPass(pass)
        }

        // The dialog is shown before its key listener and window attributes are set, so the window
        // changes below apply to an already visible dialog.
        val dialog = Dialog(activity, R.style.LoginDialogStyle)
        dialog.setContentView(rootView)
        dialog.show()

        //监听返回键，在activity中只有fragment监听到返回键的时候才关闭窗口
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
            }
            // Returning false leaves the back event unconsumed, so the dialog's default handling
            // still runs after dismiss.
            false
        }

        val window = dialog.window!!
        //使状态栏透明
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        //改变弹窗的背景
        window.setBackgroundDrawable(BitmapDrawable(resources, BitmapUtils.getBlurBackgroundDrawer(activity)))

        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.dimAmount = 0.8f
        window.attributes = lp
        // With this flag, touches outside the dialog window go to windows behind it instead of
        // being held by the dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        return dialog
    }


    @SuppressLint("CheckResult")
    private fun checkLoginPass(pass: String) {
        // bindToLifecycle ties the request to this fragment's lifecycle so the subscription ends
        // with it; the response is handled on the main thread because it dismisses the dialog.
        HttpClient.instance.checkLoginPass(pass)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(t: String?) {
                        loginSuccess()
                        dismiss()
                    }
                })
    }

    /*
    * 手机号登录
    * */
    @SuppressLint("CheckResult")
    private fun loginByMobile(country: String, mobile: String, pass: String) {
        HttpClient.instance.login(country, mobile, pass)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    override fun onHandleSuccess(t: JsonObject?) {
                        handleLoginData(t!!)
                        loginSuccess()
                        dismiss()
                    }
                })
    }

    /*
    * 邮箱登录
    * */
    @SuppressLint("CheckResult")
    private fun loginByEmail(email: String, pass: String) {
        HttpClient.instance.loginByEmail(email, pass)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    override fun onHandleSuccess(t: JsonObject?) {
                        handleLoginData(t!!)
                        loginSuccess()
                        dismiss()
                    }
                })
    }

    /**
     * If no gesture password is stored, the user is sent to GestureEditActivity to create one;
     * otherwise the stored gesture password is overwritten with an empty string.
     */
    fun loginSuccess() {
        val loginManager = LoginManager.getInstance(context)
        if (TextUtils.isEmpty(loginManager.gesturePass)) {
            context?.startActivity(Intent(context, GestureEditActivity::class.java))
        } else {
            LoginManager.getInstance(context).saveGesturePass("")
        }
    }

    private fun handleLoginData(t: JsonObject) {
        // Both fields must be present in the response, or the lookup yields null and the call
        // throws; the token is stored in LoginManager and also handed to HttpClient.
        val token = t["token"].asString
        val expire = t["expire"].asLong
        LoginManager.getInstance(context).setToken(token)
        LoginManager.getInstance(context).setExpireTime(expire)
        HttpClient.instance.setToken(token)
    }

    /**
     * The listener is called after the dismissal, on every path that closes the dialog.
     */
    override fun dismiss() {
        super.dismiss()
        mListener?.loginFinished()
    }
}
