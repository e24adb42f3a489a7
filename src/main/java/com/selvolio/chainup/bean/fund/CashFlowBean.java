/*
 * A list of finance records, each with two time strings (createdAt and createTime), two symbol
 * strings (symbol and coinSymbol), an amount string, an int status and a statusText. All fields
 * are read-only, and amounts and times stay strings.
 */
package com.selvolio.chainup.bean.fund;

import java.util.List;

public class CashFlowBean {
    private List<Finance> financeList;

    public List<Finance> getFinanceList() {
        return financeList;
    }

    public static class Finance {
        private String createdAt;
        private String symbol;
        private String createTime;
        private String coinSymbol;
        private String amount;
        private String statusText;
        private int status;

        public String getCreatedAt() {
            return createdAt;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getCoinSymbol() {
            return coinSymbol;
        }

        public String getAmount() {
            return amount;
        }

        public String getStatusText() {
            return statusText;
        }

        /**
         * status is an int code, while statusText is a separate string field; neither is derived
         * from the other here.
         */
        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            // Prints every Finance field; status appears without quotes because it is an int.
            return "Finance{createdAt='" + createdAt + "', symbol='" + symbol + "', createTime='" + createTime + "', coinSymbol='"
                    + coinSymbol + "', amount='" + amount + "', statusText='" + statusText + "', status=" + status + "}";
        }
    }
}
