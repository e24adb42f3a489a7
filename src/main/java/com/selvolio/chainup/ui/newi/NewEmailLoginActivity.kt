/*
 * Email-and-password login screen that checks the input on the device and then logs in against the
 * server in two steps. The login button checks, in order, that the email is present, that it is
 * well formed, and that the password is present. The first check that fails shows a snackbar and
 * stops. Otherwise loginByEmail sends the credentials, keeps the returned token, and opens a
 * ComDialog that cannot be cancelled and asks for a verification code. The confirm button calls
 * confirmLogin, which persists the token, closes the screen with RESULT_OK and fetches the user
 * info; token must already be set by loginByEmail at that point.
 */
package com.selvolio.chainup.ui.newi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.gson.JsonObject
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.dialog.ComDialog
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NewEmailLoginActivity : NewBaseActivity() {

    val TAG = NewEmailLoginActivity::class.java.simpleName
    lateinit var context: Context
    /**
     * Assigned only in loginByEmail's success handler, so reading it before that succeeds throws
     * UninitializedPropertyAccessException.
     */
    lateinit var token: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listeners and observers below read context, so it is set before initClickListener
        // runs.
        context = this
        setContentView(R.layout.activity_new_email_login)
        initClickListener()

    }

    override fun onResume() {
        super.onResume()
    }

    fun initClickListener() {
        findViewById<Button>(R.id.btn_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each field is looked up and read again on every click, so validation and the
                // request use the text as it is at that moment.
                if (TextUtils.isEmpty(findViewById<ComItemView>(R.id.cv_email).getText())) {
                    ViewUtils.showSnackBar(
                        findViewById(R.id.v_container),
                        getString(R.string.toast_no_email),
                        false
                    )
                    return
                }
                if (!StringUtils.checkEmail(findViewById<ComItemView>(R.id.cv_email).getText())) {
                    ViewUtils.showSnackBar(
                        findViewById(R.id.v_container),
                        getString(R.string.toast_email_error),
                        false
                    )
                    return
                }
                if (TextUtils.isEmpty(findViewById<ComItemView>(R.id.cv_pwd).getText())) {
                    ViewUtils.showSnackBar(
                        findViewById(R.id.v_container),
                        getString(R.string.toast_no_pass),
                        false
                    )
                    return
                }
                loginByEmail(
                    findViewById<ComItemView>(R.id.cv_email).getText(),
                    findViewById<ComItemView>(R.id.cv_pwd).getText()
                )
            }
        })
        var v_title: View = findViewById<ComTitleView>(R.id.v_title)
        // The title's menu text switches to NewLoginActivity and finishes this screen so it is not
        // left in the back stack.
        v_title.findViewById<TextView>(R.id.tv_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@NewEmailLoginActivity, NewLoginActivity::class.java))
                finish()
            }
        })

        findViewById<TextView>(R.id.tv_forget_pass).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens password recovery at its first step without finishing this screen.
                FindPwdByEmailActivity.enter2(context, FindPwdByEmailActivity.FIND_PWD_STEP_ONE)
            }
        })

        findViewById<TextView>(R.id.tv_now_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens email registration; this screen stays open, so returning goes back to the
                // login form.
                startActivity(Intent(this@NewEmailLoginActivity, EmailRegisterActivity::class.java))
            }

        })
    }

    private fun loginByEmail(email: String, pwd: String) {
        Log.d(TAG, "====email:" + email + "==")
        // The request runs on the IO scheduler, and the results are delivered on the main thread
        // so the handlers can touch views.
        HttpClient.instance.loginByEmail(email, pwd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<JsonObject>() {
                override fun onHandleSuccess(t: JsonObject?) {
                    // The password is saved as soon as the first step succeeds, before any code is
                    // confirmed.
                    LoginManager.getInstance().saveLoginPwd(pwd)
                    // The response is expected to carry a string "token" and an int "type"; the
                    // non-null assertion throws if the body is null.
                    token = t!!.get("token").asString
                    // HttpClient receives the token now, while LoginManager receives it only in
                    // confirmLogin after the code is accepted.
                    HttpClient.instance.setToken(token)

                    var dialog = ComDialog()
                    dialog.setCancelable(false)
                    val bundle = Bundle()
                    // The "type" value from the response and the entered email become the dialog's
                    // arguments.
                    bundle.putInt(ComDialog.VER_TYPE, t.get("type").asInt)
                    bundle.putString(ComDialog.ACCOUNT, email)
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager, "test")
                    // The listener is attached after show(); an empty code only shows a snackbar
                    // and sends nothing.
                    dialog.setOnConfirmClickListener(object : ComDialog.OnConfirmClickListener {
                        override fun onClick(v: View?) {
                            if (TextUtils.isEmpty(dialog.getAuthCode())) {
                                ViewUtils.showSnackBar(
                                    findViewById(R.id.v_container),
                                    getString(R.string.toast_no_verify_code),
                                    false
                                )
                                return
                            }
                            confirmLogin(dialog.getAuthCode())
                        }

                    })
                }

                override fun onHandleError(msg: String?) {
                    super.onHandleError(msg)
                    // Shows whatever message NetObserver passes for the failed first step.
                    ViewUtils.showSnackBar(findViewById(R.id.v_container), msg, false)
                }
            })
    }

    fun confirmLogin(authCode: String) {
        Log.d(TAG, "=====confirmLogin()======")
        HttpClient.instance.confirmLogin(authCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<Any>() {
                override fun onHandleSuccess(t: Any?) {
                    // The token from the first step is persisted only once the code has been
                    // confirmed.
                    LoginManager.getInstance().setToken(token)
                    setResult(Activity.RESULT_OK)
                    finish()
                    // finish() does not destroy the activity at once, so the user-info request and
                    // the toast below still run.
                    getUserInfo()
                    ToastUtils.showCusToast(context, getString(R.string.login_suc), R.mipmap.ic_login_suc)
                }

                // This observer overrides the two-argument error callback, unlike loginByEmail,
                // which overrides the one-argument one.
                override fun onHandleError(code: Int, msg: String?) {
                    super.onHandleError(code, msg)
                    ViewUtils.showSnackBar(findViewById(R.id.v_container), msg, false)
                }

            })
    }

    /**
     * Fetches the profile and stores it in LoginManager; failures get only NetObserver's default
     * handling.
     */
    fun getUserInfo() {
        HttpClient.instance.userInfo
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetObserver<UserInfoData>() {
                override fun onHandleSuccess(t: UserInfoData?) {
                    Log.d(TAG, "=====userInfo:=====" + t)
                    LoginManager.getInstance().saveUserData(t)

                }
            })
    }

}
