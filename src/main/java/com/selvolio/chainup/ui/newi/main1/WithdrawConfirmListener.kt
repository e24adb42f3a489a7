/*
 * Sends the withdrawal once the verify dialog has collected the user's credentials. confirmCert
 * posts the symbol, address id, amount and fee held by WithdrawActivity together with the password
 * and codes. A progress dialog covers the request. Success toasts and closes the withdraw screen;
 * failure shows the server message in a red snackbar and leaves the screen open.
 */
package com.selvolio.chainup.ui.newi.main1

import com.selvolio.chainup.R
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.dialog.ConfirmVerifyDialog
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_withdraw.*

/**
 * 验证通过后提币：币种、地址、数量和手续费取自 WithdrawActivity
 */
class WithdrawConfirmListener(val activity: WithdrawActivity) : ConfirmVerifyDialog.ConfirmVerifyListener {

    override fun confirmCert(pass: String?, smsCode: String?, googleCode: String?, emailCode: String?) {
        activity.showProgressDialog()
        // Any credential the dialog did not ask for arrives as null and is sent as an empty
        // string.
        HttpClient.instance.withdraw(activity.symbol, activity.addressId, activity.amount, activity.fee,
                pass ?: "", smsCode ?: "", googleCode ?: "", emailCode ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(data: Any?) {
                        activity.cancelProgressDialog()
                        ToastUtils.showToast(activity.getString(R.string.toast_withdraw_suc))
                        activity.finish()
                    }

                    override fun onHandleError(e: String?) {
                        activity.cancelProgressDialog()
                        ViewUtils.showSnackBar(activity.v_container, e, false)
                    }
                })
    }
}
