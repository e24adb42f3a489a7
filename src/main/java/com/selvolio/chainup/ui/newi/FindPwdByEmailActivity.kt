/*
 * Runs a two-stage password reset by email, with the stage picked from the STEP intent extra.
 * Stage one reads an email address and sends it with resetPwdStep1, and ResetPwdStep1Observer
 * takes the response. Stage two reads a FindPwdBean extra, whose "0"/"1" flags decide whether the
 * ID number and authenticator code fields are shown and required. It then sends an email code as
 * soon as it opens and submits everything, including the bean's token, through
 * resetPwdStep2ByEmail.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.text.TextUtils

import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.bean.dev.FindPwdBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_find_pwd_by_email.*

/**
 * @Description: 邮箱找回密码页面
 */
class FindPwdByEmailActivity:NewBaseActivity(){

    val TAG = FindPwdByEmailActivity::class.java.simpleName
    // These two flags hold the "0"/"1" strings copied from the bean in step2, and step1 never sets
    // them. A value of exactly "1" makes the matching field required when the form is submitted.
    var isCertificateNumber = "0"
    var isGoogleAuth = "0"
    var token = ""
    var email=""
    // Set once in onCreate and read only by initView.
    private var step: Int = 0
    lateinit var context: Context
    companion object {
        const val STEP="step"
        const val FIND_PWD_STEP_ONE=0/*步骤1*/
        const val FIND_PWD_STEP_TWO=1/*步骤2*/
        const val EMAIL="email"/*邮箱地址*/
        const val BEAN="bean"/*数据*/

        /**
         * The bean defaults to null, so a launch with FIND_PWD_STEP_TWO must pass one, because
         * step2 reads its fields directly.
         */
        fun enter2(context: Context,step:Int,email:String="",bean:FindPwdBean?=null){
            val intent= Intent(context,FindPwdByEmailActivity::class.java)
            intent.putExtra(STEP,step)
            intent.putExtra(EMAIL,email)
            intent.putExtra(BEAN,bean)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_pwd_by_email)
        context=this
        // A missing extra falls back to stage one. A value other than 0 or 1 matches neither
        // branch in initView, so no stage is set up.
        step = intent.getIntExtra(STEP, FIND_PWD_STEP_ONE)
        initView()
        initClickListener()
    }

    /*初始化view*/
    fun initView(){
        when(step){
            FIND_PWD_STEP_ONE->{
                step1()
            }
            FIND_PWD_STEP_TWO->{
                step2()
            }
        }
    }

    /*基础view点击事件*/
    fun initClickListener() {
        // The title-bar menu switches to phone-based recovery and finishes this screen, so Back
        // does not come back here.
        v_title.findViewById<TextView>(R.id.tv_menu).setOnClickListener {
            startActivity(Intent(this@FindPwdByEmailActivity,FindPwdByPhoneActivity::class.java))
            finish()
        }
    }

    /*过程1*/
    fun step1(){
        /*隐藏控件*/
        cv_verification_code.apply {
            // Stage one needs only the email input, so the code, ID and authenticator fields are
            // hidden.
            visibility = View.GONE
        }
        cv_id.apply {
            visibility = View.GONE
        }
        cv_google_verify_code.apply {
            visibility = View.GONE
        }

        btn_next.apply {
            text=getString(R.string.next)
        }

        btn_next.setOnClickListener {
            // Trimming makes input made only of spaces count as empty: "  " becomes "" and shows
            // the snackbar without sending a request.
            email=cv_email.text.toString().trim()
            if (TextUtils.isEmpty(email)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_email), false)
                return@setOnClickListener
            }
            // The request runs on the io scheduler, and its result is delivered on the main thread
            // so the observer can touch views.
            HttpClient.instance
                .resetPwdStep1(email = email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResetPwdStep1Observer(this@FindPwdByEmailActivity))
        }
    }

    /*过程2*/
    fun step2(){
        cv_verification_code.apply {
            visibility = View.VISIBLE
        }
        val bean: FindPwdBean = intent.getParcelableExtra(BEAN)
        /* 身份证号*/
        var idCard = ""
        /* 谷歌验证码*/
        var googleCode = ""
        /*是否显示身份证 0不显示 1 显示*/
        isCertificateNumber = bean.isCertificateNumber
        Log.d(TAG, "=====iscert========" + isCertificateNumber)
        // Any value other than "0" shows the field, but the submit check below requires it only
        // when the value is exactly "1".
        if (isCertificateNumber == "0") {
            cv_id.apply {
                visibility = View.GONE
            }
        } else {
            cv_id.apply {
                visibility = View.VISIBLE
            }
        }
        /*是否显示谷歌验证码 0不显示 1 显示*/
        isGoogleAuth = bean.isGoogleAuth
        if (isGoogleAuth == "0") {
            cv_google_verify_code.apply {
                visibility = View.GONE
            }
        } else {
            cv_google_verify_code.apply {
                visibility = View.VISIBLE
            }
        }
        btn_next.apply {
            text=getString(R.string.next)
        }
        // The verification view is put into email mode, with the FIND_PWD_EMAIL type and the
        // address, before the send call below uses it.
        cv_verification_code.apply {
            isPhone(false)
            setOtype(AppConstant.FIND_PWD_EMAIL)
            setEmail(intent.getStringExtra(EMAIL))

        }
        cv_email.apply {
            // The email field is made read-only and filled with the address from stage one, so the
            // code and the reset apply to that same address.
            etInput.isFocusable=false
            etInput.isFocusableInTouchMode=false
            etInput.setText(intent.getStringExtra(EMAIL))
        }
        // The email code is sent automatically when the screen opens, after the view above has
        // been configured.
        cv_verification_code.sendEmailVerifyCode(context)

        btn_next.setOnClickListener {
            email=cv_email.text.toString().trim()
            if (TextUtils.isEmpty(email)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_email), false)
                return@setOnClickListener
            }
            val code = cv_verification_code.getCode()
            /* 邮箱验证码 */
            if (TextUtils.isEmpty(code)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_verify_code), false)
                return@setOnClickListener
            }
            // idCard and googleCode stay "" when their flag is not "1", and those empty strings
            // are what get submitted.
            if (isCertificateNumber == "1") {
                idCard = cv_id.text.toString().trim()
                if (TextUtils.isEmpty(idCard)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_idcard), false)
                    return@setOnClickListener
                }
            }
            if (isGoogleAuth == "1") {
                googleCode = cv_google_verify_code.text.toString().trim()
                if (TextUtils.isEmpty(googleCode)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_google_code), false)
                    return@setOnClickListener
                }
            }
            // bean.token is what links this request to the first stage's response.
            HttpClient.instance
                .resetPwdStep2ByEmail(email, code, idCard, googleCode, bean.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResetPwdStep2Observer(this@FindPwdByEmailActivity))
        }

    }


}
