/*
 * Runs one screen that, depending on the integer "type" extra, binds a phone or email, verifies
 * the current one, binds a replacement, or edits a nickname. onCreate reads the mode and the
 * logged-in user. initView then calls one choose* method to reshape the shared layout and set the
 * code-type fields, and wires the listeners. The confirm button checks the inputs for the active
 * mode and makes one HttpClient request. Binding requests update the user cached in LoginManager
 * and finish, while the two verify steps reopen this activity in the matching rebind mode. The two
 * code buttons request an SMS or email code and run a per-second countdown that keeps the button
 * disabled until it ends.
 */
package com.selvolio.chainup.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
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
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.UIUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_bind_phone_or_email.*

/**
 *
 *   绑定手机、 邮箱视图（包含验证手机原手机、邮箱原邮箱）
 */
class BindPhoneOrEmailActivity : BaseActivity() {

    // Area code used for phone requests. onActivityResult replaces it with the chooser result, and
    // the "+" is stripped before sending. Until a choice is made it keeps this default, while
    // et_area shows the default_area string.
    var countryCode: String = "+86"
    // Logged-in user, read once in onCreate. The code buttons and chooseChangeName read its stored
    // mobile, country code, email and username.
    var mUser:UserInfo.User?=null
    // Set by the phone choose* methods and sent as the last argument of sendMobileVerifyCode. The
    // email modes never set it, so their phone-code request carries -1.
    var codeMobileType: Int = -1// 获取手机验证码的type
    // Set to 2 by every email choose* method and sent with sendEmailVerifyCode. It stays -1 in the
    // phone and nickname modes.
    var codeEmailType = -1 // 获取邮箱验证码的type

    // One of the CODE_* values from the launching intent, or -1 when the extra is missing. -1
    // matches no branch in initView or the listeners.
    var type:Int = -1 // 启动页面类型
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone_or_email)
        type = intent.getIntExtra("type",-1)
        // Without a logged-in user the method returns before initView, so no mode is applied and
        // no listener is attached. This keeps the mUser!! reads in the listeners from running
        // before mUser is assigned.
        if(LoginManager.getInstance(this).user==null) return
        mUser =  LoginManager.getInstance(this).user.user
        initView()
    }

    private fun initView() {
        // Sets only the display text. countryCode keeps its default until the chooser returns.
        et_area.setText(getString(R.string.default_area))
        // At most one choose* call runs. It must come before any code request, because it is where
        // codeMobileType or codeEmailType gets set.
        if(type== CODE_BIND_MOBILE){
            chooseBindMobile()
        }
        else if(type== CODE_CERT_MOBILE){
            chooseCertMobile()
        }
        else if(type== CODE_REBIND_MOBILE){
            chooseReBindMobile()
        }
        else if(type== CODE_BIND_EMAIL){
            chooseBindEmail()
        }
        else if(type== CODE_CERT_EMAIL){
            chooseCertEmail()
        }
        else if(type== CODE_REBIND_EMAIL){
            chooseRebindEmail()
        }
        else if(type== CODE_CHANGE_NAME){
            chooseChangeName()
        }
        // Listeners are attached after the mode is applied, for every type value including unknown
        // ones.
        initListener()
    }

    // 监听器
    private fun initListener() {
        // 选择区号
        et_area.setOnClickListener {
            // The result comes back in onActivityResult under CHOOSE_COUNTRY_CODE.
            val intent = Intent(this@BindPhoneOrEmailActivity, ChooseAreaActivity::class.java)
            startActivityForResult(intent, ChooseAreaActivity.CHOOSE_COUNTRY_CODE)
        }
        // 确认
        btn_confirm.setOnClickListener {
            // The chosen area code without its "+", as the SMS request sends it, goes to bindMobile
            // and rebindMobileTwo. et_area shows only its display text.
            val inputArea = countryCode.replace("+", "").trim()
            // All three fields are read in every mode, even when their rows are hidden. Only the
            // ones the active mode needs are checked below.
            val inputPhoneOrEmail = et_one.text.toString().trim()
            val inputCodePhone = et_code_phone.text.toString().trim()
            val inputCodeEmail = et_code_email.text.toString().trim()
            // Checks run in order. The first failure shows a toast and returns, so no request is
            // sent with a missing input.
            if (type == CODE_BIND_MOBILE) {     // 绑定手机
                if (TextUtils.isEmpty(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_mobile))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(inputCodePhone)) {
                    UIUtils.showToast(getString(R.string.toast_no_verify_code))
                    return@setOnClickListener
                }
                // Example: with countryCode "+44" the request gets area "44", and on success that
                // stripped value is stored as the user's countrycode.
                bindMobile(inputArea, inputPhoneOrEmail, inputCodePhone)
            } else if (type == CODE_CERT_MOBILE) {  // 验证原手机
                if (TextUtils.isEmpty(inputCodePhone)) {
                    UIUtils.showToast(getString(R.string.toast_no_verify_code))
                    return@setOnClickListener
                }
                // Only the code is sent. The number shown in et_one is the stored one and is not
                // read for this request.
                rebindMobileOne(inputCodePhone)
            } else if (type == CODE_REBIND_MOBILE) { // 绑定新手机
                if (TextUtils.isEmpty(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_mobile))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(inputCodePhone)) {
                    UIUtils.showToast(getString(R.string.toast_no_verify_code))
                    return@setOnClickListener
                }
                rebindMobileTwo(inputArea, inputPhoneOrEmail, inputCodePhone)
            } else if (type == CODE_BIND_EMAIL) {  // 绑定邮箱
                // The address is tested with StringUtils.checkEmail rather than an emptiness
                // check, the same test tv_code_email applies before sending a code.
                if (!StringUtils.checkEmail(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_email_error))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(inputCodeEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_verify_code))
                    return@setOnClickListener
                }
                // Only the email code is required here. The phone code is forwarded as typed and
                // may be empty.
                bindEmail(inputPhoneOrEmail, inputCodeEmail, inputCodePhone)
            } else if (type == CODE_CERT_EMAIL) {    // 验证原邮箱
                if (TextUtils.isEmpty(inputCodeEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_verify_code))
                    return@setOnClickListener
                }
                // On success this screen reopens in CODE_REBIND_EMAIL mode; see rebindEmailOne.
                rebindEmailOne(inputCodeEmail)
            } else if (type == CODE_REBIND_EMAIL) { // 绑定新邮箱
                if (!StringUtils.checkEmail(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_email_error))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(inputCodeEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_email_verification_code))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(inputCodePhone)) {
                    UIUtils.showToast(getString(R.string.toast_no_mobile_verification_code))
                    return@setOnClickListener
                }
                // This mode needs both codes: the email code sent to the new address, and the
                // phone code sent to the stored mobile.
                rebindEmailTwo(inputPhoneOrEmail, inputCodeEmail, inputCodePhone)
            }else if(type== CODE_CHANGE_NAME){  // 修改昵称
                if (TextUtils.isEmpty(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_nickname))
                    return@setOnClickListener
                }
                changeName(inputPhoneOrEmail)
            }

        }
        // The target number depends on the mode. It is the typed number in the two phone-binding
        // modes, and the stored number when verifying the phone or binding or rebinding an email.
        // The three if blocks test disjoint type values, so at most one runs. In CODE_CERT_EMAIL
        // and CODE_CHANGE_NAME the button does nothing.
        tv_code_phone.setOnClickListener {
            // 获取手机验证码
            val inputArea = countryCode.replace("+", "").trim()
            val inputPhoneOrEmail = et_one.text.toString().trim()
            if (type == CODE_BIND_MOBILE || type == CODE_REBIND_MOBILE) {
                if (TextUtils.isEmpty(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_no_mobile))
                    return@setOnClickListener
                }
                sendMobileVerifyCode(inputArea, inputPhoneOrEmail)
            }
            if (type == CODE_CERT_MOBILE) {
                // Uses the account's stored country code and number, not the text in et_one.
                sendMobileVerifyCode(mUser!!.countrycode, mUser!!.mobile)
            }
            if (type == CODE_BIND_EMAIL || type == CODE_REBIND_EMAIL) {
                // The email modes also need a phone code. It always goes to the stored mobile and
                // is sent with the current codeMobileType.
                sendMobileVerifyCode(mUser!!.countrycode, mUser!!.mobile)
            }

        }
        tv_code_email.setOnClickListener {
            // 获取邮箱验证码
            val inputPhoneOrEmail = et_one.text.toString().trim()

            // The binding modes send to the typed address after a format check. The verify mode
            // sends to the stored email.
            if (type == CODE_BIND_EMAIL || type == CODE_REBIND_EMAIL) {
                if (!StringUtils.checkEmail(inputPhoneOrEmail)) {
                    UIUtils.showToast(getString(R.string.toast_email_error))
                    return@setOnClickListener
                }
                sendEmailVerifyCode(inputPhoneOrEmail)
            }
            if (type == CODE_CERT_EMAIL) {
                sendEmailVerifyCode(mUser!!.email)
            }

        }
    }

    /**
     * 绑定手机
     * @param area 区号(86)
     * @param phone 手机号码
     * @param code 短信验证码
     */
    private fun bindMobile(area: String, phone: String, code: String) {
        // The request runs on an io thread and its result is handled on the main thread.
        // bindToLifecycle ties the subscription to this activity, so a result that arrives after
        // the matching lifecycle event is not delivered.
        HttpClient.instance.bindMobile(area, phone, code)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<String>() {
                // On success, the user object from LoginManager is changed in place and saved
                // before finish, so the new number and area are persisted together.
                override fun onHandleSuccess(t: String?) {
                    val user = LoginManager.getInstance(this@BindPhoneOrEmailActivity).user
                    user.user.mobile = phone
                    user.user.countrycode = area
                    LoginManager.getInstance(this@BindPhoneOrEmailActivity).saveUser(user)
                    finish()
                }
            })
    }

    /**
     * 验证手机（原手机）
     * @param code 短信验证码
     */
    private fun rebindMobileOne(code: String) {
        HttpClient.instance.rebindMobileOne(code)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<String>() {
                override fun onHandleSuccess(t: String?) {
                    // Verification is step one of two. On success a new instance opens in
                    // CODE_REBIND_MOBILE mode and this one finishes, so it is not left on the back
                    // stack behind the next step.
                    val intent = Intent(this@BindPhoneOrEmailActivity, BindPhoneOrEmailActivity::class.java)
                    intent.putExtra("type", CODE_REBIND_MOBILE)
                    jumpToActivity(intent)
                    finish()
                }
            })
    }
    /**
     * 绑定新手机
     * @param area 区号
     * @param phone 手机
     * @param code 验证码
     */
    private fun rebindMobileTwo(area: String, phone: String, code: String) {
        // Step two of a phone change, normally reached through rebindMobileOne's success. Like
        // bindMobile, it stores the stripped area and the new number once the request succeeds.
        HttpClient.instance.rebindMobileTwo(area, phone, code)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<String>() {
                override fun onHandleSuccess(t: String?) {
                    val user = LoginManager.getInstance(this@BindPhoneOrEmailActivity).user
                    user.user.countrycode = area
                    user.user.mobile = phone
                    LoginManager.getInstance(this@BindPhoneOrEmailActivity).saveUser(user)
                    finish()
                }
            })
    }

    /**
     * 绑定邮箱
     * @param email 邮箱
     * @param emailCode 邮箱验证码
     * @param phoneCode 手机验证码
     */
    private fun bindEmail(email: String, emailCode: String, phoneCode: String) {
        HttpClient.instance.bindEmail(email, emailCode, phoneCode)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<String>() {
                // Only the email field of the cached user changes; the mobile is left as it was.
                override fun onHandleSuccess(t: String?) {
                    val user = LoginManager.getInstance(this@BindPhoneOrEmailActivity).user
                    user.user.email = email
                    LoginManager.getInstance(this@BindPhoneOrEmailActivity).saveUser(user)
                    finish()
                }
            })
    }
    /**
     * 验证邮箱
     * @param code 邮箱验证码
     */
    private fun rebindEmailOne(code: String) {
        HttpClient.instance.rebindEmailOne(code)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<String>() {
                override fun onHandleSuccess(t: String?) {
                    // Same two-step hand-off as rebindMobileOne, opening the email rebind mode
                    // instead.
                    val intent = Intent(this@BindPhoneOrEmailActivity, BindPhoneOrEmailActivity::class.java)
                    intent.putExtra("type", CODE_REBIND_EMAIL)
                    jumpToActivity(intent)
                    finish()
                }
            })
    }
    /**
     * 绑定新邮箱
     * @param email 邮箱
     * @param emailCode 邮箱验证码
     * @param phoneCode 手机验证码
     */
    private fun rebindEmailTwo(email: String, emailCode: String, phoneCode: String) {
        // Step two of an email change. As in bindEmail, only the cached email is updated on
        // success.
        HttpClient.instance.rebindEmailTwo(email, emailCode, phoneCode)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<String>() {
                override fun onHandleSuccess(t: String?) {
                    val user = LoginManager.getInstance(this@BindPhoneOrEmailActivity).user
                    user.user.email = email
                    LoginManager.getInstance(this@BindPhoneOrEmailActivity).saveUser(user)
                    finish()
                }
            })
    }
    /**
     * 用于绑定手机、验证手机、原手机绑定新手机时填写新手机=>获取验证码
     * @param area 区号
     * @param phone phone
     */
    private fun sendMobileVerifyCode(area: String, phone: String) {
        // The send button is disabled before the request goes out, so repeated taps cannot fire
        // more SMS requests. It is clickable again when the countdown reaches codeTimeOut or the
        // request fails.
        tv_code_phone.isClickable = false
        // bindUntilEvent(DESTROY) ends the whole chain when the activity is destroyed, and
        // subscribeOn puts the request on an io thread.
        HttpClient.instance.sendMobileVerifyCode(area, phone, codeMobileType)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .flatMap {
                // A successful reply becomes a ticker emitting 0, 1, 2, ... with the first tick
                // one second after the reply. A failed reply shows its message and becomes an
                // empty stream, which completes at once so onComplete re-enables the button. The
                // ticker is also bound to this activity's lifecycle and completes when that
                // binding ends.
                return@flatMap if (it.isSuccess) {
                    Observable.interval(1, TimeUnit.SECONDS).bindToLifecycle(this)
                } else {
                    UIUtils.showToast(it.msg)
                    return@flatMap Observable.empty<Long>()
                }

            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                // Saved in onSubscribe so that onNext can stop the otherwise endless ticker once
                // the countdown reaches its end.
                var disposable: Disposable? = null
                override fun onNext(t: Any) {
                    // (t as Number).toLong() has type Long, so this call resolves to the Long
                    // overload below rather than to itself.
                    onNext((t as Number).toLong())
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                fun onNext(t: Long) {
                    // Shows the seconds left. With a codeTimeOut of 60, tick 0 shows "60s" and
                    // tick 59 shows "1s", each followed by the resend text.
                    tv_code_phone.setText("${AppConstant.codeTimeOut - t.toInt()}s" + getString(R.string.resend))
                    tv_code_phone.setTextColor(ContextCompat.getColor(this@BindPhoneOrEmailActivity,R.color.colorTextLogin))
                    // At tick codeTimeOut the countdown text is replaced by click_here, the button
                    // is enabled and recoloured, and the subscription is disposed. Disposing does
                    // not call onComplete, which is why the button is enabled on this branch.
                    if (t.toInt() == AppConstant.codeTimeOut) {
                        tv_code_phone.setText(getString(R.string.click_here))
                        tv_code_phone.isClickable = true
                        tv_code_phone.setTextColor(ContextCompat.getColor(this@BindPhoneOrEmailActivity,R.color.colorAccent))
                        disposable?.dispose()
                    }
                }

                // Reached when a failed reply's empty stream completes, or when the lifecycle
                // binding ends the ticker. Only clickability is restored; the label keeps whatever
                // it last showed.
                override fun onComplete() {
                    tv_code_phone.isClickable = true
                }

                // An error from the request also re-enables the button, with a general
                // network-error toast instead of the server message.
                override fun onError(e: Throwable) {
                    tv_code_phone.isClickable = true
                    UIUtils.showToast(getString(R.string.warn_net_exception))
                }
            })
    }
    /**
     * 获取验证码（绑定新邮箱，验证邮箱时候获取验证码）
     * @param email 邮箱
     */
    private fun sendEmailVerifyCode(email: String) {
        // The email button is disabled before sending and is re-enabled when its own countdown
        // finishes or the request fails. It is independent of the phone button.
        tv_code_email.isClickable = false

        // Same request-then-countdown chain as sendMobileVerifyCode, with codeEmailType and
        // tv_code_email in place of the phone values.
        HttpClient.instance.sendEmailVerifyCode(email, codeEmailType)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .flatMap {
                return@flatMap if (it.isSuccess) {
                    Observable.interval(1, TimeUnit.SECONDS).bindToLifecycle(this)
                } else {
                    UIUtils.showToast(it.msg)
                    return@flatMap Observable.empty<Long>()
                }

            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                var disposable: Disposable? = null
                override fun onNext(t: Any) {
                    onNext((t as Number).toLong())
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                fun onNext(t: Long) {
                    // With a codeTimeOut of 60, ticks 0 through 59 show "60s" down to "1s". Tick
                    // 60 is the last one and is handled below.
                    tv_code_email.setText("${AppConstant.codeTimeOut - t.toInt()}s" + getString(R.string.resend))
                    tv_code_email.setTextColor(ContextCompat.getColor(this@BindPhoneOrEmailActivity,R.color.colorTextLogin))
                    if (t.toInt() == AppConstant.codeTimeOut) {
                        tv_code_email.setText(getString(R.string.click_here))
                        tv_code_email.isClickable = true
                        tv_code_email.setTextColor(ContextCompat.getColor(this@BindPhoneOrEmailActivity,R.color.colorAccent))
                        // Disposing skips onComplete, so clickability is restored here.
                        disposable?.dispose()
                    }
                }

                override fun onComplete() {
                    tv_code_email.isClickable = true
                }

                override fun onError(e: Throwable) {
                    tv_code_email.isClickable = true
                    UIUtils.showToast(getString(R.string.warn_net_exception))
                }
            })
    }
    /**
     * 绑定手机
     */
    private fun chooseBindMobile() {
        // Fresh phone bind: et_one takes a typed phone number and the email-code row is hidden.
        setTitle(getString(R.string.title_bind_phone))
        tv_header.setText(getString(R.string.original_mobile))
        codeMobileType = 2
        ll_code_email.visibility = View.GONE
        iv_one.setImageResource(R.drawable.ic_phone)
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_bind_mobile))
        et_one.inputType = InputType.TYPE_CLASS_PHONE
        et_code_phone.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code))
        et_code_phone.inputType = InputType.TYPE_CLASS_NUMBER
        btn_confirm.setText(getString(R.string.determine_bind))
    }

    /**
     * 验证手机
     */
    private fun chooseCertMobile() {
        setTitle(getString(R.string.title_verification_phone))
        tv_header.setText(getString(R.string.original_mobile))
        // Verify mode uses the same code type as CODE_REBIND_MOBILE. et_one is made non-focusable
        // and filled with the stored mobile, so it only displays the number being checked.
        codeMobileType = 3
        ll_code_email.visibility = View.GONE
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_bind_mobile))
        iv_one.setImageResource(R.drawable.ic_phone)
        et_one.isFocusableInTouchMode = false
        et_one.isFocusable = false
        et_code_phone.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_mobile))
        et_code_phone.inputType = InputType.TYPE_CLASS_NUMBER
        // Read from LoginManager directly rather than from mUser; both come from the same
        // logged-in user in onCreate.
        et_one.setText(LoginManager.getInstance(this).user.user.mobile)
        btn_confirm.setText(getString(R.string.next))
    }
    /**
     * 重绑定手机
     */
    private fun chooseReBindMobile() {
        setTitle(getString(R.string.title_rebind_phone))
        tv_header.setText(getString(R.string.new_mobile))
        // Same code type as the verify step, so both steps of a phone change request codes with
        // type 3.
        codeMobileType = 3
        iv_one.setImageResource(R.drawable.ic_phone)
        ll_code_email.visibility = View.GONE
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_bind_mobile))
        et_one.inputType = InputType.TYPE_CLASS_PHONE
        et_code_phone.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_mobile))
        et_code_phone.inputType = InputType.TYPE_CLASS_NUMBER
        btn_confirm.setText(getString(R.string.determine_bind))
    }
    /**
     * 绑定邮箱
     */
    private fun chooseBindEmail() {
        setTitle(getString(R.string.title_bind_email))
        tv_header.setText(getString(R.string.original_email))
        codeEmailType = 2
        iv_one.setImageResource(R.drawable.ic_mail)
        // The email modes hide the area row. The phone-code row stays visible here because the
        // confirm path passes a phone code along with the email code.
        ll_area.visibility = View.GONE
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_bind_email))
        et_code_email.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_email))
        et_code_phone.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_mobile))
        btn_confirm.setText(getString(R.string.determine_bind))
    }
    /**
     * 验证邮箱
     */
    private fun chooseCertEmail() {
        setTitle(getString(R.string.title_verification_email))
        tv_header.setText(getString(R.string.original_email))
        codeEmailType = 2
        iv_one.setImageResource(R.drawable.ic_mail)
        ll_area.visibility = View.GONE
        // Verify-email needs only the email code, so the phone-code row is hidden as well.
        ll_code_phone.visibility = View.GONE
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_bind_email))
        et_one.isFocusable = false
        et_one.isFocusableInTouchMode = false
        // Filled with the stored address, which tv_code_email sends to in this mode.
        et_one.setText(LoginManager.getInstance(this).user.user.email)
        et_code_email.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_email))
        btn_confirm.setText(getString(R.string.determine_bind))
    }
    /**
     * 重绑定邮箱
     */
    private fun chooseRebindEmail() {
        setTitle(getString(R.string.title_rebind_email))
        tv_header.setText(getString(R.string.new_email))
        codeEmailType = 2
        iv_one.setImageResource(R.drawable.ic_mail)
        ll_area.visibility = View.GONE
        // Unlike chooseCertEmail, et_one stays editable, because the new address is typed here and
        // checked with checkEmail before any code is sent.
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_bind_email))
        et_code_email.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_email))
        et_code_phone.hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_mobile))
        btn_confirm.setText(getString(R.string.determine_bind))
    }
    /**
     * 昵称
     */
    private fun chooseChangeName() {
        // Hides the header, the area row and both code rows, so only et_one and the confirm button
        // remain. et_one is prefilled with the current username when a user exists.
        tv_header.visibility = View.GONE
        ll_area.visibility = View.GONE
        ll_code_email.visibility = View.GONE
        ll_code_phone.visibility = View.GONE
        ll_area.visibility = View.GONE
        ll_area.visibility = View.GONE
        et_one.hint = StringUtils.getEditHintString(getString(R.string.hint_change_name))
        if(mUser!=null)
            et_one.setText(mUser!!.username)
        btn_confirm.setText(getString(R.string.confirm))
    }
    /**
     * 修改昵称
     */
    private fun changeName(nickName: String) {

    }
    /**
     * 启动区号选择,选择区号返回值
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ChooseAreaActivity.CHOOSE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            // The !! throws if the result has no intent or no countryCode extra. The value is
            // stored as returned, and the "+" is removed only when a request is built.
            countryCode = data?.getStringExtra("countryCode")!!
            val area = data.getStringExtra("area")
            // Example: an area name X with countryCode "+44" is displayed as X(+44).
            et_area.setText(area + "(" + countryCode + ")")
        }
    }

    // Values for the "type" extra. This activity's own verify steps relaunch it with
    // CODE_REBIND_MOBILE or CODE_REBIND_EMAIL.
    companion object {
        val CODE_BIND_MOBILE = 0     // 绑定手机
        val CODE_CERT_MOBILE = 1     // 验证手机
        val CODE_REBIND_MOBILE = 2   // 重绑定手机
        val CODE_BIND_EMAIL = 3      // 绑定邮箱
        val CODE_CERT_EMAIL = 4      // 验证邮箱
        val CODE_REBIND_EMAIL = 5    // 重绑定邮箱
        val CODE_CHANGE_NAME = 6     // 修改昵称
    }
}
