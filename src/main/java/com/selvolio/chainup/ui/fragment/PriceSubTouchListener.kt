/*
 * Steps the fragment's price down by one unit when pressed, and repeats the step while the press
 * is held. On ACTION_DOWN it checks login and chooses the step: volumeUnit for a market sell,
 * otherwise moneyUnit. If the current price is at least one step, it subtracts the step and
 * updates the price field and its CNY label. It then starts a thread that subtracts again every
 * delayTime and sends what=2 messages to the fragment's handler. If the price is below one step,
 * the field and label are cleared instead and no thread starts. ACTION_UP or ACTION_CANCEL clears
 * the shared flags, and a newer press ends older loops through the press counter.
 */
package com.selvolio.chainup.ui.fragment

import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selvolio.chainup.R
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.util.BigDecimalUtils
import java.math.BigDecimal

class PriceSubTouchListener(
    private val transactionFragment: TransactionFragment
) :
    View.OnTouchListener {
    // Counts presses; a repeat thread steps only for the press that started it.
    @Volatile private var press = 0

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // These flags are raised on every event before the action is checked; only UP and CANCEL
        // lower them again.
        transactionFragment.isPriceLongClick = true
        transactionFragment.isStartPriceSubClick = true
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Taken before the login check, so any press, even a refused one, ends the loop of the
            // previous press.
            val thisPress = ++press
            if (!LoginManager.checkLogin(transactionFragment, true)) {
                return false
            }
            val unit = if (transactionFragment.transactionType == TransactionFragment.TYPE_SELL && transactionFragment.priceType == TransactionFragment.TYPE_MARCKET) {
                transactionFragment.volumeUnit
            } else {
                transactionFragment.moneyUnit
            }
            if (TextUtils.isEmpty(unit)) return false
            val price = BigDecimal(transactionFragment.inputPrice)
            // Only a price of at least one unit is stepped down; below that both fields clear
            // instead.
            if (price >= BigDecimal(unit)) {
                // For example, "0.05" minus unit "0.01" gives "0.04"; toPlainString avoids
                // exponent notation.
                transactionFragment.inputPrice = BigDecimalUtils.sub(transactionFragment.inputPrice, unit).toPlainString()
                transactionFragment.view.findViewById<EditText>(R.id.et_price).setText(transactionFragment.inputPrice)
                transactionFragment.view.findViewById<TextView>(R.id.tv_limit_price_rmb).text =   SymbolManager.getInstance().getCNYByCoinMap(transactionFragment.coinMapBean, transactionFragment.inputPrice)
                Thread(Runnable {
                    while (transactionFragment.isPriceLongClick && press == thisPress) {
                        Thread.sleep(transactionFragment.delayTime)
                        // Both conditions are rechecked after sleeping, so a release or a new
                        // press during the sleep skips the pending step.
                        if (transactionFragment.isStartPriceSubClick && press == thisPress) {
                            transactionFragment.inputPrice = BigDecimalUtils.sub(transactionFragment.inputPrice, unit).toPlainString()
                            val message = transactionFragment.handler.obtainMessage()
                            message.obj = transactionFragment.inputPrice
                            // The what code 2 tells the handler that this message is a price
                            // decrement; the object is the new price string.
                            message.what = 2
                            transactionFragment.handler.sendMessage(message)
                        }
                    }
                }).start()

            } else {
                // Only the displayed texts are cleared here; inputPrice itself is not reassigned
                // in this branch.
                transactionFragment.view.findViewById<EditText>(R.id.et_price).setText("")
                transactionFragment.view.findViewById<TextView>(R.id.tv_limit_price_rmb).setText("")
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            transactionFragment.isPriceLongClick = false
            transactionFragment.isStartPriceSubClick = false
        }
        return true
    }
}
