/*
 * Steps the fragment's quantity up by volumeUnit on each press and hands the repeating to
 * VolumePlusRepeater on its own thread. ACTION_DOWN checks login, adds one unit to inputQuantity
 * and shows the result in the quantity field before the repeater starts. ACTION_UP or
 * ACTION_CANCEL clears the shared flags.
 */
package com.selvolio.chainup.ui.fragment

import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.selvolio.chainup.R
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.util.BigDecimalUtils

/**
 * transactionFragment is public so VolumePlusRepeater can read its flags and
 * handler.
 */
class VolumePlusTouchListener(
     val transactionFragment: TransactionFragment
) : View.OnTouchListener {
    // Counts presses; the repeat runnable steps only for the press that started it.
    @Volatile var press = 0

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Raised for every event type, including UP, before the action is tested.
        transactionFragment.isVolumeLongClick = true
        transactionFragment.isStartVolPlusClick = true
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The count advances even when the login check below fails.
            press++
            if (!LoginManager.checkLogin(transactionFragment, true)) {
                return false
            }
            val unit = transactionFragment.volumeUnit
            Log.d(transactionFragment.TAG,"=====unit:====="+unit)
            if (TextUtils.isEmpty(unit)) return false
            // For example, quantity "2" with unit "0.1" becomes "2.1".
            transactionFragment.inputQuantity = BigDecimalUtils.add(transactionFragment.inputQuantity, unit).toPlainString()
            Log.d(transactionFragment.TAG,"===inputQuantity:==="+transactionFragment.inputQuantity)
            transactionFragment.view.findViewById<EditText>(R.id.et_quantity).setText(transactionFragment.inputQuantity)
            // Runs after the press count has advanced, so the repeater is created for the current
            // press.
            Thread(VolumePlusRepeater(this, unit)).start()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            transactionFragment.isVolumeLongClick = false
            transactionFragment.isStartVolPlusClick = false
        }
        return true
    }
}
