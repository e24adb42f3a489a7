/*
 * Orders transaction details by timestamp ascending, using the sign of the BigDecimal difference
 * o1.ts minus o2.ts.
 */
package com.selvolio.chainup.ui.activity

import com.selvolio.chainup.bean.NewTransactionData
import com.selvolio.chainup.util.BigDecimalUtils
import java.util.Comparator

object TransactionDetailComparator : Comparator<NewTransactionData.NewTransactionDetail> {
    override fun compare(o1: NewTransactionData.NewTransactionDetail, o2: NewTransactionData.NewTransactionDetail): Int =
            BigDecimalUtils.sub(o1.ts, o2.ts).signum()
}
