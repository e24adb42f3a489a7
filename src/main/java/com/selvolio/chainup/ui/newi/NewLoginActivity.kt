/*
 * Runs phone-number login in two steps. The login button checks the phone and password fields and
 * then calls login with the current area code. On success, login saves the account and password,
 * hands the token to HttpClient and shows a ComDialog for a verification code. Confirming that
 * dialog calls confirmLogin, which stores the token in LoginManager, returns RESULT_OK, finishes
 * the screen and fetches the user profile. EventBus CountryInfo events change the area code, and
 * they arrive only between the register call in onCreate and the unregister call in onDestroy.
 */
package com.selvolio.chainup.ui.newi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.selvolio.chainup.R
import com.selvolio.chainup.bean.CountryInfo
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.UIUtils
import com.selvolio.chainup.util.ViewUtils
import com.selvolio.chainup.wedegit.ClearEditText

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_new_login.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import com.google.gson.JsonObject
import com.selvolio.chainup.ui.dialog.ComDialog

class NewLoginActivity : NewBaseActivity() {

    val TAG = NewLoginActivity::class.java.simpleName
    /**
     * Sent as the country argument to login unless an area event has replaced it.
     */
    var areaCode = "86"
    /**
     * Empty until the first login step succeeds, then held until confirmLogin persists it.
     */
    var token = ""
    /**
     * Used inside the anonymous observers and listeners, where this refers to the inner object and
     * not the activity.
     */
    lateinit  var  context :Context;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login)
        UIUtils.translucentBar(this, ContextCompat.getColor(this, R.color.transparent));

        // Must pair with the unregister in onDestroy, so that onEvent4Area is not delivered to a
        // destroyed activity.
        EventBus.getDefault().register(this)
        context = this
        initClickListener()

    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen comes back to the foreground, so a saved account refills the
        // phone field with the cursor placed at its end.
        var loginInfo = LoginManager.getInstance().loginInfo;
        if (loginInfo != null) {
            if (!TextUtils.isEmpty(loginInfo.account)) {
                cv_phone.getEtInput().setText(loginInfo.account)
                cv_phone.getEtInput().setSelection(loginInfo.account.length)
            }
        }
    }

    private fun initClickListener() {
        ib_back.setOnClickListener {
            finish()
        }
        btn_login.setOnClickListener {
            // Both fields are read from the et_input child of their compound views. Phone is
            // checked before password, and the first empty one shows a snackbar and ends the
            // click.
            val phone = cv_phone.findViewById<ClearEditText>(R.id.et_input).text.toString()
            val pwd = cv_pwd.findViewById<ClearEditText>(R.id.et_input).text.toString()
            Log.d(TAG, "phone = $phone")
            if (TextUtils.isEmpty(phone)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile), false)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(pwd)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_pass), false)
                return@setOnClickListener
            }

            login(areaCode, phone, pwd)
        }

        tv_menu.setOnClickListener {
            // The email login screen replaces this one instead of stacking on top of it.
            startActivity(Intent(this,NewEmailLoginActivity::class.java))
            finish()
        }

        tv_now_register.setOnClickListener {
            startActivity(Intent(this, NewRegisterActivity::class.java))
        }

        tv_forget_pass.setOnClickListener {
            FindPwdByPhoneActivity.enter2(context, FindPwdByPhoneActivity.FIND_PWD_STEP_ONE)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent4Area(area: CountryInfo) {
        // The new dialing code takes effect on the next login. With a zh locale the label uses
        // cnName, otherwise enName; for example, enName China with dialingCode 86 shows "China
        // 86".
        areaCode = area.dialingCode
        Log.d(TAG, "==========area:====" + area.toString())
        if (Locale.getDefault().language.contentEquals("zh")) {
            cv_area.setAreaText(area.cnName + " " + area.dialingCode)
        } else {
            cv_area.setAreaText(area.enName + " " + area.dialingCode)
        }

    }

    /**
     * First login step. The progress dialog opened here is cancelled in both the success and the
     * error callback.
     */
    private fun login(country: String, mobile: String, password: String) {
        showProgressDialog(getString(R.string.logging))
        HttpClient.instance.login(country, mobile,password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    override fun onHandleSuccess(t: JsonObject?) {
                        cancelProgressDialog()
                        // The response body is asserted non-null, and its token and type fields
                        // are read as a string and an int.
                        token = t!!.get("token").asString
                        // The account and password are saved before the code is verified, so
                        // onResume can prefill the phone even if verification never completes.
                        LoginManager.getInstance().saveLoginPwd(password)
                        val loginInfo = LoginManager.getInstance().loginInfo
                        loginInfo.account = mobile
                        loginInfo.loginPwd = password
                        LoginManager.getInstance().saveLoginInfo(loginInfo)
                        Log.d(TAG, "=====是否登录：======" + LoginManager.getInstance().isLogined)
                        Log.d("=== mobile login====", "登录成功")
                        // HttpClient gets the token right away, while LoginManager receives it
                        // only after confirmLogin succeeds.
                        HttpClient.instance.setToken(token)
                        val dialog = ComDialog()
                        dialog.setCancelable(false)
                        val bundle = Bundle()
                        // The type both goes into the dialog arguments and picks which code is
                        // sent. A type matching neither constant shows the dialog without sending
                        // anything.
                        var type = t.get("type").asInt
                        bundle.putInt(ComDialog.VER_TYPE, type)
                        bundle.putString(ComDialog.ACCOUNT, mobile)
                        bundle.putString(ComDialog.COUNTRY_CODE, country)
                        dialog.arguments = bundle
                        dialog.show(supportFragmentManager, "test")

                        when (type) {
                            ComDialog.MESSAGE_CODE -> {// 如果短信验证方式，那么请先调用服务发送验证码到用户手机上
                                dialog.sendMobileVerifyCode(context)
                            }
                            ComDialog.EMAIL_CODE -> {// 如果邮件验证方式，那么请先调用服务发送验证码到用户邮箱
                                dialog.sendEmailVerifyCode(context)
                            }


                        }

                        // An empty code shows a snackbar and does nothing else; a non-empty code
                        // starts the second step.
                        dialog.setOnConfirmClickListener(object : ComDialog.OnConfirmClickListener {
                            override fun onClick(view: View) {
                                Log.d(TAG, "=====authCode======")
                                if (TextUtils.isEmpty(dialog.getAuthCode())) {
                                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_verify_code), false)
                                } else {
                                    confirmLogin(dialog.getAuthCode())
                                }
                            }
                        })
                    }

                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        cancelProgressDialog();
                        Log.d(TAG, "====code:=" + code + "msg:" + msg)
                        ViewUtils.showSnackBar(v_container, msg, false)
                    }
                })
    }

    /**
     * Second step: checks the entered code against the login started by login.
     */
    internal fun confirmLogin(authCode: String) {
        Log.d(TAG, "=====confirmLogin()======")
        showProgressDialog(getString(R.string.loading))
        HttpClient.instance.confirmLogin(authCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        cancelProgressDialog();
                        // The stored token is set through both getInstance() and
                        // getInstance(context).
                        LoginManager.getInstance().setToken(token)
                        LoginManager.getInstance(context).token = token
                        // The result is set before finish so the calling screen sees RESULT_OK.
                        // getUserInfo is still subscribed after finish, so the profile fetch
                        // proceeds while the screen closes.
                        setResult(Activity.RESULT_OK)
                        finish()
                        getUserInfo();

                        ToastUtils.showCusToast(context,getString(R.string.login_suc),R.mipmap.ic_login_suc);
                    }

                    // On failure the token is not persisted and the server message appears in the
                    // snackbar.
                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        Log.d(TAG, "===err:==" + msg)
                        cancelProgressDialog()
                        ViewUtils.showSnackBar(v_container, msg, false)
                    }
                })

    }

    //获取个人信息
    private fun getUserInfo() {

        // The profile is saved only when the body is non-null, and errors are only logged, so a
        // failed fetch does not undo the login.
        HttpClient.instance.userInfo
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<UserInfoData>() {
                    override fun onHandleSuccess(userInfoData: UserInfoData?) {
                        if (userInfoData != null) {
                            Log.d(TAG, "=====userInfo:=====" + userInfoData.toString())
                            LoginManager.getInstance().saveUserData(userInfoData)
                        }
                    }

                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        Log.d(TAG, "=====userInfo:=====" + msg)
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }
}
