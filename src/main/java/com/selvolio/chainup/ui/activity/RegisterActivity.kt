/*
 * Serves both account registration and password recovery, chosen by the "type" intent extra, and
 * lets the user switch between a phone or an email account. onCreate reads the mode, then initView
 * lays out the mode-specific page, selects the phone tab and wires the listeners. The send-code
 * buttons ask the server for a code and, on success, become a one-second countdown that re-enables
 * the button at the end. The confirm button checks the inputs locally and calls one of four
 * HttpClient requests, picked by featuresType and chooseType. ChooseAreaActivity returns the area
 * that sets countryCode, whose plus sign is stripped before each request.
 */
package com.selvolio.chainup.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.api.HttpResult
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.UIUtils
import com.selvolio.chainup.util.Utils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_register.*
import java.util.concurrent.TimeUnit

class RegisterActivity : BaseActivity() {

    /**
     * Set only by choosePhone and chooseEmail; the confirm button reads it to pick the mobile or
     * the email request, so it must match the tab that is shown.
     */
    private var chooseType = 0//0手机 1邮箱
    /**
     * Holds REGISTER or FORGET_PASS from the launching intent; every branch in this class compares
     * against these two constants.
     */
    private var featuresType = 0//0注册 1 找回密码
    /**
     * Kept with its plus sign because it is shown in et_area; each request gets a copy with "+"
     * removed, so "+86" is sent as "86".
     */
    private var countryCode = "+86"
    /**
     * Tracks whether et_pass shows plain text; it flips on each tap of its eye icon and starts
     * hidden.
     */
    private var passIsShow = false
    private var confirmIsShow = false

    /**
     * Values for the "type" extra; initView treats any value other than REGISTER as password
     * recovery.
     */
    companion object {
        val REGISTER = 0
        val FORGET_PASS = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        this.title = ""

        intent.apply {
            // With no extra, the screen opens in REGISTER mode.
            featuresType = getIntExtra("type", REGISTER)
        }

        initView()
    }

    /**
     * 初始化view
     */
    private fun initView() {

        // The mode page is built before choosePhone, so the phone tab is always the first one
        // selected, and in recovery mode its image and label overwrite the defaults.
        if (featuresType == REGISTER) {
            registerPage()
        } else {
            forgetPassPage()
        }
        choosePhone()
        initListener()
    }

    private fun initListener() {
        // Opens the area picker; the chosen code comes back in onActivityResult under the same
        // request code.
        et_area.setOnClickListener {
            val intent = Intent(this@RegisterActivity, ChooseAreaActivity::class.java)
            startActivityForResult(intent, ChooseAreaActivity.CHOOSE_COUNTRY_CODE)
        }
        tv_phone_reg.setOnClickListener {
            // Inputs are cleared before the tab switches, so a phone number is not left in the
            // email field once the input type and hint change.
            clearViewData()
            choosePhone()
        }
        tv_email_reg.setOnClickListener {
            clearViewData()
            chooseEmail()
        }
        tv_login_had_account.setOnClickListener {
            finish()
        }

        iv_is_show_pass.setOnClickListener {
            // The state is flipped first, and then the helper applies it to the icon and the
            // field.
            passIsShow = !passIsShow

            Utils.isShowPass(passIsShow, iv_is_show_pass, et_pass)
        }

        iv_is_show_confirm.setOnClickListener {
            confirmIsShow = !confirmIsShow

            Utils.isShowPass(confirmIsShow, iv_is_show_confirm, et_confirm)
        }

        tv_send_email_code.setOnClickListener {
            // The email is checked before any request; registration sends otype 1, recovery sends
            // AppConstant.FIND_PWD_EMAIL.
            if (!StringUtils.checkEmail(et_account.text.toString())) {
                UIUtils.showToast(getString(R.string.toast_email_error))
                return@setOnClickListener
            }
            if (featuresType == REGISTER) {
                sendEmailVerifyCode(et_account.text.toString(), 1)
            } else {
                sendEmailVerifyCode(et_account.text.toString(), AppConstant.FIND_PWD_EMAIL)
            }
        }

        tv_send_mobile_code.setOnClickListener {

            // Only emptiness is checked for a mobile number; the format is left to the server.
            if (TextUtils.isEmpty(et_account.text.toString())) {
                UIUtils.showToast(getString(R.string.toast_no_mobile))
                return@setOnClickListener
            }
            if (featuresType == REGISTER) {
                sendMobileVerifyCode(countryCode.replace("+", ""), et_account.text.toString(), 1)
            } else {
                sendMobileVerifyCode(countryCode.replace("+", ""), et_account.text.toString(), AppConstant.FIND_PWD_MOBILE)
            }
        }

        // Checks run in order (account, verification code, password rule, matching confirmation,
        // then terms in register mode), and the first failure stops the request.
        btn_confirm.setOnClickListener {
            val account = et_account.text.toString()
            val verify = et_verify_code.text.toString()
            val pass = et_pass.text.toString()
            // Stripped once here so that both mobile requests get the bare code.
            val countryCodeE = countryCode.replace("+", "")

            if (chooseType == 0) {
                if (TextUtils.isEmpty(account)) {
                    UIUtils.showToast(getString(R.string.toast_no_mobile))
                    return@setOnClickListener
                }
            } else {
                if (!StringUtils.checkEmail(account)) {
                    UIUtils.showToast(getString(R.string.toast_email_error))
                    return@setOnClickListener
                }
            }

            if (TextUtils.isEmpty(verify)) {
                UIUtils.showToast(getString(R.string.toast_no_verify_code))
                return@setOnClickListener
            }

            // A failed password check returns with no toast from this listener.
            if (!StringUtils.checkPass(pass)) {
                return@setOnClickListener
            }

            if (et_pass.text.toString() != et_confirm.text.toString()) {
                UIUtils.showToast(getString(R.string.toast_pass_inconsistent))
                return@setOnClickListener
            }


            // In recovery mode the terms box is hidden and not checked, so recovery needs only the
            // shared checks.
            if (featuresType == REGISTER) {
                if (!cb_terms.isChecked) {
                    UIUtils.showToast(getString(R.string.toast_reg_terms))
                    return@setOnClickListener
                }
                if (chooseType == 0) {
                    registerByMobile(countryCodeE, account, pass, verify)
                } else {
                    registerByEmail(account, pass, verify)
                }
            } else {
                if (chooseType == 0) {
                    findPassByMobile(account, countryCodeE, verify, pass)
                } else {
                    findPassByEmail(account, verify, pass)
                }
            }

        }
    }

    /**
     * Every input is emptied, the Google code field included, while both password visibility
     * toggles keep their current state.
     */
    private fun clearViewData() {
        et_account.setText("")
        et_verify_code.setText("")
        et_google_code.setText("")
        et_pass.setText("")
        et_confirm.setText("")
    }

    /**
     * 注册界面
     */
    private fun registerPage() {
        // Shows the tab row, the terms and the reminder, and hides the recovery image and label.
        ll_reg_type.visibility = View.VISIBLE
        btn_confirm.text = getString(R.string.register)
        ll_term.visibility = View.VISIBLE
        ll_remind.visibility = View.VISIBLE
        iv_find_pass.visibility = View.GONE
        tv_find_pass.visibility = View.GONE
        //备注：注册条款颜色处理
        val term = getString(R.string.reg_term) + " " + getString(R.string.terms_service) + " " + getString(R.string.privacy_protection)
        // The +1 skips the space after reg_term; for example, if reg_term is 10 characters and
        // terms_service is 8, characters 11 to 18 are colored.
        val termStartIndex = getString(R.string.reg_term).length + 1
        val termEndIndex = termStartIndex + getString(R.string.terms_service).length
        val spannableString = SpannableString(term)
        val span = ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent))
        // Only the terms_service part is colored; the privacy_protection text after it keeps the
        // default color.
        spannableString.setSpan(span, termStartIndex, termEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_reg_term.setText(spannableString)
    }

    /**
     * 找回密码界面
     */
    private fun forgetPassPage() {
        // ll_reg_type is not changed here, so the layout's own visibility decides whether the tabs
        // show in recovery mode.
        btn_confirm.text = getString(R.string.find_pass)
        ll_term.visibility = View.GONE
        // INVISIBLE keeps the reminder's space in the layout, while GONE on ll_term collapses it.
        ll_remind.visibility = View.INVISIBLE
        iv_find_pass.visibility = View.VISIBLE
        tv_find_pass.visibility = View.VISIBLE

    }

    private fun choosePhone() {
        chooseType = 0
        // The selected tab gets white text and the highlight background, and the other tab is
        // reset, so only one tab looks active at a time.
        tv_phone_reg.setTextColor(Color.WHITE)
        tv_phone_reg.background = getDrawable(R.drawable.bg_tab_top_s)
        tv_email_reg.setTextColor(ContextCompat.getColor(this, R.color.colorTabNormal))
        tv_email_reg.background = null
        tv_send_mobile_code.visibility = View.VISIBLE
        tv_send_email_code.visibility = View.GONE
        til_login_type.hint = getString(R.string.phone_num)
        iv_account.setImageResource(R.drawable.ic_phone)
        // A phone keyboard is used for the account field; chooseEmail switches it to an email text
        // keyboard.
        et_account.inputType = InputType.TYPE_CLASS_PHONE
        ll_area.visibility = View.VISIBLE
        ll_google_code.visibility = View.GONE
        // The recovery image and label only change in FORGET_PASS mode, because registerPage hides
        // them.
        if (featuresType == FORGET_PASS) {
            iv_find_pass.setImageResource(R.drawable.img_find_pass_by_mobile)
            tv_find_pass.text = getString(R.string.find_by_phone)
        }
    }

    private fun chooseEmail() {
        // Mirrors choosePhone: swaps the tab colors, the send button, the hint, the icon and the
        // keyboard type for email.
        chooseType = 1
        tv_phone_reg.setTextColor(ContextCompat.getColor(this, R.color.colorTabNormal))
        tv_phone_reg.background = null
        tv_email_reg.setTextColor(Color.WHITE)
        tv_email_reg.background = getDrawable(R.drawable.bg_tab_top_s)
        tv_send_mobile_code.visibility = View.GONE
        tv_send_email_code.visibility = View.VISIBLE
        til_login_type.hint = getString(R.string.email)
        iv_account.setImageResource(R.drawable.ic_mail)
        et_account.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        //找回密码都没有区域和谷歌验证码
        ll_area.visibility = if (featuresType == FORGET_PASS) View.GONE else View.INVISIBLE
        ll_google_code.visibility = if (featuresType == FORGET_PASS) View.GONE else View.GONE
        if (featuresType == FORGET_PASS) {
            iv_find_pass.setImageResource(R.drawable.img_find_pass_by_email)
            tv_find_pass.text = getString(R.string.find_by_email)
        }

    }

    /**
     * 发送短信验证码
     */
    private fun sendMobileVerifyCode(countryCode: String, mobile: String, otype: Int) {

        // Disabled at once to stop repeat sends; it is enabled again by onError, by onComplete or
        // when the countdown ends.
        tv_send_mobile_code.isClickable = false
        HttpClient.instance.sendMobileVerifyCode(countryCode, mobile, otype)
                .compose<HttpResult<String>>(this.bindUntilEvent<HttpResult<String>>(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .flatMap<Long> { result ->
                    if (result.isSuccess) {
                        // A successful reply starts a tick every second from 0, bound to DESTROY
                        // as well, so the countdown stops when the activity is destroyed.
                        Observable.interval(1, TimeUnit.SECONDS).compose<Long>(this@RegisterActivity.bindUntilEvent<Long>(ActivityEvent.DESTROY))
                    } else {
                        UIUtils.showToast(result.msg)
                        // A failed reply completes at once with no ticks, so onComplete enables
                        // the button again right away.
                        Observable.empty<Long>()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    // Kept so that onNext can end the interval, which would otherwise never
                    // complete on its own.
                    var disposable: Disposable? = null

                    override fun onSubscribe(d: Disposable) {
                        disposable = d

                    }

                    override fun onNext(t: Long) {
                        // Counts down from codeTimeOut: with a timeout of 60, tick 0 shows
                        // "60s重新发送", tick 59 shows "1s重新发送", and tick 60 resets the button.
                        tv_send_mobile_code.text = "${AppConstant.codeTimeOut - t}s重新发送"
                        tv_send_mobile_code.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.colorTextLogin))
                        // Disposing stops the ticks but does not call onComplete, so the button is
                        // enabled and restyled here directly.
                        if (t == AppConstant.codeTimeOut.toLong()) {
                            tv_send_mobile_code.text = getString(R.string.click_here)
                            tv_send_mobile_code.isClickable = true
                            tv_send_mobile_code.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.colorAccent))
                            disposable?.dispose()
                        }
                    }

                    // A network or request error enables the button again so the user can retry,
                    // with no countdown.
                    override fun onError(e: Throwable) {
                        tv_send_mobile_code.isClickable = true
                        UIUtils.showToast(getString(R.string.warn_net_exception))
                    }

                    override fun onComplete() {
                        tv_send_mobile_code.isClickable = true
                    }
                })

    }

    /**
     * 发送邮箱验证码
     */
    private fun sendEmailVerifyCode(email: String, otype: Int) {

        // Same flow as sendMobileVerifyCode, but for tv_send_email_code and the email endpoint.
        tv_send_email_code.isClickable = false
        HttpClient.instance.sendEmailVerifyCode(email, otype)
                .compose<HttpResult<String>>(this.bindUntilEvent<HttpResult<String>>(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .flatMap<Long> { t ->
                    if (t.isSuccess) {
                        Observable.interval(1, TimeUnit.SECONDS).compose<Long>(this@RegisterActivity.bindUntilEvent<Long>(ActivityEvent.DESTROY))
                    } else {
                        UIUtils.showToast(t.msg)
                        Observable.empty<Long>()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    var disposable: Disposable? = null

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: Long) {
                        tv_send_email_code.text = "${AppConstant.codeTimeOut - t}s重新发送"
                        tv_send_email_code.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.colorTextLogin))
                        // At tick codeTimeOut the button returns to its clickable accent style and
                        // the interval is disposed.
                        if (t == AppConstant.codeTimeOut.toLong()) {

                            tv_send_email_code.text = getString(R.string.click_here)
                            tv_send_email_code.isClickable = true
                            tv_send_email_code.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.colorAccent))
                            disposable?.dispose()
                        }
                    }

                    override fun onError(e: Throwable) {
                        tv_send_email_code.isClickable = true
                        UIUtils.showToast(getString(R.string.warn_net_exception))
                    }

                    override fun onComplete() {
                        tv_send_email_code.isClickable = true
                    }
                })

    }

    /**
     * 用手机号注册
     */
    private fun registerByMobile(country_code: String, mobile: String, passwd: String, verifycode: String) {
        // bindToLifecycle ties the request to the activity lifecycle, so no result reaches a
        // destroyed screen.
        HttpClient.instance.regMobile(country_code, mobile, passwd, verifycode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        showToast(getString(R.string.regist_success))
                        // The password the user just typed is stored through LoginManager before
                        // the screen closes.
                        LoginManager.getInstance(this@RegisterActivity).saveLoginPwd(passwd)
                        finish()
                    }
                })


    }

    /**
     * 用邮箱注册
     */
    private fun registerByEmail(email: String, passwd: String, verifycode: String) {
        // Same flow as registerByMobile, without a country code.
        HttpClient.instance.regEmail(email, passwd, verifycode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        showToast(getString(R.string.regist_success))
                        LoginManager.getInstance(this@RegisterActivity).saveLoginPwd(passwd)
                        finish()
                    }
                })
    }

    /**
     * 通过手机找回密码
     */
    private fun findPassByMobile(mobile: String, countryCode: String, verfiycode: String, loginpwd: String) {

        // Argument order differs from registerByMobile: mobile first, then the country code.
        HttpClient.instance.findPassByMobile(mobile, countryCode, verfiycode, loginpwd)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {

                    }

                    // The work is done in this overload, which also gets the server message and
                    // shows it as the toast before closing.
                    override fun onHandleSuccess(t: Any?, msg: String?) {
                        super.onHandleSuccess(t, msg)
                        LoginManager.getInstance(this@RegisterActivity).saveLoginPwd(loginpwd)
                        LoginManager.getInstance().saveLoginPwd("")
                        UIUtils.showToast(msg)
                        finish()
                    }
                })


    }

    /**
     * 通过邮箱找回密码
     */
    private fun findPassByEmail(email: String, verfiycode: String, loginpwd: String) {
        HttpClient.instance.findPassByEmail(email, verfiycode, loginpwd)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(t: String?) {

                    }

                    override fun onHandleSuccess(t: String?, msg: String?) {
                        // Same success handling as findPassByMobile, typed to a String result.
                        super.onHandleSuccess(t, msg)
                        LoginManager.getInstance(this@RegisterActivity).saveLoginPwd(loginpwd)
                        LoginManager.getInstance().saveLoginPwd("")
                        UIUtils.showToast(msg)
                        finish()
                    }
                })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply from the area picker is used; a cancel leaves countryCode and
        // et_area unchanged.
        if (requestCode == ChooseAreaActivity.CHOOSE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            countryCode = data?.getStringExtra("countryCode")!!
            // Shows the area name followed by the code in parentheses; the replace calls at send
            // time work whether or not the code has a plus sign.
            et_area.setText(data!!.getStringExtra("area") + "(" + countryCode + ")")
        }
    }

    /**
     * Only calls super; the Rx chains bound to DESTROY or to the lifecycle are ended by that
     * event.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
