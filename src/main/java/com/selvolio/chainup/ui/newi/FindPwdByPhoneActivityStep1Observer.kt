/*
 * Handles the first request of the phone password reset. On success it opens step two with the
 * returned data and the activity's mobile and area code, then closes this screen. On error it
 * shows the message in a snack bar.
 */
package com.selvolio.chainup.ui.newi

import com.selvolio.chainup.bean.dev.FindPwdBean
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ViewUtils
import kotlinx.android.synthetic.main.activity_find_pwd_by_phone.*

/**
 * 手机找回密码第一步：成功后带着服务端的 FindPwdBean 进入第二步
 */
class FindPwdByPhoneActivityStep1Observer(val activity: FindPwdByPhoneActivity) : NetObserver<FindPwdBean>() {

    override fun onHandleSuccess(data: FindPwdBean?) {
        FindPwdByPhoneActivity.enter2(activity, FindPwdByPhoneActivity.FIND_PWD_STEP_TWO, activity.mobile, data, activity.areaCode)
        // Finishing after enter2 takes step one off the back stack, so Back from step two doesn't
        // return here.
        activity.finish()
    }

    override fun onHandleError(e: String?) {
        ViewUtils.showSnackBar(activity.v_container, e, false)
    }
}
