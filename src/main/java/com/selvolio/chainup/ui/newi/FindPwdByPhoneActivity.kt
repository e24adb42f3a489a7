/*
 * Runs a two-stage password reset keyed on a phone number, with the stage taken from the STEP
 * extra. Step one sends the typed number with areaCode to resetPwdStep1 and passes the result to
 * FindPwdByPhoneActivityStep1Observer. Step two needs a FindPwdBean, whose flags decide which
 * extra fields are shown and required. It locks the number, requests an SMS code and submits
 * everything with the bean's token to resetPwdStep2ByMobile. CountryInfo events arrive through
 * EventBus between onCreate and onDestroy and change areaCode and the area label.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.bean.CountryInfo
import com.selvolio.chainup.bean.dev.FindPwdBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.util.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_find_pwd_by_phone.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class FindPwdByPhoneActivity : NewBaseActivity() {
    companion object {
        const val BEAN = "bean"
        const val STEP = "step"
        const val MOBILE = "mobile"
        const val FIND_PWD_STEP_ONE = 0
        const val FIND_PWD_STEP_TWO = 1

        /**
         * Packs the extras that onCreate and step2 read back. A step-two launch needs a bean,
         * since step2 reads its flags and token.
         */
        fun enter2(context: Context, step: Int, mobile: String = "", bean: FindPwdBean? = null, area: String = "86") {
            val intent = Intent(context, FindPwdByPhoneActivity::class.java)
            intent.putExtra(STEP, step)
            intent.putExtra(MOBILE, mobile)
            intent.putExtra(BEAN, bean)
            intent.putExtra("area", area)
            context.startActivity(intent)
        }
    }

    lateinit var context: Context
    private var step = 0
    val TAG = FindPwdByEmailActivity::class.java.simpleName
    /**
     * Dialing code used by both steps: it starts at "86", is replaced by the "area" extra in step2
     * and by every CountryInfo event.
     */
    var areaCode: String = "86"
    /**
     * Flags copied from the bean in step2. They stay "0" in step one, so nothing extra is checked
     * there.
     */
    var isCertificateNumber = "0"
    var isGoogleAuth = "0"
    var token = ""
    var mobile = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_pwd_by_phone)
        context = this
        EventBus.getDefault().register(this)
        // A missing STEP falls back to step one. A value other than 0 or 1 matches no branch in
        // initView, so btn_next gets no listener.
        step = intent.getIntExtra(STEP, FIND_PWD_STEP_ONE)
        initClickListener()
        initView()

    }

    fun initView() {
        when (step) {
            FIND_PWD_STEP_ONE -> step1()
            FIND_PWD_STEP_TWO -> step2()
        }
    }

    fun initClickListener() {
        // Finishing after the switch means Back does not return to this screen.
        v_title.findViewById<TextView>(R.id.tv_menu).setOnClickListener { startActivity(Intent(this@FindPwdByPhoneActivity, FindPwdByEmailActivity::class.java));finish() }
    }

    /**
     * 第一步
     */
    fun step1() {
        // Step one asks only for the number, so the code, ID and Google fields are hidden.
        cv_verification_code.visibility = View.GONE
        cv_id.visibility = View.GONE
        cv_google_verify_code.visibility = View.GONE
        btn_next.text = getString(R.string.next)
        btn_next.setOnClickListener {
            mobile = cv_phone.text.toString().trim()

            if (TextUtils.isEmpty(mobile)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile), false)
                return@setOnClickListener
            }
            // The request runs on the IO scheduler, and its result is delivered on the main thread
            // to an observer holding this activity.
            HttpClient.instance.resetPwdStep1(areaCode, mobile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FindPwdByPhoneActivityStep1Observer(this))
        }
    }

    fun step2() {
        var bean = intent.getParcelableExtra<FindPwdBean>(BEAN)
        cv_verification_code.visibility = View.VISIBLE
        isCertificateNumber = bean.isCertificateNumber()
        // Any value other than "0" shows a field, but the submit checks require exactly "1". For
        // example, a flag of "2" shows the field but never checks it.
        if (isCertificateNumber == "0") {
            cv_id.visibility = View.GONE
        } else {
            cv_id.visibility = View.VISIBLE
        }
        isGoogleAuth = bean.isGoogleAuth()
        isCertificateNumber = bean.isCertificateNumber()

        if (isGoogleAuth == "0") {
            cv_google_verify_code.visibility = View.GONE
        } else {
            cv_google_verify_code.visibility = View.VISIBLE
        }

        btn_next.text = getString(R.string.next)
        // The verification view gets its otype, country, account mode and number before
        // sendMobileVerifyCode below uses them.
        cv_verification_code.setOtype(AppConstant.FIND_PWD_MOBILE)
        areaCode = intent.getStringExtra("area") ?: areaCode
        cv_verification_code.setCountry(areaCode)
        cv_verification_code.setNeedAccount(true)
        cv_phone.etInput.setText(intent.getStringExtra(MOBILE))
        // The number from step one is shown but can't be edited, so the SMS code and the submitted
        // number match.
        cv_phone.etInput.isFocusable=false
        cv_phone.etInput.isFocusableInTouchMode=false
        cv_verification_code.setPhoneNumber(intent.getStringExtra(MOBILE))
        // The SMS code is requested as soon as step two opens, with the area code of step one.
        cv_verification_code.sendMobileVerifyCode(context)
        btn_next.setOnClickListener {
            mobile = cv_phone.text.toString().trim()
            if (TextUtils.isEmpty(mobile)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile), false)
                return@setOnClickListener
            }
            // Checks run in order (number, SMS code, ID, Google code). The first empty one shows a
            // snackbar and stops the submit.
            var code = cv_verification_code.getCode()
            if (TextUtils.isEmpty(code)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_mobile_code), false)
                return@setOnClickListener
            }
            // Fields that are not required are sent as empty strings.
            var id =""
            if (isCertificateNumber == "1") {
                id = cv_id.text.toString().trim()
                if (TextUtils.isEmpty(id)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_idcard), false)
                    return@setOnClickListener
                }
            }
            var googleCode =""
            if (isGoogleAuth == "1") {
                googleCode = cv_google_verify_code.text.toString().trim()
                if (TextUtils.isEmpty(googleCode)) {
                    ViewUtils.showSnackBar(v_container, getString(R.string.toast_no_google_code), false)
                    return@setOnClickListener
                }
            }
            // bean.token carries the step-one result into this request.
            HttpClient.instance.resetPwdStep2ByMobile(code,
                    mobile, id, googleCode,bean.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FindPwdByPhoneActivityStep2Observer(this))
        }
    }

    /**
     * ThreadMode.MAIN lets the views be changed here whatever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent4Area(area: CountryInfo) {
        areaCode = area.dialingCode
        // Pushing the code into the verification view makes later SMS sends use the new country.
        cv_verification_code.setCountry(areaCode)
        Log.d(TAG, "==========area:====" + area.toString())
        val lan = Locale.getDefault().language
        // A Chinese locale shows cnName and any other locale shows enName. For example,
        // dialingCode "44" under English gives enName + " 44".
        if (lan == "zh") {
            cv_area.setAreaText(area.cnName + " " + area.dialingCode)
        } else {
            cv_area.setAreaText(area.enName + " " + area.dialingCode)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate, so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
