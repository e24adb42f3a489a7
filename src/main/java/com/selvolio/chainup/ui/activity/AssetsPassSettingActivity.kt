/*
 * Lets the signed-in user pick one of three values (1, 2 or 3) for their exchange_verify setting,
 * shown as three rows with checkmarks, and submit it with an SMS code and a Google code when those
 * factors are enabled. initView reads the cached user, pre-selects the stored value, and wires the
 * rows, the send-code button and the confirm button. The field type is the shared state:
 * chooseType writes it and changeAssetsPassTime reads it. On a successful change, the new value is
 * written back into the cached user, so the next visit pre-selects it.
 */
package com.selvolio.chainup.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View

import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.UserInfo
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.UIUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_assets_pass_setting.*

/**
 * desc   :提币密码设置
 */
class AssetsPassSettingActivity : BaseActivity() {

    // Snapshot of the logged-in user's inner record, set in initView. It stays null only when no
    // one is logged in, and then no listeners are attached, so the !! uses in the click handlers
    // are never reached.
    var mUser: UserInfo.User? = null

    // Current selection. 0 means nothing is chosen and makes confirm do nothing; otherwise it
    // holds whatever chooseType last received, including the stored server value.
    var type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assets_pass_setting)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        setTitle(getString(R.string.title_asset_pass_setting))

        // With no logged-in user, this returns before any click listener is set, so the rows and
        // buttons stay inert.
        if (LoginManager.getInstance(this).user == null) {
            return
        }
        mUser = LoginManager.getInstance(this).user.user

        val exchangeVerify = mUser!!.exchange_verify
        // Pre-selects the stored value. A value outside 1..3 shows no checkmark but still becomes
        // type and would be sent on confirm.
        chooseType(exchangeVerify)

        // A code row appears only when that factor's status is exactly 1, and the confirm check
        // below uses the same condition.
        if (mUser!!.google_authenticator_status == 1) {
            ll_google_code.visibility = View.VISIBLE
        }

        if (mUser!!.mobile_authenticator_status == 1) {
            ll_mobile_code.visibility = View.VISIBLE
        }


        ll_two_hour.setOnClickListener {
            chooseType(2)
        }

        ll_everytime.setOnClickListener {
            chooseType(3)
        }

        ll_no.setOnClickListener {
            chooseType(1)
        }

        tv_phone_code.setOnClickListener {
            sendMobileVerifyCode(mUser!!.countrycode, mUser!!.mobile)
        }

        btn_confirm.setOnClickListener {

            val phoneCode = et_phone_code.text.toString().trim()

            val authenticator = et_google_code.text.toString().trim()

            // When a factor is off, its empty code is allowed and passed to the request as an
            // empty string.
            if (TextUtils.isEmpty(phoneCode) && mUser!!.mobile_authenticator_status == 1) {
                UIUtils.showToast("请输入手机验证码")
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(authenticator) && mUser!!.google_authenticator_status == 1) {
                UIUtils.showToast("请输入谷歌验证码")
                return@setOnClickListener
            }

            changeAssetsPassTime(phoneCode, authenticator)
        }

    }

    private fun changeAssetsPassTime(smsCode: String, googleCode: String) {

        // No toast is shown here, so confirming without a selection gives no feedback.
        if (type == 0) {   //没选中 直接返回
            return
        }

        // bindToLifecycle disposes the request when the activity goes away, so onHandleSuccess
        // cannot run against a destroyed screen.
        HttpClient.instance.changeAssetsPassTime(type, smsCode, googleCode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(result: String?) {
                        UIUtils.showToast(getString(R.string.toast_login_password_change_success))
                        // Re-reads the user from LoginManager instead of using mUser, sets
                        // exchange_verify to the submitted type and saves it, so the next initView
                        // pre-selects the new value.
                        var user = LoginManager.getInstance(this@AssetsPassSettingActivity).user
                        user.user.exchange_verify = type
                        LoginManager.getInstance(this@AssetsPassSettingActivity).saveUser(user)
                        finish()
                    }
                })


    }


    /**
     * 获取验证码
     */
    @SuppressLint("SetTextI18n")
    private fun sendMobileVerifyCode(country: String, mobile: String) {
        // The button stays disabled until the countdown below reaches codeTimeOut, or the request fails.
        tv_phone_code.isClickable = false
        HttpClient.instance.sendMobileVerifyCode(country, mobile, 8)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .flatMap { result ->
                    if (result.isSuccess) {
                        // On success, the stream switches to a tick counter that emits 0, 1, 2 and
                        // so on, one per second, with the first tick after one second, so the
                        // label does not change during that first second.
                        Observable.interval(1, TimeUnit.SECONDS).bindToLifecycle(this@AssetsPassSettingActivity)
                    } else {
                        UIUtils.showToast(result.msg)
                        // An empty stream completes at once, which runs onComplete and re-enables
                        // the button without any countdown.
                        Observable.empty<Long>()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    // Captured in onSubscribe so onNext can stop the never-ending interval itself.
                    // After dispose, onComplete is not called, which is why onNext re-enables the
                    // button directly.
                    var disposable: Disposable? = null
                    override fun onComplete() {
                        tv_phone_code.isClickable = true
                    }

                    override fun onSubscribe(d: Disposable) {
                        this.disposable = d
                    }

                    override fun onNext(t: Long) {
                        // Remaining seconds are codeTimeOut minus the tick. For a codeTimeOut of
                        // 60, tick 0 shows 60s, tick 59 shows 1s, and tick 60 shows 0s before the
                        // block below replaces the label.
                        tv_phone_code.text = "${AppConstant.codeTimeOut - t.toInt()}s" + getString(R.string.resend)
                        tv_phone_code.setTextColor(ContextCompat.getColor(this@AssetsPassSettingActivity, R.color.colorTextLogin))
                        // if the time reach to last,enable the button
                        if (t.toInt() == AppConstant.codeTimeOut) {
                            tv_phone_code.text = getString(R.string.click_here)
                            tv_phone_code.isClickable = true
                            tv_phone_code.setTextColor(ContextCompat.getColor(this@AssetsPassSettingActivity, R.color.colorAccent))
                            disposable?.dispose()
                        }
                    }

                    // Any failure in the chain, either the send request or the interval, makes the
                    // button clickable again straight away.
                    override fun onError(e: Throwable) {
                        tv_phone_code.isClickable = true
                        UIUtils.showToast(getString(R.string.warn_net_exception))
                    }

                })
    }

    // Hides all three checkmarks, then shows only the one matching position. type is updated for
    // every position, so an unknown value leaves no checkmark visible but is still submitted.
    private fun chooseType(position: Int) {
        iv_two_hour.visibility = View.GONE
        iv_everytime.visibility = View.GONE
        iv_no.visibility = View.GONE
        type = position
        when (position) {
            1 -> {
                iv_no.visibility = View.VISIBLE
            }
            2 -> {
                iv_two_hour.visibility = View.VISIBLE
            }
            3 -> {
                iv_everytime.visibility = View.VISIBLE
            }
            else -> {

            }

        }

    }


}
