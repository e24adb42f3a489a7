/*
 * Account totals as strings, plus allCoinMap keyed by string with FundCoinInfoBean values;
 * getAllCoinMap returns the stored map itself, not a copy.
 */
package com.selvolio.chainup.bean.fund;

import java.util.Map;

public class AccountInfo {
    private String totalBalance;
    private String totalBalanceSymbol;
    private Map<String, FundCoinInfoBean> allCoinMap;

    public String getTotalBalance() {
        return totalBalance;
    }

    public String getTotalBalanceSymbol() {
        return totalBalanceSymbol;
    }

    public Map<String, FundCoinInfoBean> getAllCoinMap() {
        return allCoinMap;
    }
}
