/*
 * The account tab. Each row is wired to its screen once the view exists, and the login state is
 * rebuilt on every resume and every time the tab is shown again. initView shows either the login
 * button or the account rows, never both, and shows the username only when logged in. The bind and
 * change rows choose between phone and email depending on whether the stored user info has a
 * mobile number.
 */
package com.selvolio.chainup.ui.newi.main1

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.ui.activity.PersonalCenterActivity
import com.selvolio.chainup.ui.newi.AboutActivity
import com.selvolio.chainup.ui.newi.BindPhoneOrEmailActivity
import com.selvolio.chainup.ui.newi.ChangeMobileOrEmailActivity
import com.selvolio.chainup.ui.newi.InviteLinkActivity
import com.selvolio.chainup.ui.newi.NewLoginActivity
import com.selvolio.chainup.ui.newi.NoticeActivity
import com.selvolio.chainup.ui.newi.VerifyActivity
import kotlinx.android.synthetic.main.fragment_new_account.*

/**
 * 我的：未登录时去登录；登录后显示昵称和账户相关页面的入口
 */
class NewAccountFragment : BaseFragment() {

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_account
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_login.setOnClickListener { start(NewLoginActivity::class.java) }
        tv_personal_center.setOnClickListener { start(PersonalCenterActivity::class.java) }
        tv_verify.setOnClickListener { start(VerifyActivity::class.java) }
        tv_bind.setOnClickListener {
            // 未绑定手机时绑定手机，否则绑定邮箱
            val mobile = LoginManager.getInstance().userInfoData?.mobileNumber
            // A missing user info counts as no mobile, so it leads to binding a phone. context!!
            // throws if the fragment is detached.
            BindPhoneOrEmailActivity.enter2(context!!, if (TextUtils.isEmpty(mobile))
                BindPhoneOrEmailActivity.CODE_BIND_MOBILE else BindPhoneOrEmailActivity.CODE_BIND_EMAIL)
        }
        tv_change.setOnClickListener {
            // 已绑定手机时换绑手机，否则换绑邮箱
            val mobile = LoginManager.getInstance().userInfoData?.mobileNumber
            // This is the reverse of binding: a stored mobile leads to changing the phone, and
            // none leads to changing the email.
            ChangeMobileOrEmailActivity.start2change(context!!, if (TextUtils.isEmpty(mobile))
                ChangeMobileOrEmailActivity.CHANGE_EMAIL else ChangeMobileOrEmailActivity.CHANGE_MOBILE)
        }
        tv_invite.setOnClickListener { start(InviteLinkActivity::class.java) }
        tv_notice.setOnClickListener { start(NoticeActivity::class.java) }
        tv_about.setOnClickListener { start(AboutActivity::class.java) }
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    // Showing a hidden fragment doesn't call onResume, so the view is refreshed here. The null
    // check skips the refresh when no view exists yet.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) initView()
    }

    private fun initView() {
        val logined = LoginManager.checkLogin(this, false)
        btn_login.visibility = if (logined) View.GONE else View.VISIBLE
        ll_account_rows.visibility = if (logined) View.VISIBLE else View.GONE
        // If the user or its nested user is missing, the nickname is blank.
        tv_nickname.text = if (logined) LoginManager.getInstance().user?.user?.username ?: "" else ""
    }

    // Opens the given screen with a plain intent that carries no extras.
    private fun start(clazz: Class<*>) {
        startActivity(Intent(context, clazz))
    }
}
