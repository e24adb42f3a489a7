/*
 * Shows a single screen that changes the login password, sets a first fund password or changes the
 * fund password, depending on the integer "type" extra. onCreate reads that extra, then initView
 * hides the SMS and Google code rows the stored user has not enabled. It then calls one of the
 * three choose methods, which relabels the shared fields and stores codeType, and wires the SMS
 * and confirm buttons. The confirm handler checks the fields for the current mode and calls the
 * matching request method, and each request closes the activity on success. A choose method must
 * run before the SMS button is used, because sendMobileVerifyCode forwards codeType with its
 * request.
 */
package com.selvolio.chainup.ui.activity

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.UserInfo
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.api.HttpResult
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.StringUtils
import com.selvolio.chainup.util.UIUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The mode is read only from the intent on each creation; savedInstanceState is passed to super
 * and not used for any of the fields below.
 */
class ChangeLoginPassActivity : BaseActivity() {
    /**
     * Profile of the logged-in user, read in initView; it stays null when no one is logged in, and
     * the SMS button then returns without sending.
     */
    var mUser: UserInfo.User? = null
    /**
     * Code type sent with the SMS request; it stays -1 until a choose method assigns the value for
     * the current mode.
     */
    var codeType = -1
    /**
     * Screen mode taken from the intent; any value other than the three companion constants,
     * including the -1 default, leaves the layout unconfigured and makes the confirm button do
     * nothing.
     */
    var type = -1

    /**
     * Accepted values of the "type" extra; each one selects the same branch in initView and in the
     * confirm handler.
     */
    companion object {
        val CODE_CHANGE_LOGIN_PASS = 0// 登陆密码修改
        val CODE_SET_ASSETS_PASS = 1// 资金密码设置
        val CODE_CHANGE_ASSETS_PASS = 2// 资金密码修改
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_login_pass)


        // Must be read before initView, which branches on it.
        type = intent.getIntExtra("type", -1)
        initView()

    }

    private fun initView() {
        // Returns before any listener is attached, so with no logged-in user both buttons stay
        // inactive.
        if (LoginManager.getInstance(this).user == null) return
        mUser = LoginManager.getInstance(this).user.user
        // A row is hidden unless its status is exactly 1, and the confirm handler asks for that
        // code only under the same condition, so the two checks must stay in step.
        if (mUser?.mobile_authenticator_status != 1) {
            findViewById<LinearLayout>(R.id.ll_code_one).visibility = View.GONE
        }

        if (mUser?.google_authenticator_status != 1) {
            findViewById<LinearLayout>(R.id.ll_four).visibility = View.GONE
        }

        // The same fields et_one to et_three mean different things in each mode, so exactly one of
        // these calls sets their hints, visibility and codeType.
        if(type== CODE_CHANGE_LOGIN_PASS){
            chooseChangeLoginPass()
        }else if(type== CODE_SET_ASSETS_PASS){
            chooseSetAssetPass()
        }else if(type== CODE_CHANGE_ASSETS_PASS){
            chooseChangeAssetPass()
        }

        // Sends to the stored mobile number of the cached user; the early return covers a missing
        // user.
        findViewById<TextView>(R.id.tv_code_one).setOnClickListener {
            mUser?: return@setOnClickListener
            sendMobileVerifyCode( "86",mUser!!.mobile)
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {// 提交
            // Every field is trimmed, so leading or trailing spaces never reach the checks or the
            // server.
            val one = findViewById<EditText>(R.id.et_one).text.toString().trim()
            val two = findViewById<EditText>(R.id.et_two).text.toString().trim()
            val three = findViewById<EditText>(R.id.et_three).text.toString().trim()
            val four = findViewById<EditText>(R.id.et_four).text.toString().trim()
            val mobileCode = findViewById<EditText>(R.id.et_code_one).text.toString().trim()

            if (type == CODE_CHANGE_LOGIN_PASS) {
                // Login mode uses et_one as the current password, et_two as the new one and
                // et_three as its repeat; a failed checkPass returns without a toast from this
                // handler.
                if (!StringUtils.checkPass(one)) return@setOnClickListener // 原登陆密码
                if (!StringUtils.checkPass(two)) return@setOnClickListener // 新登陆密码
                if (three != two) { UIUtils.showToast(getString(R.string.toast_pass_inconsistent));return@setOnClickListener }// 两次新登陆密码不一致
                // An empty code is rejected only when that authenticator is enabled; with mobile
                // status 0, an empty et_code_one passes and an empty string is sent.
                if (TextUtils.isEmpty(mobileCode) && mUser?.mobile_authenticator_status == 1)
                { UIUtils.showToast(getString(R.string.toast_no_mobile_verification_code));return@setOnClickListener }// 未输入手机验证码
                if (TextUtils.isEmpty(four) && mUser?.google_authenticator_status == 1)
                { UIUtils.showToast(getString(R.string.toast_no_google_code));return@setOnClickListener }// 未输入谷歌验证码
                // 开始修改登录密码
                changeLoginPass( mobileCode,one,two,four)
            } else if (type == CODE_SET_ASSETS_PASS) {
                // Set mode uses et_one as the new fund password and et_two as its repeat; et_three
                // sits in a row hidden by chooseSetAssetPass and is ignored.
                if (!StringUtils.checkAssetsPass(one)) return@setOnClickListener // 资金密码
                if (two != one) { UIUtils.showToast(getString(R.string.toast_pass_inconsistent));return@setOnClickListener }// 两次新资金密码不一致
                if (TextUtils.isEmpty(mobileCode) && mUser?.mobile_authenticator_status == 1)
                { UIUtils.showToast(getString(R.string.toast_no_mobile_verification_code));return@setOnClickListener }// 未输入手机验证码
                if (TextUtils.isEmpty( four) && mUser?.google_authenticator_status == 1)
                { UIUtils.showToast(getString(R.string.toast_no_google_code));return@setOnClickListener }// 未输入谷歌验证码
                // 开始设置资金密码
                setAssetsPass(one, mobileCode, four)
            } else if (type == CODE_CHANGE_ASSETS_PASS) {
                // Change mode hides the row holding et_one, so only the new fund password in
                // et_two and its repeat in et_three are checked and sent.
                if (!StringUtils.checkAssetsPass(two)) return@setOnClickListener // 新资金密码
                if (two != three) { UIUtils.showToast(getString(R.string.toast_pass_inconsistent));return@setOnClickListener }// 两次新资金密码不一致
                if (TextUtils.isEmpty(mobileCode) && mUser?.mobile_authenticator_status == 1)
                { UIUtils.showToast(getString(R.string.toast_no_mobile_verification_code));return@setOnClickListener }// 未输入手机验证码
                if (TextUtils.isEmpty(four) && mUser?.google_authenticator_status == 1)
                { UIUtils.showToast(getString(R.string.toast_no_google_code));return@setOnClickListener }// 未输入谷歌验证码
                // 开始修改资金密码
                changeAssetsPass( two, mobileCode, four)
            }
        }
    }

    /**
     * 发送手机验证码并开始倒计时，区号取自当前用户
     * @param mobile  手机号
     */
    @SuppressLint("SetTextI18n")
    private fun sendMobileVerifyCode( country: String?, mobile: String?) {
        // Disabled before the request so repeated taps cannot send again; it becomes clickable
        // again only in onError or when the countdown ends.
        findViewById<TextView>(R.id.tv_code_one).isClickable=false
        // The country code comes from the cached user, and the chain is disposed when the activity
        // is destroyed.
        HttpClient.instance
            .sendMobileVerifyCode( mUser?.countrycode!!, mobile, codeType)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .flatMap(Function<HttpResult<String>, Observable<Long>?> { t->
                if (t.isSuccess) {
                    // After a successful reply, the reply is replaced by a one-second ticker, so
                    // each onNext value t counts whole seconds since the send, starting at 0.
                    return@Function Observable.interval(1, TimeUnit.SECONDS).bindToLifecycle(this)
                } else {
                    UIUtils.showToast(t.msg)
                    return@Function null
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onError(e: Throwable) {
                    findViewById<TextView>(R.id.tv_code_one).isClickable=true
                }
                override fun onComplete() {}
                // Kept so that onNext can stop the ticker itself once the countdown ends.
                var disposable: Disposable? = null
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: Long) {
                    findViewById<TextView>(R.id.tv_code_one).isClickable=false
                    // Shows the seconds left: at t = 3 the label reads codeTimeOut minus 3
                    // followed by "s重新发送", and the first tick, t = 0, shows codeTimeOut itself.
                    findViewById<TextView>(R.id.tv_code_one).text = "${AppConstant.codeTimeOut - t.toInt()}s重新发送"

                    findViewById<TextView>(R.id.tv_code_one).setTextColor(ContextCompat.getColor(this@ChangeLoginPassActivity,
                        R.color.colorTextLogin))
                    // Runs after the label update, so when t equals codeTimeOut the "0s" text is
                    // replaced at once by the send label, the view becomes clickable again and the
                    // ticker is disposed.
                    if (t.toInt() == AppConstant.codeTimeOut) {
                        findViewById<TextView>(R.id.tv_code_one).text = "发送验证码"
                        findViewById<TextView>(R.id.tv_code_one).isClickable=true
                        findViewById<TextView>(R.id.tv_code_one).setTextColor(ContextCompat.getColor(this@ChangeLoginPassActivity,
                            R.color.colorAccent))
                        disposable?.dispose()
                    }
                }
            })
    }
    /**
     *   设置资金密码
     */
    private fun setAssetsPass(capitalPwd: String, smsAuthCode: String?, googleCode: String?) {
        // The subscription is disposed at the matching lifecycle event of the activity; errors are
        // left to NetObserver, so only success is handled here.
        HttpClient.instance
                .setAssetsPass( capitalPwd, smsAuthCode, googleCode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    @SuppressLint("SetTextI18n")
                    override fun onHandleSuccess(t: String?) {
                        // 保存用户信息

                        val user = LoginManager.getInstance().user
                        // Marks the fund password as set in the locally saved profile, which keeps
                        // the stored user in step with the account after the server accepts the
                        // request.
                        user.user.capital_status = 1
                        LoginManager.getInstance().saveUser(user)

                        finish()
                    }
                })
    }

    /**
     *  修改资金密码
     */
    private fun changeAssetsPass(capitalPwd: String, smsAuthCode: String?, googleCode: String?) {
        // Only the new password and the codes are sent, and success just closes the screen without
        // changing the stored user.
        HttpClient.instance
                .changeAssetsPass(capitalPwd, smsAuthCode, googleCode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    @SuppressLint("SetTextI18n")
                    override fun onHandleSuccess(t: String?) {
                        finish()
                    }
                })
    }

    /**
     *   修改登录密码
     */
    private fun changeLoginPass(smsAuthCode: String?, loginPwd: String, newLoginPwd: String, googleCode: String?) {
        // Failures are left to NetObserver, so on error the screen stays open with the entered
        // values.
        HttpClient.instance
                .changeLoginPass( smsAuthCode, loginPwd, newLoginPwd, googleCode)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    @SuppressLint("SetTextI18n")
                    override fun onHandleSuccess(t: String?) {
                        // 修改成功，保存新密码并关闭页面
                        UIUtils.showToast(getString(R.string.toast_login_password_change_success))
                        // Saved only after the server accepts the change, so the password kept by
                        // LoginManager matches the account.
                        LoginManager.getInstance().saveLoginPwd(newLoginPwd)
                        finish()
                    }
                })
    }

    /**
     *   修改登录密码
     */
    @SuppressLint("SetTextI18n")
    private fun chooseChangeLoginPass() {
        // Each password field is switched to masked text, and its typeface is set back to DEFAULT
        // because a password input type otherwise gives the field a monospace font.
        title = getString(R.string.title_reset_login_pass)
        findViewById<TextView>(R.id.tv_header).text = getString(R.string.original_pass)
        findViewById<EditText>(R.id.et_one).hint = StringUtils.getEditHintString(getString(R.string.hint_change_login_pass))
        findViewById<EditText>(R.id.et_two).hint = StringUtils.getEditHintString(getString(R.string.hint_new_pass))
        findViewById<EditText>(R.id.et_three).hint = StringUtils.getEditHintString(getString(R.string.hint_pass_again))
        findViewById<EditText>(R.id.et_code_one).hint = StringUtils.getEditHintString(getString(R.string.hint_certification_code_mobile))
        findViewById<EditText>(R.id.et_four).hint = StringUtils.getEditHintString(getString(R.string.hint_google_certification_code))
        findViewById<Button>(R.id.btn_confirm).text = getString(R.string.confirm_changes)

        findViewById<EditText>(R.id.et_one).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_one).typeface = Typeface.DEFAULT

        findViewById<EditText>(R.id.et_two).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_two).typeface = Typeface.DEFAULT

        findViewById<EditText>(R.id.et_three).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_three).typeface = Typeface.DEFAULT


        // Code type for this mode, forwarded by sendMobileVerifyCode with the SMS request.
        codeType = 5
    }

    /**
     * 设置资金密码
     */
    private fun chooseSetAssetPass() {
        title = getString(R.string.title_set_asset_pass)
        findViewById<TextView>(R.id.tv_header).text = getString(R.string.assets_pass)

        // icon
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.ic_assets_pass)
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.drawable.ic_assets_pass)
        findViewById<ImageView>(R.id.iv_three).setImageResource(R.drawable.ic_assets_pass)
        // Set mode needs only a password and its repeat, so the third row is hidden and its field
        // is ignored on confirm.
        findViewById<LinearLayout>(R.id.ll_three).visibility = View.GONE
        findViewById<EditText>(R.id.et_one).hint = StringUtils.getEditHintString(getString(R.string.hint_assets_pass))
        findViewById<EditText>(R.id.et_two).hint =
            StringUtils.getEditHintString(getString(R.string.hint_assets_pass_again))
        findViewById<EditText>(R.id.et_code_one).hint =
            StringUtils.getEditHintString(getString(R.string.hint_certification_code))
        findViewById<EditText>(R.id.et_four).hint =
            StringUtils.getEditHintString(getString(R.string.hint_google_certification_code))
        findViewById<Button>(R.id.btn_confirm).text = getString(R.string.confirm)


        findViewById<EditText>(R.id.et_one).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_one).typeface = Typeface.DEFAULT

        findViewById<EditText>(R.id.et_two).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_two).typeface = Typeface.DEFAULT
        // Code type for set mode, read when the SMS button is tapped.
        codeType = 6
    }

    /**
     * 修改资金密码
     */
    private fun chooseChangeAssetPass() {
        title = getString(R.string.title_reset_asset_pass)
        findViewById<TextView>(R.id.tv_header).text = getString(R.string.reset_assets_pass)

        // icon
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.ic_assets_pass)
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.drawable.ic_assets_pass)
        findViewById<ImageView>(R.id.iv_three).setImageResource(R.drawable.ic_assets_pass)
        // The warning row is shown only in this mode, and the old-password row is hidden because
        // this flow sends just the new password.
        findViewById<LinearLayout>(R.id.ll_warning).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_one).visibility = View.GONE
        findViewById<EditText>(R.id.et_two).hint =
            StringUtils.getEditHintString(getString(R.string.hint_assets_pass_new))
        findViewById<EditText>(R.id.et_three).hint =
            StringUtils.getEditHintString(getString(R.string.hint_assets_pass_again))
        findViewById<EditText>(R.id.et_code_one).hint =
            StringUtils.getEditHintString(getString(R.string.hint_certification_code))
        findViewById<EditText>(R.id.et_four).hint =
            StringUtils.getEditHintString(getString(R.string.hint_google_certification_code))

        findViewById<EditText>(R.id.et_two).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_two).typeface = Typeface.DEFAULT

        findViewById<EditText>(R.id.et_three).inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        findViewById<EditText>(R.id.et_three).typeface = Typeface.DEFAULT


        findViewById<Button>(R.id.btn_confirm).text = getString(R.string.confirm)
        // Code type for change mode, read when the SMS button is tapped.
        codeType = 7
    }
}
