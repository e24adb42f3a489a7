/*
 * Screen that rebinds the logged-in user's mobile number or email address. onCreate reads the mode
 * from the launch intent, and only when LoginManager holds user info does initViews set up the
 * shared widgets for that mode and install a next-button handler. That handler checks each
 * required code locally before calling changeMobile or changeEmail. Those methods send the request
 * through HttpClient on the io scheduler and handle the result on the main thread; on success they
 * store the new account in the saved login info and close the screen. The activity stays
 * registered on the default EventBus from onCreate to onDestroy, so area-selection events keep
 * areaCode current for the mobile request.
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
import com.selvolio.chainup.bean.LoginInfo
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_change_mobile_or_email.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangeMobileOrEmailActivity : NewBaseActivity() {
    val TAG = ChangeMobileOrEmailActivity::class.java.simpleName
    /**
     * Assigned only when LoginManager returns non-null user info; initViews and the click handlers
     * it installs are the only readers, and they run only after this assignment.
     */
    lateinit var userInfoData: UserInfoData
    /**
     * Any value other than CHANGE_MOBILE or CHANGE_EMAIL matches neither branch in initViews, so
     * no titles or next-button handler are set.
     */
    var changeType: Int = 0//修改的类型 0:手机号  1:电邮


    companion object {
        const val CHANGE_MOBILE=0
        const val CHANGE_EMAIL=1
        const val TYPE = "type"
        /**
         * Stores the mode under the TYPE extra, which onCreate reads back; callers pass
         * CHANGE_MOBILE or CHANGE_EMAIL.
         */
        fun start2change(context: Context, type: Int) {
            Intent(context, ChangeMobileOrEmailActivity::class.java).apply {
                putExtra(TYPE, type)
                context.startActivity(this)
            }
        }
    }

    lateinit var context: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile_or_email)
        // Registered before the user-info check, so area events are received even when initViews
        // is skipped; onDestroy is the matching unregister.
        EventBus.getDefault().register(this)

        context = this
        // A launch without the extra falls back to mobile mode.
        changeType = intent.getIntExtra(TYPE, CHANGE_MOBILE)

        // When no user info is stored, the layout keeps its defaults and btn_next gets no click
        // listener, so nothing can be submitted.
        LoginManager.getInstance().userInfoData?.let {
            userInfoData = it
            initViews()
        }
    }

    private fun initViews() {

        //判断有无google
        when (userInfoData.googleStatus) {
            0 -> {
                cv_google_verify_code.visibility = View.GONE
            }
            1 -> {
                cv_google_verify_code.visibility = View.VISIBLE
            }
        }

        when (changeType) {
            CHANGE_MOBILE -> {//手机号
                v_title.setTitle(getString(R.string.title_rebind_phone))
                tv_original_account_title.text = getString(R.string.toast_no_mobile)
                tv_original_account.text = userInfoData.mobileNumber
                tv_new_account_title.text = getString(R.string.new_mobile)
                cv_area.visibility = View.VISIBLE
                cv_new_account.setHintText(getString(R.string.toast_no_mobile))
                cv_new_account.setLeftIcon(R.mipmap.ic_phone)
                cv_new_account.etInput.inputType = InputType.TYPE_CLASS_PHONE


                // The original-code view gets a blank phone and country, whereas cv_new_code is
                // fed the typed number and areaCode; both use otype 3.
                cv_original_code.setPhoneNumber("")
                cv_original_code.setCountry("")
                cv_original_code.setOtype(3)

                // Kept up to date by the watcher below and read when the button is clicked, so the
                // handler always sees the latest trimmed input, e.g. " 555 0100 " becomes "555
                // 0100" (inner spaces stay).
                var newMobile = ""
                cv_new_account.etInput.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        newMobile = s.toString().trim()
                        cv_new_code.setPhoneNumber(newMobile)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?, start: Int, before: Int, count: Int
                    ) {
                    }
                })
                // areaCode is read once here; later selections reach cv_new_code through
                // onEvent4Area, which calls setCountry again.
                cv_new_code.setCountry(areaCode)
                cv_new_code.setOtype(3)

                // Checks run in order (original code, new number, new code, then Google code if
                // enabled); the first empty one shows a snackbar and returns without any request.
                btn_next.setOnClickListener {
                    val originalCode = cv_original_code.code
                    if (TextUtils.isEmpty(originalCode)) {
                        ViewUtils.showSnackBar(
                            v_container,
                            getString(R.string.toast_no_mobile_code),
                            false
                        )
                        return@setOnClickListener
                    }
                    if (TextUtils.isEmpty(newMobile)) {
                        ViewUtils.showSnackBar(
                            v_container, getString(R.string.toast_no_mobile), false
                        )
                        return@setOnClickListener
                    }
                    val newCode = cv_new_code.code
                    if (TextUtils.isEmpty(newCode)) {
                        ViewUtils.showSnackBar(
                            v_container,
                            getString(R.string.toast_no_mobile_code),
                            false
                        )
                        return@setOnClickListener
                    }

                    // Without Google verification the four-argument call leaves googleCode at its
                    // default empty string.
                    if (userInfoData.googleStatus == 1) {
                        val googleCode = cv_google_verify_code.text.toString().trim()
                        if (TextUtils.isEmpty(googleCode)) {
                            ViewUtils.showSnackBar(
                                v_container,
                                getString(R.string.toast_no_google_code),
                                false
                            )
                            return@setOnClickListener
                        }
                        // areaCode is read at click time, so the most recent area event is what
                        // gets sent as the country.
                        changeMobile(
                            newCode, originalCode, areaCode, newMobile, googleCode
                        )
                    } else {
                        changeMobile(
                            newCode, originalCode, areaCode, newMobile
                        )
                    }

                }
            }
            CHANGE_EMAIL -> {//电邮
                v_title.setTitle(getString(R.string.title_rebind_email))
                tv_original_account_title.text = getString(R.string.original_email)
                tv_original_account.text = userInfoData.email

                // isOpenMobileCheck controls both whether the SMS code view appears here and
                // whether the click handler below demands its code.
                when (userInfoData.isOpenMobileCheck) {
                    0 -> {
                        cv_mobile_verify_code.visibility = View.GONE
                    }
                    1 -> {
                        cv_mobile_verify_code.visibility = View.VISIBLE

                        // The SMS view is set to a blank phone and country, otype 4, no account
                        // required, and phone mode.
                        cv_mobile_verify_code.setPhoneNumber("")
                        cv_mobile_verify_code.setCountry("")
                        cv_mobile_verify_code.setOtype(4)
                        cv_mobile_verify_code.setNeedAccount(false)
                        cv_mobile_verify_code.isPhone(true)
                    }
                }

                tv_new_account_title.text = getString(R.string.new_email)
                cv_area.visibility = View.GONE
                cv_new_account.setHintText(getString(R.string.toast_no_email))
                cv_new_account.setLeftIcon(R.mipmap.ic_email)


                // The original-email code view takes a blank email and no account, in email mode
                // with otype AppConstant.CHANGE_EMAIL.
                cv_original_code.setEmail("")
                cv_original_code.isPhone(false)
                cv_original_code.setNeedAccount(false)
                cv_original_code.setOtype(AppConstant.CHANGE_EMAIL)

                // Same capture pattern as newMobile; the watcher also pushes each trimmed value
                // into cv_new_code so its code request targets the typed address.
                var newEmail = ""
                cv_new_account.etInput.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        newEmail = s.toString().trim()
                        cv_new_code.setEmail(newEmail)
                        Log.d(TAG, "=======newEmail==1==" + newEmail)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?, start: Int, before: Int, count: Int
                    ) {
                    }
                })
                // Unlike the original-email view, this one is set to need an account, namely the
                // address pushed in by the watcher above.
                cv_new_code.isPhone(false)
                cv_new_code.setNeedAccount(true)
                cv_new_code.setOtype(AppConstant.CHANGE_EMAIL)
                // Switches the shared input from the phone keyboard used in mobile mode to plain
                // text.
                cv_new_account.etInput.inputType = InputType.TYPE_CLASS_TEXT

                btn_next.setOnClickListener {//邮箱
                    val originalCode = cv_original_code.code
                    if (TextUtils.isEmpty(originalCode)) {
                        ViewUtils.showSnackBar(
                            v_container,
                            getString(R.string.toast_no_email_code),
                            false
                        )
                        return@setOnClickListener
                    }
                    if (TextUtils.isEmpty(newEmail)) {
                        ViewUtils.showSnackBar(
                            v_container,
                            getString(R.string.toast_no_email),
                            false
                        )
                        return@setOnClickListener
                    }
                    val newCode = cv_new_code.code
                    if (TextUtils.isEmpty(newCode)) {
                        ViewUtils.showSnackBar(
                            v_container,
                            getString(R.string.toast_no_email_code),
                            false
                        )
                        return@setOnClickListener
                    }

                    // The four branches cover every combination of googleStatus and
                    // isOpenMobileCheck being 1; when both are required the SMS code is checked
                    // before the Google code. Any pair not matched, including values other than 0
                    // or 1, falls to the final branch, which sends only the three email fields.
                    if (userInfoData.googleStatus == 1 && userInfoData.isOpenMobileCheck == 1) {
                        val mobileCode = cv_mobile_verify_code.code
                        if (TextUtils.isEmpty(mobileCode)) {
                            ViewUtils.showSnackBar(
                                v_container,
                                getString(R.string.toast_no_mobile_code),
                                false
                            )
                            return@setOnClickListener
                        }
                        val googleCode = cv_google_verify_code.text.toString().trim()
                        if (TextUtils.isEmpty(googleCode)) {
                            ViewUtils.showSnackBar(
                                v_container,
                                getString(R.string.toast_no_google_code),
                                false
                            )
                            return@setOnClickListener
                        }
                        changeEmail(originalCode, newEmail, newCode, mobileCode, googleCode)
                    } else if (userInfoData.googleStatus == 0 && userInfoData.isOpenMobileCheck == 1) {
                        val mobileCode = cv_mobile_verify_code.code
                        if (TextUtils.isEmpty(mobileCode)) {
                            ViewUtils.showSnackBar(
                                v_container,
                                getString(R.string.toast_no_mobile_code),
                                false
                            )
                            return@setOnClickListener
                        }
                        changeEmail(originalCode, newEmail, newCode, mobileCode)
                    } else if (userInfoData.googleStatus == 1 && userInfoData.isOpenMobileCheck == 0) {
                        val googleCode = cv_google_verify_code.text.toString().trim()
                        if (TextUtils.isEmpty(googleCode)) {
                            ViewUtils.showSnackBar(
                                v_container,
                                getString(R.string.toast_no_google_code),
                                false
                            )
                            return@setOnClickListener
                        }
                        changeEmail(originalCode, newEmail, newCode, googleCode)
                    } else {
                        changeEmail(originalCode, newEmail, newCode)
                    }

                }


            }
        }
    }

    /**
     * 手机换绑
     * @param newSmsCode 新手机验证码
     * @param originalSmsCode  原手机验证码
     * @param country  国家区号
     * @param newMobile  新手机号
     * @param googleCode  谷歌验证码
     */

    fun changeMobile(
        newSmsCode: String,
        originalSmsCode: String,
        country: String,
        newMobile: String = "",
        googleCode: String = ""
    ) {
        // Parameters are forwarded positionally in the order new code, original code, country,
        // number, Google code; omitted optional arguments arrive as empty strings.
        HttpClient.instance.changeMobile(
            newSmsCode,
            originalSmsCode,
            country,
            newMobile,
            googleCode
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<Any?>() {
                override fun onHandleSuccess(t: Any?) {
                    ViewUtils.showSnackBar(
                        v_container,
                        getString(R.string.toast_change_suc),
                        true
                    )
                    // The stored account is overwritten with the bare new number, without the area
                    // code, and saved before finish so the next screen reads the updated login
                    // info.
                    val loginInfo: LoginInfo = LoginManager.getInstance().loginInfo
                    loginInfo.account = newMobile
                    LoginManager.getInstance().saveLoginInfo(loginInfo)
                    finish()
                }

                // super handles the error first; the snackbar then shows the server message as
                // given, which may be null.
                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    Log.d(TAG, "===unbindMobileVerify:=err=" + msg)
                    ViewUtils.showSnackBar(v_container, msg, false)
                }
            })
    }

    /**
     * 换新邮箱
     * @param oldEmailCode 原邮箱验证码
     * @param newEmail 新邮箱
     * @param newEmailCode 新邮箱验证码
     * @param smsCode 手机验证码
     * @param googleCode 谷歌验证码
     */
    fun changeEmail(
        oldEmailCode: String,
        newEmail: String,
        newEmailCode: String,
        smsCode: String = "",
        googleCode: String = ""
    ) {
        // Mirrors changeMobile; smsCode and googleCode default to empty strings when the caller's
        // branch does not require them.
        HttpClient.instance.changeEmail(
            oldEmailCode,
            newEmail,
            newEmailCode,
            smsCode,
            googleCode
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<Any?>() {
                override fun onHandleSuccess(t: Any?) {
                    ViewUtils.showSnackBar(
                        v_container,
                        getString(R.string.toast_change_suc),
                        true
                    )
                    // The stored account becomes the new email, replacing whatever identifier was
                    // saved before.
                    val loginInfo: LoginInfo = LoginManager.getInstance().loginInfo
                    loginInfo.account = newEmail
                    LoginManager.getInstance().saveLoginInfo(loginInfo)
                    finish()
                }

                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    Log.d(TAG, "===unbindMobileVerify:=err=" + msg)
                    ViewUtils.showSnackBar(v_container, msg, false)
                }
            })
    }

    /**
     * Used as the country until the first area event replaces it; it is initialised at
     * construction, before onCreate reads it in initViews.
     */
    var areaCode = "86"


    /**
     * Runs on the main thread because it touches views. It updates areaCode and cv_new_code, then
     * labels cv_area with the Chinese name when the default locale language is "zh", otherwise the
     * English name, e.g. enName "United Kingdom" with dialingCode "44" gives "United Kingdom 44".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent4Area(area: CountryInfo) {
        areaCode = area.dialingCode
        cv_new_code.setCountry(areaCode)
        Log.d(TAG, "==========area:====" + area.toString())
        if (Locale.getDefault().language.contentEquals("zh")) {
            cv_area.setAreaText(area.cnName + " " + area.dialingCode)
        } else {
            cv_area.setAreaText(
                area.enName + " " + area.dialingCode
            )
        }

    }

    /**
     * Pairs with the register call in onCreate; without it EventBus would keep a reference to the
     * destroyed activity and keep delivering area events to it.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
