/*
 * Binds a Google authenticator to the logged-in account. On open it fetches a key and a QR image
 * and shows both, with a copy action for the key. Confirm sends that key with the entered code and
 * login password. The field googleKey links the two requests: the fetch fills it and confirm reads
 * it, so a confirm made before the fetch returns sends its initial empty value. On success, the
 * cached user's google_authenticator_status becomes 1, and screens that read LoginManager, such as
 * the asset password settings, then show and require the Google code.
 */
package com.selvolio.chainup.ui.activity

import android.os.Bundle

import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.GoogleCodeData
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_bind_google_code.*

/**
 * desc   : 绑定google验证码
 */
class BindGoogleCodeActivity : BaseActivity() {

    // Filled only by a successful, non-null getGoogleCodeInfo response and read by the confirm
    // click.
    var googleKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_google_code)
        initView()
    }

    private fun initView() {
        setTitle(getString(R.string.title_google_verified))
        // The fetch starts before the hints and listeners are set, but its result is delivered on
        // the main thread later, so the views already exist when it arrives.
        getGoogleCodeInfo()

        et_login_pass.hint = StringUtils.getEditHintString(getString(R.string.hint_input_login_pass))
        et_google_code.hint = StringUtils.getEditHintString(getString(R.string.hint_google_certification_code))

        btn_confirm.setOnClickListener {


            val googleCode = et_google_code.text.toString().trim()

            val loginPwd = et_login_pass.text.toString().trim()

            // There is no local validation, so empty code or password fields are sent unchanged.
            bindGoogleCode(googleKey, googleCode, loginPwd)

        }


        tv_copy.setOnClickListener {
            // Copies whatever tv_google_code currently shows, which is the key once the fetch has
            // succeeded.
            Utils.copyString(tv_google_code)
        }
    }


    /**
     * 获取谷歌校验验证码信息
     */
    private fun getGoogleCodeInfo() {
        HttpClient.instance.getGoogleCodeInfo()
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<GoogleCodeData>() {
                    override fun onHandleSuccess(result: GoogleCodeData?) {
                        // A null result leaves googleKey and both views unchanged.
                        if (result != null) {
                            googleKey = result.googleKey
                            tv_google_code.text = result.googleKey
                            iv_google_code.setImageBitmap(Utils.stringtoBitmap(result.googleImg))
                        }
                    }
                })
    }

    /**
     * 绑定谷歌校验码
     *
     */
    private fun bindGoogleCode(googleKey: String, googleCode: String, loginPwd: String) {
        HttpClient.instance.bindGoogleCode(googleKey, googleCode, loginPwd)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(result: String?) {
                        var user = LoginManager.getInstance(this@BindGoogleCodeActivity).user
                        // Updates the cached status so later screens treat Google authentication
                        // as enabled without refetching the user.
                        user.user.google_authenticator_status = 1
                        LoginManager.getInstance(this@BindGoogleCodeActivity).saveUser(user)
                        finish()
                    }
                })
    }

}
