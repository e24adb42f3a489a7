/*
 * Pairs a key with its FundCoinInfoBean; as a data class it compares and hashes by both values.
 */
package com.selvolio.chainup.bean.fund

data class AccountFundCoinMapBean(val key: String, val fundCoinMapBean: FundCoinInfoBean)
