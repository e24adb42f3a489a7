/*
 * Shows a full-screen dialog that turns off mobile authentication for the logged-in user once an
 * SMS code and a Google code are entered. The cached user from LoginManager is read when the
 * dialog is built, and its country code and mobile number feed the SMS request. Requesting a code
 * disables the send label and, on success, runs a once-a-second countdown on it. Confirming sends
 * both codes, and success marks the cached user's mobile authenticator status as 0, saves it and
 * dismisses. As in the login dialog, every dismissal notifies mListener through certFinish.
 */
package com.selvolio.chainup.ui.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxDialogFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.BitmapUtils
import com.selvolio.chainup.util.UIUtils
import com.selvolio.chainup.wedegit.ClearEditText

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class MobileCertDialogFragment : RxDialogFragment() {

    /**
     * Gets certFinish whenever the dialog is dismissed, including by the close icon or back key,
     * not just after the certification is turned off.
     */
    var mListener: CertificationListener? = null

    fun setCertificationListener(listener: CertificationListener) {
        mListener = listener
    }

    interface CertificationListener {
        fun certFinish()
    }

    @SuppressLint("CheckResult")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater? = activity?.layoutInflater
        val rootView: View? = inflater?.inflate(R.layout.fragment_mobile_cert_dialog, null)
        val instance = LoginManager.getInstance(context)
        // Captured once when the dialog is built; each send-code tap uses this object's country
        // code and mobile number.
        val user = instance.user.user

        rootView?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            dismiss()
        }

        //发送验证码
        rootView?.findViewById<TextView>(R.id.tv_code_mobile)?.setOnClickListener {
            sendMobileVerifyCode(rootView.findViewById(R.id.tv_code_mobile), user.countrycode, user.mobile)
        }

        //关闭手机认证
        rootView?.findViewById<Button>(R.id.btn_confirm)?.setOnClickListener {
            val smsCode = rootView.findViewById<EditText>(R.id.et_code_mobile).text.toString().trim()
            val googleCode = rootView.findViewById<ClearEditText>(R.id.et_google).text.toString().trim()

            // Checks run in order: an empty SMS code is reported before the Google code is looked
            // at, and only when both are non-empty does the request go out.
            when {
                TextUtils.isEmpty(smsCode) -> {
                    UIUtils.showToast(getString(R.string.hint_certification_code_mobile))
                    return@setOnClickListener
                }
                TextUtils.isEmpty(googleCode) -> {
                    UIUtils.showToast(getString(R.string.hint_google_certification_code))
                    return@setOnClickListener
                }
                else -> closeMobileCert(smsCode, googleCode)
            }
        }


        val dialog = Dialog(activity, R.style.LoginDialogStyle)
        dialog.setContentView(rootView)
        dialog.show()

        //监听返回键，在activity中只有fragment监听到返回键的时候才关闭窗口
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
            }
            // Returning false does not consume the back key, so default handling still follows the
            // dismiss.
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
        // Touches outside this window pass through to windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        return dialog
    }

    /**
     * The view stays unclickable from the tap until the countdown reaches codeTimeOut, so the code
     * cannot be requested again meanwhile; a refused or failed request makes it clickable at once.
     */
    private fun sendMobileVerifyCode(textView: TextView, country: String, mobile: String) {
        textView.isClickable = false
        // bindUntilEvent(DESTROY_VIEW) ends the chain once the fragment's view is destroyed, so no
        // countdown keeps writing to a TextView that is gone.
        HttpClient.instance.sendMobileVerifyCode(country, mobile, 14)
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribeOn(Schedulers.io())
                .flatMap { it ->
                    if (it.isSuccess) {
                        // interval emits 0, 1, 2 and so on, one per second starting one second
                        // after subscription, and those counts drive the label in onNext.
                        return@flatMap Observable.interval(1, TimeUnit.SECONDS).bindToLifecycle(this)
                    }
                    UIUtils.showToast(it.msg)
                    // On a refused request the server's msg is shown and no tick is emitted.
                    Observable.empty<Long>()
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    var disposable: Disposable? = null
                    override fun onNext(aLong: Long) {
                        val count = aLong.toInt()
                        // The label counts down from codeTimeOut: the first tick (count 0) shows
                        // codeTimeOut seconds left, and if codeTimeOut were 60, the tick with
                        // count 45 would show 15s.
                        textView.text = (AppConstant.codeTimeOut - count).toString() + "s" + getString(R.string.resend)
                        textView.setTextColor(ContextCompat.getColor(context
                                ?: throw NullPointerException(), R.color.colorTextLogin))
                        // When count reaches codeTimeOut the label is reset and the subscription
                        // is disposed, so the interval stops and onComplete is not called for it.
                        if (count == AppConstant.codeTimeOut) {
                            textView.text = getString(R.string.click_here)
                            textView.isClickable = true
                            textView.setTextColor(ContextCompat.getColor(context
                                    ?: throw NullPointerException(), R.color.colorAccent))
                            // disposable is set in onSubscribe, which runs before any onNext, so
                            // it is non-null here.
                            disposable?.dispose()
                        }
                    }

                    override fun onError(e: Throwable) {
                        textView.isClickable = true
                        UIUtils.showToast(getString(R.string.warn_net_exception))
                    }

                    // A refused request ends here; the view can be tapped again.
                    override fun onComplete() {
                        textView.isClickable = true
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }
                })
    }

    fun closeMobileCert(smsCode: String, googleCode: String) {
        // Bound to the fragment lifecycle; on success the main-thread handler updates the cache
        // and dismisses the dialog, which in turn calls certFinish.
        HttpClient.instance.closeMobileCert(smsCode, googleCode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(t: String?) {
                        //更新保存的user
                        LoginManager.getInstance(context).user?.let {
                            // Updates and saves the cached user so later reads see status 0 without
                            // fetching it again; nothing changes if no user is cached.
                            it.user.mobile_authenticator_status = 0
                            LoginManager.getInstance(context).saveUser(it)
                        }
                        dismiss()
                    }
                })
    }

    /**
     * super.dismiss runs first, then the listener, on every path that closes the dialog.
     */
    override fun dismiss() {
        super.dismiss()
        mListener?.certFinish()
    }
}
