package com.selvolio.chainup.ui.fragment

import android.text.TextUtils
import com.selvolio.chainup.util.BigDecimalUtils
import java.math.BigDecimal

/**
 * Repeating volume decrement, run on its own thread until isVolumeLongClick is cleared.
 */
class TransactionFragmentInitLongClick31(
    private val outer: TransactionFragmentInitLongClick3,
    private val unit: String
)  : Runnable {
    override fun run() {
        while (outer.transactionFragment.isVolumeLongClick) {
            Thread.sleep(outer.transactionFragment.delayTime)
            if (outer.transactionFragment.isStartVolSubClick) {
                // Only a positive quantity is decremented; an empty or zero quantity becomes an
                // empty string.
                outer.transactionFragment.inputQuantity = if (!TextUtils.isEmpty(outer.transactionFragment.inputQuantity) && BigDecimal(outer.transactionFragment.inputQuantity).toFloat() > 0) BigDecimalUtils.sub(
                    outer.transactionFragment.inputQuantity,
                    unit
                ).toPlainString() else ""
                val message = outer.transactionFragment.handler.obtainMessage()
                // what = 3 is shared with the increment runnable; both carry the new quantity
                // text.
                message.what = 3
                message.obj = outer.transactionFragment.inputQuantity
                outer.transactionFragment.handler.sendMessage(message)
            }
        }
    }
}
