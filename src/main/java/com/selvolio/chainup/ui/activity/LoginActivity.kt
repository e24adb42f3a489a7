/*
 * Logs a user in with a phone number plus country code, or with an email address, and a password.
 * typeLogin selects the mode. It drives both the layout applied by chooseMobile or chooseEmail and
 * which HttpClient request the login button sends. A request runs on an IO thread and reports back
 * on the main thread. On success the password, token and expiry are stored, and the screen
 * finishes with RESULT_OK. countryCode starts at "+86" and is replaced by the result returned from
 * ChooseAreaActivity.
 */
package com.selvolio.chainup.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.text.InputType
import android.text.TextUtils
import android.view.View
import com.google.gson.JsonObject
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.newi.NewLoginActivity
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.UIUtils
import com.selvolio.chainup.util.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // 0 means phone login and 1 means email login. Only tv_login_type flips it, and each flip is
    // paired with chooseMobile or chooseEmail so the layout stays in step.
    private var typeLogin = 0 //记录是邮件登录还是手机登录

    private var passIsShow: Boolean = false //记录密码是否是可见状态

    private var isFromSplash = false

    // Kept with its plus sign for display. The login button strips it before sending, so "+86"
    // becomes "86".
    private var countryCode: String = "+86"

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
    }

    // onActivityResult runs before onResume, so returning from the area chooser or another screen
    // also empties both fields.
    override fun onResume() {
        super.onResume()
        et_account.setText("")
        et_pass.setText("")
    }

    private fun showError() {
        ViewCompat.animate(iv_account)
                .translationY(-20f)
                .setDuration(200L)
                .start()
        til_login_type.error = "test"
        til_login_type.isErrorEnabled = true
    }

    private fun clearError() {
        til_login_type.error = null
        til_login_type.isErrorEnabled = false
        ViewCompat.animate(iv_account)
                .translationY(0f)
                .setDuration(200L)
                .start()
    }

    // chooseMobile runs last so the initial layout matches the starting typeLogin of 0.
    private fun initView() {
        et_area.setText(getString(R.string.default_area))
        tv_forget_pass.text = getString(R.string.forget_pass) + "?"
        initListener()
        chooseMobile()
    }

    private fun initListener() {
        // Leaves through the same path as a successful login, so closing also reports RESULT_OK.
        iv_close.setOnClickListener {
            jumpToMain()
        }

        tv_register.setOnClickListener {
            //跳转到注册界面
            val intent = Intent(this@LoginActivity,NewLoginActivity::class.java)
            startActivity(intent)
        }
        tv_forget_pass.setOnClickListener {
            //跳转到忘记密码界面
            val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
            intent.putExtra("type", RegisterActivity.FORGET_PASS)
            jumpToActivity(intent)
        }
        iv_is_show.setOnClickListener {
            passIsShow = !passIsShow
            Utils.isShowPass(passIsShow, iv_is_show, et_pass)
        }
        et_area.setOnClickListener {
            val intent = Intent(this@LoginActivity, ChooseAreaActivity::class.java)
            startActivityForResult(intent, ChooseAreaActivity.CHOOSE_COUNTRY_CODE)
        }

        // Both fields are cleared so text typed in one mode is never checked by the other mode's
        // rules.
        tv_login_type.setOnClickListener {
            et_account.setText("")
            et_pass.setText("")

            if (typeLogin == 0) {
                typeLogin = 1
                chooseEmail()
            }else {
                typeLogin = 0
                chooseMobile()
            }
        }
        // Checks run in order: account, then password. The first failure shows a toast and returns
        // before the progress dialog opens. Once shown, the dialog is closed either by jumpToMain
        // on success or by onHandleError on failure.
        btn_login.setOnClickListener {
            //账户登录
            val account = et_account.text.toString()
            val pass = et_pass.text.toString()
            val country = countryCode.replace("+", "").trim()
            // Phone mode only requires a non-empty number, while email mode requires
            // StringUtils.checkEmail to pass.
            if (typeLogin == 0) {
                if (TextUtils.isEmpty(account)) {
                    UIUtils.showToast(getString(R.string.toast_no_mobile))
                    return@setOnClickListener
                }
            }
            else {
                if (!StringUtils.checkEmail(account)) {
                    UIUtils.showToast(getString(R.string.toast_email_error))
                    return@setOnClickListener
                }
            }
            if (TextUtils.isEmpty(pass)) {
                UIUtils.showToast(getString(R.string.toast_no_pass))
                return@setOnClickListener
            }
            showProgressDialog(getString(R.string.logging))
            if (typeLogin == 0)
                loginByMobile(country, account, pass)
            else
                loginByEmail(account, pass)
        }
    }

    private fun chooseMobile() {
        ll_area.visibility = View.VISIBLE
        iv_account.setImageResource(R.drawable.ic_phone)
        tv_login_type.text = getString(R.string.login_by_email)
        til_login_type.hint = getString(R.string.phone_num)
        et_account.inputType = InputType.TYPE_CLASS_PHONE
    }

    private fun chooseEmail() {
        // INVISIBLE hides the area row but keeps its space, so the account field does not shift
        // between modes.
        ll_area.visibility = View.INVISIBLE
        iv_account.setImageResource(R.drawable.ic_mail)
        tv_login_type.text = getString(R.string.login_by_phone)
        til_login_type.hint = getString(R.string.email)
        et_account.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    // Dismisses any open progress dialog and sets the result before finish, so the caller receives
    // RESULT_OK.
    private fun jumpToMain() {
        cancelProgressDialog()
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun loginByMobile(country: String, mobile: String, password: String) {
        // The subscription is tied to this activity's lifecycle. Callbacks are delivered on the
        // main thread, so they can update views and dialogs directly.
        HttpClient.getInstance().login(country, mobile, password)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    // A null body makes t!! throw. The dialog is not dismissed here;
                    // handleLoginData reaches jumpToMain, which dismisses it.
                    override fun onHandleSuccess(t: JsonObject?) {
                        //保存密码
                        LoginManager.getInstance().saveLoginPwd(password)
                        //保存token
                        handleLoginData(t!!)
                    }

                    override fun onHandleError(msg: String?) {
                        super.onHandleError(msg)
                        // On failure the dialog is dismissed and the screen stays open so the user
                        // can retry.
                        cancelProgressDialog()
                    }

                })
    }

    private fun loginByEmail(email: String, password: String) {
        // Same flow as loginByMobile, but it calls the email endpoint and sends no country code.
        HttpClient.getInstance().loginByEmail(email, password)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    override fun onHandleSuccess(t: JsonObject?) {
                        LoginManager.getInstance().saveLoginPwd(password)
                        handleLoginData(t!!)
                    }

                    override fun onHandleError(msg: String?) {
                        super.onHandleError(msg)
                        cancelProgressDialog()
                    }

                })
    }

    // Requires a string "token" and a numeric "expire" field. If either is absent, get returns
    // null and the conversion throws. The token is also handed to HttpClient so later requests
    // carry it, and both stores are written before the screen finishes.
    private fun handleLoginData(data: JsonObject) {
        val token = data.get("token").asString
        val expireTime = data.get("expire").asLong
        LoginManager.getInstance(this@LoginActivity).token = token
        LoginManager.getInstance(this@LoginActivity).expireTime = expireTime
        HttpClient.getInstance().token = token
        jumpToMain()
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK answer to the area request is handled. Cancelling the chooser keeps the
        // previous code.
        if (requestCode == ChooseAreaActivity.CHOOSE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            // A missing "countryCode" extra throws here. Example: area "A" with code "+86" is
            // displayed as "A(+86)".
            countryCode = data?.getStringExtra("countryCode")!!
            val area = data?.getStringExtra("area")
            et_area.setText(area + "(" + countryCode + ")")
        }
    }

}
