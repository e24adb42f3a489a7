/*
 * Builds the personal-center screen from the user held by LoginManager and reacts to taps on its
 * rows and switches. initView copies that user into mUser and fills every label and switch; it
 * runs on each onResume and again when the login dialog or either certification dialog reports it
 * has finished. Row clicks open other activities, with a "type" extra chosen from the cached
 * mUser. Each switch listener first compares the new checked state with the stored flag, so when
 * initView or a listener sets a switch to match stored data, nothing else happens. Turning mobile
 * verification on goes through openMobileCert, which saves the new flag and redraws.
 */
package com.selvolio.chainup.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.UserInfo
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.dialog.GoogleCertDialogFragment
import com.selvolio.chainup.ui.dialog.LoginDialogFragment
import com.selvolio.chainup.ui.dialog.MobileCertDialogFragment
import com.selvolio.chainup.ui.dialog.RemindDialogFragment
import com.selvolio.chainup.util.UIUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_personal_center.*

class PersonalCenterActivity : BaseActivity() {


    // Inner user object cached by initView. It stays null until initView runs while someone is
    // logged in, and every switch listener returns early while it is null.
    var mUser: UserInfo.User? = null
    private lateinit var remindDialog: RemindDialogFragment

    // These dialogs are created in initDialog, which onCreate runs before initListener, so they
    // exist before any click can reach them.
    lateinit var loginFragment: LoginDialogFragment
    lateinit var googleDialogFragment: GoogleCertDialogFragment
    lateinit var mobileDialogFragment: MobileCertDialogFragment


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_center)
        setTitle(getString(R.string.title_personal_center))

        initDialog()
        initListener()
    }

    // Each dialog's completion callback calls initView, so the switches are reset from
    // LoginManager's stored user once the dialog's work is done.
    fun initDialog() {
        remindDialog = RemindDialogFragment()
        loginFragment = LoginDialogFragment()
        googleDialogFragment = GoogleCertDialogFragment()
        mobileDialogFragment = MobileCertDialogFragment()
        loginFragment.setLoginDialogListener(object : LoginDialogFragment.LoginDialogListener {
            override fun loginFinished() {
                initView()
            }
        })

        googleDialogFragment.setCertificationListener(object : MobileCertDialogFragment.CertificationListener {
            override fun certFinish() {
                initView()
            }
        })
        mobileDialogFragment.setCertificationListener(object : MobileCertDialogFragment.CertificationListener {
            override fun certFinish() {
                initView()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    // A logged-out user gets only the gesture switch set; the remaining views keep their previous
    // content because of the early return.
    private fun initView() {

        findViewById<Switch>(R.id.sth_gesture).isChecked = !TextUtils.isEmpty(LoginManager.getInstance().gesturePass)
        if (LoginManager.getInstance().user == null) {
            return;
        }

        // An auth level of 0 shows "not certified"; any other level shows "verified".
        if (LoginManager.getInstance().user.auth.level == 0) {
            findViewById<TextView>(R.id.tv_certificate_type).text = getString(R.string.not_certified)
        } else {
            findViewById<TextView>(R.id.tv_certificate_type).text = getString(R.string.verified)
        }

        mUser = LoginManager.getInstance(this@PersonalCenterActivity).user.user

        //用户名
        tv_name.text = mUser?.username

        //邀请码
        tv_invite_code.text = mUser?.invite_code

        //手机号
        if (TextUtils.isEmpty(mUser?.mobile)) {
            tv_mobile.text = getString(R.string.not_bound)
        } else {
            tv_mobile.text = mUser?.mobile
        }

        //邮箱
        if (TextUtils.isEmpty(mUser?.email)) {
            tv_email.text = getString(R.string.not_bound)
        } else {
            tv_email.text = mUser?.email
        }

        // exchange_verify values 1, 2 and 3 each pick a label; any other value leaves the previous
        // text in place.
        if (mUser != null && mUser!!.exchange_verify == 1) {
            tv_pass_input_time.text = getString(R.string.asset_pass_not_verification)
        }
        if (mUser != null && mUser!!.exchange_verify == 2) {
            tv_pass_input_time.text = getString(R.string.asset_pass_verification_2hour)
        }
        if (mUser != null && mUser!!.exchange_verify == 3) {
            tv_pass_input_time.text = getString(R.string.asset_pass_verification_every_time)
        }

        // The asset-password row reads "reset" and the pass-time row and its divider show only
        // when capital status is 1; otherwise both are hidden.
        if (mUser != null && mUser!!.getCapital_status() == 1) {
            tv_assets_pass.text = getString(R.string.reset)
            ll_pass_time.visibility = View.VISIBLE
            line_pass_time.visibility = View.VISIBLE
        } else {
            tv_assets_pass.text = ""
            ll_pass_time.visibility = View.GONE
            line_pass_time.visibility = View.GONE
        }
        // Setting these switches fires their listeners. Each listener sees a value equal to the
        // stored state and returns, so a redraw never opens a dialog.
        sth_gesture.isChecked = !TextUtils.isEmpty(LoginManager.getInstance(this@PersonalCenterActivity).gesturePass)
        sth_google_certification.isChecked = mUser != null && mUser!!.google_authenticator_status == 1
        sth_mobile_certification.isChecked = mUser != null && mUser!!.mobile_authenticator_status == 1
    }

    private fun initListener() {
        ll_name.setOnClickListener {
            jumpToActivity(ChangeNameActivity::class.java)
        }

        // With no mobile number the extra asks the next screen to bind one; with a number it asks
        // for the certify-mobile mode. The email row follows the same rule.
        ll_phone.setOnClickListener {
            val phone_intent = Intent(this@PersonalCenterActivity, BindPhoneOrEmailActivity::class.java)
            if (TextUtils.isEmpty(mUser?.mobile))
                phone_intent.putExtra("type", BindPhoneOrEmailActivity.CODE_BIND_MOBILE)
            else
                phone_intent.putExtra("type", BindPhoneOrEmailActivity.CODE_CERT_MOBILE)
            jumpToActivity(phone_intent)
        }

        ll_email.setOnClickListener {
            val email_intent = Intent(this@PersonalCenterActivity, BindPhoneOrEmailActivity::class.java)
            if (TextUtils.isEmpty(mUser?.email))
                email_intent.putExtra("type", BindPhoneOrEmailActivity.CODE_BIND_EMAIL)
            else
                email_intent.putExtra("type", BindPhoneOrEmailActivity.CODE_CERT_EMAIL)
            jumpToActivity(email_intent)
        }

        ll_login_pass.setOnClickListener {
            val login_pass_intent = Intent(this@PersonalCenterActivity, ChangeLoginPassActivity::class.java)
            login_pass_intent.putExtra("type", ChangeLoginPassActivity.CODE_CHANGE_LOGIN_PASS)
            jumpToActivity(login_pass_intent)
        }

        // Capital status 1 sends the change-asset-password type; any other status sends the
        // set-asset-password type.
        ll_funding_pass.setOnClickListener {
            if (!(mUser != null && mUser!!.mobile_authenticator_status == 1) && !(mUser != null && mUser!!.google_authenticator_status == 1)) {
                UIUtils.showToast(getString(R.string.toast_funding_pass))
            }
            val funding_pass_intent = Intent(this@PersonalCenterActivity, ChangeLoginPassActivity::class.java)
            if (mUser != null && mUser!!.getCapital_status() == 1) {
                funding_pass_intent.putExtra("type", ChangeLoginPassActivity.CODE_CHANGE_ASSETS_PASS)
            } else {
                funding_pass_intent.putExtra("type", ChangeLoginPassActivity.CODE_SET_ASSETS_PASS)
            }
            jumpToActivity(funding_pass_intent)
        }

        ll_pass_time.setOnClickListener {
            jumpToActivity(AssetsPassSettingActivity::class.java)
        }

        ll_certificate_type.setOnClickListener {
            remindDialog.show(this@PersonalCenterActivity.supportFragmentManager, "")
        }

        // Any toggle that disagrees with whether a gesture password is stored opens the login
        // dialog. The switch keeps its new position until initView resets it from LoginManager.
        sth_gesture.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (mUser == null) return
                if (isChecked == !TextUtils.isEmpty(LoginManager.getInstance(this@PersonalCenterActivity).gesturePass)) {
                    return
                }
                loginFragment.show(supportFragmentManager, "LoginDialogFragment")

            }

        })

        // Example: mobile status 0 and the user turns the switch on, so isChecked is true and the
        // stored flag is false. The values differ, so the listener goes on to openMobileCert.
        sth_mobile_certification.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (mUser == null) return
                if (isChecked == (mUser != null && mUser!!.mobile_authenticator_status == 1)) {
                    return
                }

                if (isChecked && !(mUser != null && mUser!!.mobile_authenticator_status == 1)) {
                    openMobileCert()
                    return
                }
                // Mobile verification cannot be turned off while Google verification is off.
                // Setting the switch back to true runs this listener again, and it returns at the
                // equality check because true matches the stored status of 1.
                if (!isChecked && !(mUser != null && mUser!!.google_authenticator_status == 1)) {
                    UIUtils.showToast(getString(R.string.toast_close_phone_verification))
                    sth_mobile_certification.isChecked = true
                    return
                }
                // This point is reached only when mobile verification is being turned off while
                // Google verification is on; the dialog handles it and calls initView when it
                // finishes.
                mobileDialogFragment.show(this@PersonalCenterActivity.supportFragmentManager, "mobileDialogFragment")
            }

        })
        sth_google_certification.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (mUser == null) return
                if (isChecked == (mUser != null && mUser!!.google_authenticator_status == 1)) {
                    return
                }

                //手机验证未开启时，禁止关闭谷歌验证
                if (!isChecked && !(mUser != null && mUser!!.mobile_authenticator_status == 1)) {
                    UIUtils.showToast(getString(R.string.toast_close_google_verification))
                    sth_google_certification.isChecked = true
                    return
                }
                // Turning Google verification on goes to the binding screen instead of a dialog;
                // onResume redraws the switch when the user comes back.
                if (isChecked && !(mUser != null && mUser!!.google_authenticator_status == 1)) {
                    jumpToActivity(BindGoogleCodeActivity::class.java)
                    return
                }

                // Reached only when Google verification is being turned off while mobile
                // verification is on.
                googleDialogFragment.show(this@PersonalCenterActivity.supportFragmentManager, "GoogleDialogFragment")
            }

        })


        btn_sign_out.setOnClickListener {
            // Clears the stored login state and closes this screen.
            LoginManager.getInstance(this@PersonalCenterActivity).clearLoginState()
            finish()
        }
    }

    // Asks the server to turn on mobile verification. bindToLifecycle ties the request to this
    // activity's lifecycle, the call runs on the IO scheduler, and the results come back on the
    // main thread so the views can be updated there.
    private fun openMobileCert() {
        showProgressDialog(getString(R.string.submiting))
        HttpClient.getInstance().openMobileCert()
                .bindToLifecycle(this@PersonalCenterActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<String>() {
                    override fun onHandleSuccess(t: String?) {
                        cancelProgressDialog()
                        // Sets the flag to 1 on the user held by LoginManager and saves it, so
                        // initView and later screens read mobile verification as on without
                        // another request.
                        val user = LoginManager.getInstance(this@PersonalCenterActivity).user
                        user.user.setMobile_authenticator_status(1)
                        LoginManager.getInstance(this@PersonalCenterActivity).saveUser(user)
                        initView()
                    }

                    override fun onHandleError(msg: String?) {
                        super.onHandleError(msg)
                        cancelProgressDialog()
                        // The stored flag is still not 1, so initView turns the switch back off.
                        // The listener then sees false matching the stored flag and returns.
                        initView()
                    }
                })
    }


}
