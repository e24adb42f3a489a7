/*
 * Adds one volume unit to the fragment's quantity after each delayTime for as long as the press
 * that created it is held, and posts each new quantity text to the fragment's handler as message
 * what = 3.
 */
package com.selvolio.chainup.ui.fragment

import com.selvolio.chainup.util.BigDecimalUtils

/**
 * Repeating volume increment, started after VolumePlusTouchListener makes its first
 * step.
 */
class VolumePlusRepeater(
    private val outer: VolumePlusTouchListener,
    private val unit: String
) : Runnable {
    /**
     * This is the press count taken at construction. A later ACTION_DOWN raises outer.press, which
     * ends this loop so that only the newest repeater keeps stepping.
     */
    private val press = outer.press

    override fun run() {
        // The sleep comes before the check, so after a release the loop can wait one more
        // delayTime before it exits.
        while (outer.transactionFragment.isVolumeLongClick && outer.press == press) {
            Thread.sleep(outer.transactionFragment.delayTime)
            // This check is repeated after the sleep so that a release during the wait adds no
            // extra step.
            if (outer.transactionFragment.isStartVolPlusClick && outer.press == press) {

                // toPlainString keeps the quantity text free of exponent notation.
                outer.transactionFragment.inputQuantity = BigDecimalUtils.add(
                    outer.transactionFragment.inputQuantity,
                    unit
                ).toPlainString()
                // No view is touched on this thread; the new text is handed to the fragment's
                // handler instead.
                val message = outer.transactionFragment.handler.obtainMessage()
                message.what = 3
                message.obj = outer.transactionFragment.inputQuantity
                outer.transactionFragment.handler.sendMessage(message)
            }
        }
    }

}
