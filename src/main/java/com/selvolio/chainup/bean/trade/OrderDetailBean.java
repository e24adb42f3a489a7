/*
 * An order's fills: a list of Trade entries, each with ctime, dealPrice, price, volume and fee,
 * all strings and read-only.
 */
package com.selvolio.chainup.bean.trade;

import java.util.List;

public class OrderDetailBean {
    private List<Trade> tradeList;

    /**
     * Returns the stored list, not a copy.
     */
    public List<Trade> getTradeList() {
        return tradeList;
    }

    public static class Trade {
        private String ctime;
        private String dealPrice;
        private String volume;
        private String price;
        private String fee;

        public String getCtime() {
            return ctime;
        }

        public String getDealPrice() {
            return dealPrice;
        }

        public String getVolume() {
            return volume;
        }

        public String getPrice() {
            return price;
        }

        public String getFee() {
            return fee;
        }
    }
}
