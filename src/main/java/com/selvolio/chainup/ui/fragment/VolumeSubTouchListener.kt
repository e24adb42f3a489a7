package com.selvolio.chainup.ui.fragment

import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.selvolio.chainup.R
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.util.BigDecimalUtils
import java.math.BigDecimal

/**
 * Steps the quantity down by one volume unit on press, then VolumeSubRepeater
 * keeps stepping until release.
 */
class VolumeSubTouchListener(
     val transactionFragment: TransactionFragment
) : View.OnTouchListener {
    // Counts presses; the repeat runnable steps only for the press that started it.
    @Volatile var press = 0

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        transactionFragment.isVolumeLongClick = true
        transactionFragment.isStartVolSubClick = true
        if (event.action == MotionEvent.ACTION_DOWN) {
            press++
            if (!LoginManager.checkLogin(transactionFragment, true)) {
                return false
            }
            val unit = transactionFragment.volumeUnit
            if (TextUtils.isEmpty(unit)) return false
            // Only a quantity of at least one unit is stepped down; an empty or smaller one becomes
            // empty.
            transactionFragment.inputQuantity = if (!TextUtils.isEmpty(transactionFragment.inputQuantity) && BigDecimal(transactionFragment.inputQuantity) >= BigDecimal(unit)) BigDecimalUtils.sub(
                transactionFragment.inputQuantity,
                unit
            ).toPlainString() else ""
            transactionFragment.view.findViewById<EditText>(R.id.et_quantity).setText(transactionFragment.inputQuantity)
            Thread(VolumeSubRepeater(this, unit)).start()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            transactionFragment.isVolumeLongClick = false
            transactionFragment.isStartVolSubClick = false
        }
        return true
    }
}
