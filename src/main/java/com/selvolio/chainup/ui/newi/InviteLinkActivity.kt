/*
 * Shows the logged-in user's invite link both as text and as a 300x300 QR code, and copies the
 * link when the copy button is tapped. onCreate reads the link once from the login singleton into
 * inviteUrl, and the text, the QR code and the copy handler all use that field.
 */
package com.selvolio.chainup.ui.newi

import android.content.Context
import android.os.Bundle
import com.selvolio.chainup.R
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.util.BitmapUtils
import com.selvolio.chainup.util.Utils
import com.selvolio.chainup.util.ViewUtils
import kotlinx.android.synthetic.main.activity_invite_link.*

class InviteLinkActivity : NewBaseActivity() {

    val TAG = InviteLinkActivity::class.java.simpleName
    lateinit var context : Context
    // Keeps its initial value when no user info is loaded; the copy handler reads this field at
    // tap time, not at registration.
    var inviteUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_link)
        context = this@InviteLinkActivity
        LoginManager.getInstance().userInfoData?.let {
            inviteUrl = it.inviteUrl
        }
        tv_address.text = getString(R.string.invite_addr) + inviteUrl
        var bitmap = BitmapUtils.generateBitmap(inviteUrl, 300, 300)
        iv_address_qr_code.setImageBitmap(bitmap)


        initClickListener()
    }


    /**
     * 各种点击事件注册
     */
    private fun initClickListener() {
        //复制分享地址
        btn_copy_address.setOnClickListener {
            Utils.copyString(inviteUrl)
            ViewUtils.showSnackBar(v_container, getString(R.string.toast_copy_addr_suc), true)
        }

    }
}
