/*
 * Binds either a mobile number or an email address to the logged-in user, with the mode picked by
 * an int extra that onCreate reads once. initView hands off to one of two UI builders. Each
 * builder shows or hides the code fields based on the cached user's Google and mobile-check flags.
 * It also attaches a text watcher that pushes the typed account into the code widget, and a
 * confirm handler that validates and then calls the matching HttpClient request. On success the
 * cached user is updated and saved, and the screen finishes. Country-picker events from EventBus
 * update the dial code, so the registration in onCreate and the unregister in onDestroy must pair.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.bean.CountryInfo
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlinx.android.synthetic.main.activity_bind_phone_or_email2.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * desc 绑定手机和邮箱的页面
 */
class BindPhoneOrEmailActivity : NewBaseActivity() {

    /**
     * Set from the TYPE_BIND extra, and -1 when that extra is absent; with -1, initView matches no
     * branch and no listeners are attached.
     */
    var type = -1
    val TAG = BindPhoneOrEmailActivity::class.java.simpleName
    /**
     * Replaced by onEvent4Area. It is read again when confirm is pressed in mobile mode, so a
     * country picked after the UI was built is still the one sent.
     */
    var areaCode = "86"
    lateinit var context: Context
    /**
     * Assigned only when LoginManager holds user data; both UI builders read it for the Google and
     * mobile-check flags.
     */
    lateinit var userInfoData:UserInfoData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone_or_email2)
        // Registration comes before the early return below, so onDestroy's unregister always has a
        // matching register.
        EventBus.getDefault().register(this);
        context = this
        type = intent.getIntExtra(TYPE_BIND, -1)

        val userInfo = LoginManager.getInstance().userInfoData
        if (userInfo != null) {
            userInfoData = userInfo
        }else{
            // Returning here skips initView, so the layout shows with no watchers or confirm
            // handler.
            return
        }

        initView(type)
    }

    fun initView(type:Int) {
        when(type){
            CODE_BIND_MOBILE->{
               bindMobile4UI()
            }

            CODE_BIND_EMAIL->{
               bindEmail4UI()
            }
        }

    }

    //绑定邮箱的UI 界面
    private fun bindEmail4UI() {
        Log.d(TAG,"=====bindEmail========")
        val etInput = cv_account.etInput
        etInput.inputType = InputType.TYPE_CLASS_TEXT
        v_title.setTitle(getString(R.string.title_bind_email))
        cv_area.visibility = View.GONE
        cv_account.setHintText(getString(R.string.toast_no_email))
        cv_account.setLeftIcon(R.mipmap.ic_email)
        // The same status check later decides whether the Google code is required, so the
        // visibility and the validation stay in step.
        if(userInfoData.getGoogleStatus() == 1){
            cv_google_verify_code.visibility = View.VISIBLE
        }else{
            cv_google_verify_code.visibility = View.GONE
        }

        if(userInfoData.isOpenMobileCheck() == 1){
            cv_sms_code.visibility = View.VISIBLE
        }else{
            cv_sms_code.visibility = View.GONE
        }

        // The email code widget is marked as needing an account; the watcher below supplies that
        // account by passing the typed address on each edit.
        cv_email_code.setOtype(AppConstant.BIND_EMAIL_EMAIL)
        cv_email_code.isPhone(false)
        cv_email_code.setNeedAccount(true)

        // These locals are captured by both the watcher and the click lambda, so the click reads
        // whatever the watcher last stored.
        var email = ""
        var emailCode = ""
        var smsCode = ""
        var googleCode = ""
        cv_account.getEtInput().addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                email = s.toString()
                Log.d(TAG,"====em:++$email")
                cv_email_code.setEmail("$email")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d(TAG,"======onTextChanged:======$s")
            }

        })


        // When mobile check is on, the SMS widget is given an empty phone and country and told it
        // needs no account.
        if(userInfoData.isOpenMobileCheck() == 1){
            cv_sms_code.isPhone(true)
            cv_sms_code.setOtype(4)
            cv_sms_code.setPhoneNumber("")
            cv_sms_code.setCountry("")
            cv_sms_code.setNeedAccount(false)
        }


        // Checks run in order: email, email code, SMS code if mobile check is 1, then Google code
        // if status is 1. The first empty one shows a snackbar and stops. Hidden fields leave
        // their values as "", so a user with both flags at 0 sends bindEmail(email, code, "", "").
        btn_confirm.setOnClickListener{
            //邮箱
            if(TextUtils.isEmpty(email)){
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_email), false)
                return@setOnClickListener
            }

            emailCode = cv_email_code.getCode()
            if (TextUtils.isEmpty(emailCode)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_email_code), false)
                return@setOnClickListener
            }

            //手机
            if (userInfoData.isOpenMobileCheck() == 1) {
                smsCode = cv_sms_code.getCode()
                if (TextUtils.isEmpty(smsCode)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile_code), false)
                    return@setOnClickListener
                }
            }


            //谷歌
            if (userInfoData.getGoogleStatus() == 1) {
                // Trimmed, so a code made only of spaces counts as empty.
                googleCode = cv_google_verify_code.getText().toString().trim()
                if (TextUtils.isEmpty(googleCode)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_google_code), false)
                    return@setOnClickListener
                }
            }
            bindEmail(email ,emailCode, smsCode, googleCode)
        }

    }

    //绑定手机号的 UI 界面
    private fun bindMobile4UI() {
        v_title.setTitle(getString(R.string.title_bind_phone))
        cv_area.visibility = View.VISIBLE
        if(userInfoData.getGoogleStatus() == 1){
            cv_google_verify_code.visibility = View.VISIBLE
        }else{
            cv_google_verify_code.visibility = View.GONE
        }
        // Mobile mode needs no email code; only the SMS code and, when enabled, the Google code
        // are collected.
        cv_email_code.visibility = View.GONE
        var mobile = ""
        var code = ""
        var googleCode = ""

        cv_account.setHintText(getString(R.string.toast_no_mobile))
        cv_account.setLeftIcon(R.mipmap.ic_phone)
        cv_sms_code.isPhone(true)
        cv_sms_code.setOtype(2)
        // This uses the dial code known when the UI is built; onEvent4Area pushes later picks into
        // the same widget.
        cv_sms_code.setCountry(areaCode)
        cv_sms_code.setNeedAccount(true)


        // Each edit passes the full number to the SMS widget so it can request a code for it.
        cv_account.getEtInput().addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                mobile = s.toString()
                Log.d(TAG,"====mobile:++$mobile")
                cv_sms_code.setPhoneNumber("$mobile")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d(TAG,"======onTextChanged:======$s")
            }

        })


        Log.d(TAG,"======mobile:======$mobile")

        // The code is read before the mobile check, but the mobile number is still the first field
        // reported as missing.
        btn_confirm.setOnClickListener{
            code = cv_sms_code.getCode()

            if (TextUtils.isEmpty(mobile)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile), false)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(code)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile_code), false)
                return@setOnClickListener
            }

            //谷歌
            if (userInfoData.getGoogleStatus() == 1) {
                googleCode = cv_google_verify_code.getText().toString().trim()
                if (TextUtils.isEmpty(googleCode)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_google_code), false)
                    return@setOnClickListener
                }
            }

            bindMobile(areaCode, mobile, code, googleCode)
        }

    }

    /**
     * The request runs on the IO scheduler and its callbacks on the main thread, because they
     * touch views and call finish.
     */
    private fun bindEmail(email: String, emailCode:String, smsCode:String, googleCode:String) {
        HttpClient.instance
                .bindEmail(email, emailCode, smsCode, googleCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        ViewUtils.showSnackBar(v_container, getString(R.string.toast_bind_email_suc), true)
                        // The user is re-read from LoginManager, updated with the new email and
                        // saved, so other readers of the cached user see the binding.
                        val userInfo = LoginManager.getInstance(context).userInfoData
                        userInfo.setEmail(email)
                        LoginManager.getInstance().saveUserData(userInfo)
                        finish()
                    }
                    // The server message is shown after the base handler has run.
                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        ViewUtils.showSnackBar(v_container, msg, true)
                    }
                })

    }

    private fun bindMobile(
            country:String ,mobile: String, smsCode:String, googleCode:String) {
        HttpClient.instance
                .bindMobile(country,mobile, smsCode, googleCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        ViewUtils.showSnackBar(v_container, getString(R.string.toast_bind_mobile_suc), true)
                        val userInfo = LoginManager.getInstance(context).userInfoData
                        // Only the mobile-check flag is set to 1; the bound number itself is not
                        // written to the cached user.
                        userInfo.setOpenMobileCheck(1)
                        LoginManager.getInstance().saveUserData(userInfo)
                        finish()
                    }
                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        Log.d(TAG,"===bindMobile:=err=$msg")
                        ViewUtils.showSnackBar(v_container, msg, true)
                    }
                })
    }

    // type: 0: 绑定手机，2: 绑定邮箱
    companion object {
        /**
         * Intent key and mode values; any other value leaves the screen without behaviour.
         */
        const val TYPE_BIND = "bind_type"
        const val CODE_BIND_MOBILE = 0
        const val CODE_BIND_EMAIL = 2

        /**
         * Starts this screen in the given mode; pass CODE_BIND_MOBILE or CODE_BIND_EMAIL.
         */
        fun enter2(context: Context, type:Int) {
            val intent = Intent(context, BindPhoneOrEmailActivity::class.java)
            intent.putExtra(TYPE_BIND, type)
            context.startActivity(intent)
        }
    }

    /**
     * Receives CountryInfo posts on the main thread, so the view updates below run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent4Area(area: CountryInfo) {
        this.areaCode = area.getDialingCode()
        // The code is forwarded only in mobile mode; in email mode the SMS widget keeps the empty
        // country set by bindEmail4UI.
        if (type == CODE_BIND_MOBILE) cv_sms_code.setCountry(areaCode)
        Log.d(TAG,"==========area:====$area")
        val language = Locale.getDefault().language
        // A "zh" default locale shows the Chinese name before the dial code; any other language
        // shows the English name.
        if (language.contentEquals("zh")) {
            cv_area.setAreaText("" + area.cnName + " " + area.dialingCode)
        } else {
            cv_area.setAreaText("" + area.enName + " " + area.dialingCode)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register in onCreate so the bus stops holding this finished activity.
        EventBus.getDefault().unregister(this)
    }
}
