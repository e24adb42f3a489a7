/*
 * Nested holder for a trade message: a channel and timestamp, then a tick with its own id and
 * timestamp and a list of trade details. Every value, timestamps and numbers included, is a
 * string, so callers parse what they need. All three classes have getters only.
 */
package com.selvolio.chainup.bean;

import java.util.ArrayList;

public class NewTransactionData {
    private String channel;
    private String ts;
    private NewTransactionTick tick;

    public String getChannel() {
        return channel;
    }

    public String getTs() {
        return ts;
    }

    public NewTransactionTick getTick() {
        return tick;
    }

    /**
     * getData returns the stored list itself, so a missing list comes back null and changes to the
     * returned list change the tick.
     */
    public static class NewTransactionTick {
        private String id;
        private String ts;
        private ArrayList<NewTransactionDetail> data;

        public String getId() {
            return id;
        }

        public String getTs() {
            return ts;
        }

        public ArrayList<NewTransactionDetail> getData() {
            return data;
        }
    }

    public static class NewTransactionDetail {
        private String id;
        private String side;
        private String price;
        private String vol;
        private String amount;
        private String ts;
        private String ds;

        public String getId() {
            return id;
        }

        public String getSide() {
            return side;
        }

        public String getPrice() {
            return price;
        }

        public String getVol() {
            return vol;
        }

        public String getAmount() {
            return amount;
        }

        public String getTs() {
            return ts;
        }

        public String getDs() {
            return ds;
        }
    }
}
