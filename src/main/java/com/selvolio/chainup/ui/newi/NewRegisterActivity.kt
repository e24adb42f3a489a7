/*
 * Mobile-number registration screen: it checks the phone, verification code and both password
 * fields, then posts them with the current area code. On success it stores the password and
 * account through LoginManager and closes. The area code starts at "86" and is replaced each time
 * a CountryInfo arrives on EventBus, which also updates the code view and the area label. The
 * terms list is requested once in onCreate, and the service-term link does nothing until that
 * request returns a non-empty list.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView

import com.selvolio.chainup.R
import com.selvolio.chainup.bean.CountryInfo
import com.selvolio.chainup.bean.TermsBean
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.api.ApiConstants
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.activity.WebViewActivity
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.ViewUtils
import com.selvolio.chainup.wedegit.ClearEditText

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_new_register.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewRegisterActivity : NewBaseActivity() {

    /**
     * Set in onCreate before any listener is attached, so the click handlers can read it; reading
     * it before onCreate would throw, because it is lateinit.
     */
    lateinit var context: Context

    val TAG = NewRegisterActivity::class.java.simpleName
    var areaCode = "86"  //默认选择中国

    /**
     * Stays empty unless getComment succeeds with a non-empty list.
     */
    var termsBeans: List<TermsBean> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_register)
        // Registration lets onEvent4Area receive CountryInfo posts; it is paired with the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this)
        context = this@NewRegisterActivity
        // The terms request is asynchronous, so termsBeans may still be empty when the first
        // clicks arrive.
        getComment()
        initClickListener()

    }


    fun initClickListener() {


        // Both navigation links call finish() after starting the next screen, so Back does not
        // return to this registration form.
        v_title.findViewById<TextView>(R.id.tv_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@NewRegisterActivity, EmailRegisterActivity::class.java))
                finish()
            }
        })


        tv_go2login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(Intent(this@NewRegisterActivity, NewLoginActivity::class.java))
                finish()
            }
        })


        Log.d(TAG, "=====c:=" + cv_phone.getText() + ":ph:" + areaCode)
        // The code view receives the default area code here; onEvent4Area pushes any later change.
        cv_verification_code.setCountry(areaCode)
        cv_verification_code.setOtype(1)
        cv_verification_code.setNeedAccount(true)


        // Keep the code view's phone number in sync with the input
        cv_phone.findViewById<ClearEditText>(R.id.et_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit pushes the whole current phone text, so the code view always holds
                // the latest number rather than a partial diff.
                cv_verification_code.setPhoneNumber(cv_phone.getText())


            }

        })


        Log.d(TAG, "======text:==" + cv_phone.getText())
        btn_register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The checks run in a fixed order, and the first one that fails shows its snackbar
                // and stops. The strength rule is applied only after both password fields are
                // non-empty, and the match check comes last.
                if (TextUtils.isEmpty(cv_phone.getText())) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile), false)
                    return
                }
                if (TextUtils.isEmpty(cv_verification_code.getCode())) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_verify_code), false)
                    return
                }
                if (TextUtils.isEmpty(cv_pwd.getText())) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_pass), false)
                    return
                }
                if (TextUtils.isEmpty(cv_confirm_pwd.getText())) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_confirm_pass), false)
                    return
                }

                if (!StringUtils.checkPass(cv_pwd.getText())) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.hint_new_pass), false)
                    return
                }

                if (cv_pwd.getText().toString() != cv_confirm_pwd.getText().toString()) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_pass_inconsistent), false)
                    return
                }
                // The confirm field is sent as the password; the equality check above guarantees
                // that it matches cv_pwd.
                registerByMobile(areaCode, cv_phone.getText().toString(), cv_confirm_pwd.getText().toString(), cv_verification_code.getCode())

            }

        })

        tv_service_term.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (termsBeans.isNotEmpty()) {
                    // Only the first term entry is opened, using its titleKey as the page title.
                    WebViewActivity.enter2(context, termsBeans[0].titleKey, termsBeans[0].url)
                }
            }

        })

        tv_disclaimer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                WebViewActivity.enter2(context, getString(R.string.disclaimer), ApiConstants.BASE_URL)
            }

        })

        tv_privacy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                WebViewActivity.enter2(context, getString(R.string.privacy_protection), ApiConstants.BASE_URL)
            }

        })
    }

    /**
     * MAIN thread mode lets the handler touch views directly. For example, a CountryInfo with
     * dialingCode "44" sets areaCode to "44" and the label to enName followed by " 44" on a
     * non-Chinese locale.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent4Area(area: CountryInfo) {
        areaCode = area.dialingCode
        cv_verification_code.setCountry(areaCode)

        Log.d(TAG, "==========area:====" + area.toString())
        val defaultLocal = Locale.getDefault()
        val language = defaultLocal.language

        // Chinese locales show the Chinese area name, others the English one
        if (language.contentEquals("zh")) {
            cv_area.areaText = area.cnName + " " + area.dialingCode

        } else {
            cv_area.areaText = area.enName + " " + area.dialingCode

        }

    }


    /**
     * The request runs on the io scheduler, and the callbacks are delivered on the main thread so
     * they can update views and call finish().
     */
    private fun registerByMobile(country: String, mobile: String, password: String, verifycode: String) {

        HttpClient.getInstance().regMobile(country, mobile, password, verifycode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : NetObserver<Any>() {
                override fun onHandleSuccess(t: Any?) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.regist_success), true)

                    // The password is saved on its own first. The shared loginInfo then gets the
                    // mobile as its account and the same password, and is saved back.
                    LoginManager.getInstance(context).saveLoginPwd(
                        password)

                    // The !! operators assume that LoginManager already holds a loginInfo when
                    // registration succeeds.
                    LoginManager.getInstance().loginInfo.let { loginInfo ->
                        loginInfo!!.account = mobile
                        loginInfo!!.loginPwd = password
                        LoginManager.getInstance().saveLoginInfo(loginInfo)
                    }

                    // finish() runs right after the success snackbar is shown.
                    finish()
                }

                override fun onHandleError(code: Int, msg: String?) {
                    // The base NetObserver handling runs before the server's message is shown to
                    // the user.
                    super.onHandleError(code, msg)
                    ViewUtils.showSnackBar(v_container, msg, false)

                }
            })
    }

    private fun getComment() {
        HttpClient.getInstance().getCommonTerms()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : NetObserver<Any>() {
                override fun onHandleSuccess(t: Any?) {
                    // The cast is unchecked. A null or empty result returns early, so termsBeans
                    // keeps its previous value.
                    var prlist = t as List<TermsBean>?
                    if (prlist == null) {
                        return
                    } else {
                        if (prlist.isEmpty()) {
                            return
                        } else {
                            Log.d(TAG, "=======t:=====" + prlist.size)
                            termsBeans = prlist
                        }

                    }
                }


            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches the register call in onCreate, so the finished activity no longer receives
        // area events.
        EventBus.getDefault().unregister(this)
    }
}
