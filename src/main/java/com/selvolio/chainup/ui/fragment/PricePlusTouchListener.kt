/*
 * Steps the fragment's price up by one unit when pressed, and keeps stepping while the press is
 * held. On ACTION_DOWN it checks login, chooses the step (volumeUnit for a market sell, otherwise
 * moneyUnit), adds it to inputPrice, and shows the result in the price field and its CNY label. It
 * then starts a thread that sleeps delayTime and adds another unit each round, sending what=1
 * messages to the fragment's handler. ACTION_UP or ACTION_CANCEL clears the shared flags that stop
 * the loop, and a newer press stops it through the press counter.
 */
package com.selvolio.chainup.ui.fragment

import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selvolio.chainup.R
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.util.BigDecimalUtils

class PricePlusTouchListener(
    private val transactionFragment: TransactionFragment
) : View.OnTouchListener {
    // Counts presses; a repeat thread steps only for the press that started it.
    @Volatile private var press = 0

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Both flags are set on every event, including UP, before the action is examined; UP and
        // CANCEL then reset them below.
        transactionFragment.isPriceLongClick = true
        transactionFragment.isStartPricePlusClick = true
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The count advances before the login check, so even a refused press ends the repeat
            // thread of an earlier press.
            val thisPress = ++press
            if (!LoginManager.checkLogin(transactionFragment, true)) {
                return false
            }
            val unit = if (transactionFragment.transactionType == TransactionFragment.TYPE_SELL && transactionFragment.priceType == TransactionFragment.TYPE_MARCKET) {
                transactionFragment.volumeUnit
            } else {
                transactionFragment.moneyUnit
            }
            Log.d(transactionFragment.TAG,"=========unit:===="+unit)
            if (TextUtils.isEmpty(unit)) return false
            // For example, inputPrice "1.20" with unit "0.01" becomes "1.21"; toPlainString keeps
            // the result out of exponent notation.
            transactionFragment.inputPrice =
                BigDecimalUtils.add(transactionFragment.inputPrice, unit).toPlainString()
            transactionFragment.view.findViewById<EditText>(R.id.et_price)
                .setText(transactionFragment.inputPrice)

            transactionFragment.view.findViewById<TextView>(R.id.tv_limit_price_rmb).text =  SymbolManager.getInstance().getCNYByCoinMap(transactionFragment.coinMapBean, transactionFragment.inputPrice)
            // The thread writes inputPrice off the main thread and leaves view updates to the
            // handler, passing the new string as the message object.
            Thread(Runnable {
                while (transactionFragment.isPriceLongClick && press == thisPress) {
                    Thread.sleep(transactionFragment.delayTime)
                    // The condition is checked again after the sleep, so a release or a new press
                    // during the sleep prevents one more step.
                    if (transactionFragment.isStartPricePlusClick && press == thisPress) {
                        transactionFragment.inputPrice =
                            BigDecimalUtils.add(transactionFragment.inputPrice, unit)
                                .toPlainString()
                        val message = transactionFragment.handler.obtainMessage()
                        message.obj = transactionFragment.inputPrice
                        message.what = 1
                        transactionFragment.handler.sendMessage(message)
                    }
                }
            }).start()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            transactionFragment.isPriceLongClick = false
            transactionFragment.isStartPricePlusClick = false
        }
        // Consuming the event keeps the later UP or CANCEL events coming to this listener.
        return true
    }
}
