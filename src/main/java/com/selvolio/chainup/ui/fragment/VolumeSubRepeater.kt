/*
 * Repeatedly lowers the fragment's quantity by one unit while the volume-minus press that created
 * this runnable stays active. After each delayTime sleep it posts the new quantity to the
 * fragment's handler.
 */
package com.selvolio.chainup.ui.fragment

import android.text.TextUtils
import com.selvolio.chainup.util.BigDecimalUtils
import java.math.BigDecimal

class VolumeSubRepeater(
    private val outer: VolumeSubTouchListener,
    private val unit: String
)  : Runnable {
    /**
     * This is a snapshot taken at construction; a later press changes outer.press and ends this
     * loop.
     */
    private val press = outer.press

    override fun run() {
        while (outer.transactionFragment.isVolumeLongClick && outer.press == press) {
            Thread.sleep(outer.transactionFragment.delayTime)
            if (outer.transactionFragment.isStartVolSubClick && outer.press == press) {
                // Only a quantity of at least one unit is decremented; an empty or smaller one
                // becomes an empty string.
                outer.transactionFragment.inputQuantity = if (!TextUtils.isEmpty(outer.transactionFragment.inputQuantity) && BigDecimal(outer.transactionFragment.inputQuantity) >= BigDecimal(unit)) BigDecimalUtils.sub(
                    outer.transactionFragment.inputQuantity,
                    unit
                ).toPlainString() else ""
                // For example, with unit "0.2", quantity "0.5" becomes "0.3"; "0.1" then becomes
                // "", and "" stays "". The handler receives these as what=3 messages.
                val message = outer.transactionFragment.handler.obtainMessage()
                message.what = 3
                message.obj = outer.transactionFragment.inputQuantity
                outer.transactionFragment.handler.sendMessage(message)
            }
        }
    }
}
