/*
 * Registers an account by email. Terms of service are fetched when the screen starts, and the
 * register button checks the form before sending the request. The verification-code view is set up
 * for email codes and gets the email text again on every change, so a code request always uses the
 * current address. When registration succeeds, the email and password are saved through
 * LoginManager and the screen closes. The title menu and the login link replace this screen with
 * another one.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.widget.TextView
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.TermsBean
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.activity.WebViewActivity
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.ViewUtils
import com.selvolio.chainup.wedegit.ClearEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_email_register.*

class EmailRegisterActivity : NewBaseActivity() {

    val TAG = EmailRegisterActivity::class.java.simpleName
    lateinit var context: Context
    // Starts empty and is replaced only when getComment gets a non-empty list; until then the
    // terms link does nothing.
    var termsBeans: List<TermsBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_email_register)
        getComment()
        initClickListener()
    }

    fun initClickListener(){

        tv_service_term.setOnClickListener {
            if(!termsBeans.isEmpty())
                // Opens the first term's URL in a WebView, using its titleKey as the title.
                WebViewActivity.enter2(context, termsBeans[0].titleKey, termsBeans[0].url)
        }

       var vTitle = findViewById<ComTitleView>(R.id.v_title)
        // The title menu switches to NewRegisterActivity and finishes this screen, so back does
        // not return here.
        vTitle.findViewById<TextView>(R.id.tv_menu).setOnClickListener {
            startActivity(Intent(this,NewRegisterActivity::class.java))
            finish()
        }

        tv_go2login.setOnClickListener {
            startActivity(Intent(this, NewLoginActivity::class.java))
            finish()
        }

        // Sets up the code view: otype 1, the initial email, account required, and email (not
        // phone) delivery.
        cv_verification_code.setOtype(1)
        cv_verification_code.setEmail(cv_email.getText())
        cv_verification_code.setNeedAccount(true)
        cv_verification_code.isPhone(false)
        // Updates the code view's email on each keystroke; without this it would keep the empty
        // value set when the screen was created.
        cv_email.findViewById<ClearEditText>(R.id.et_input).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                cv_verification_code.setEmail(cv_email.getText())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Checks run in order and stop at the first failure, which shows a snackbar. For example,
        // with a valid email and an empty code, only toast_no_verify_code appears and the password
        // checks never run.
        btn_register.setOnClickListener {
            if (TextUtils.isEmpty(cv_email.getText())) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_email), false)
                return@setOnClickListener
            }

            if (!StringUtils.checkEmail(cv_email.getText())) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_email_error), false)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(cv_verification_code.getCode())) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_verify_code), false)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(cv_pwd.getText())) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_pass), false)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(cv_confirm_pwd.getText())) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_confirm_pass), false)
                return@setOnClickListener
            }

            // Only the first password's format is checked; the equality check below means the
            // confirmation has the same format.
            if (!StringUtils.checkPass(cv_pwd.getText())) {
                ViewUtils.showSnackBar(v_container, getString(R.string.hint_new_pass), false)
                return@setOnClickListener
            }

            if (cv_pwd.getText().toString() != cv_confirm_pwd.getText().toString()) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_pass_inconsistent), false)
                return@setOnClickListener
            }

            // The confirmation is sent as the password; after the equality check it holds the same
            // text as cv_pwd.
            registerByEmail(
                cv_email.getText(),
                cv_confirm_pwd.getText(),
                cv_verification_code.getCode()
            )

        }

    }

    private fun registerByEmail(email: String, password: String, verifycode: String) {

        // The request runs on the io scheduler and its result is handled on the main thread, so
        // the callbacks can change views and finish the activity.
        HttpClient.getInstance().regEmail(
            email,
            password,
            verifycode
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<Any>() {
                override fun onHandleSuccess(t: Any?) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.regist_success), true)
                    // Saves the password through saveLoginPwd and also in loginInfo, together with
                    // the email as the account, before the screen closes.
                    LoginManager.getInstance(context).saveLoginPwd(password)
                    val loginInfo = LoginManager.getInstance().loginInfo
                    loginInfo.account = email
                    loginInfo.loginPwd = password
                    LoginManager.getInstance().saveLoginInfo(loginInfo)
                    finish()
                }

                // Shows the message from the base handler's error next to the form; the screen
                // stays open so the user can try again.
                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    ViewUtils.showSnackBar(v_container, msg, false)
                }
            })
    }

    // Gets the common terms; the raw response is cast to a List of TermsBean in the overload
    // below.
    private fun getComment() {
        HttpClient.getInstance().commonTerms
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<Any>() {
                override fun onHandleSuccess(o: Any?) {
                    // Unchecked cast: the response is assumed to be a list of TermsBean.
                    onHandleSuccess(o as List<TermsBean>?)
                }


                protected fun onHandleSuccess(t: List<TermsBean>?) {
                    // A null list throws, while an empty list just returns and leaves termsBeans
                    // as it was.
                    if (t == null) {
                        throw NullPointerException()
                    }
                    if (t.isEmpty()) {
                        return
                    }
                    Log.d(TAG, "=======t:=====" + t.size)
                    termsBeans = t
                }


                // A failure to load the terms only shows the message; the terms link stays
                // inactive.
                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    ViewUtils.showSnackBar(v_container, msg, false)
                }

            })
    }
}
