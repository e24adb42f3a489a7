/*
 * Handles the last request of the email password reset. Success ignores the returned data, shows a
 * toast and closes the activity. An error shows a snack bar on v_container and keeps the screen
 * open.
 */
package com.selvolio.chainup.ui.newi

import com.selvolio.chainup.R
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.ViewUtils
import kotlinx.android.synthetic.main.activity_find_pwd_by_email.*

/**
 * 邮箱找回密码第二步：成功后提示并结束找回
 */
class ResetPwdStep2Observer(val activity: FindPwdByEmailActivity) : NetObserver<Any>() {

    override fun onHandleSuccess(data: Any?) {
        ToastUtils.showToast(activity.getString(R.string.toast_find_pwd_suc))
        activity.finish()
    }

    override fun onHandleError(e: String?) {
        ViewUtils.showSnackBar(activity.v_container, e, false)
    }
}
